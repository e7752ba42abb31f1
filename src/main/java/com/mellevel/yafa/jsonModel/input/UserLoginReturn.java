package com.mellevel.yafa.jsonModel.input;

/**
 * Parsed account of the signed-in user, returned when the user and device are synced; field names
 * are the JSON keys.
 */
public class UserLoginReturn
{
    private String UserId;

    private String Username;

    private String Email;

    private String PhoneNumber;

    private String ProfilePictureUrl;

    public String getUserId()
    {
        return UserId;
    }

    public String getUsername()
    {
        return Username;
    }

    public String getEmail()
    {
        return Email;
    }

    public String getPhoneNumber()
    {
        return PhoneNumber;
    }

    public String getProfilePictureUrl()
    {
        return ProfilePictureUrl;
    }
}
