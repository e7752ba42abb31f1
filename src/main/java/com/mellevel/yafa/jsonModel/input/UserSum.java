/*
 * Short user entry with a name, a picture, an id and a follow flag; toggleFollow flips only the
 * flag, and this class keeps no follower count to adjust.
 */
package com.mellevel.yafa.jsonModel.input;

public class UserSum
{
    private String Username;
    
    private String UserImageUrl;

    private String UserId;
    
    private boolean DoesUserFollow;
    
    public void toggleFollow()
    {
        DoesUserFollow = !DoesUserFollow;
    }

    public String getUserId() {
        return UserId;
    }

    public String getUsername() {
        return Username;
    }
    
    public String getUserImageUrl()
    {
        return UserImageUrl;
    }
    
    public boolean isDoesUserFollow()
    {
        return DoesUserFollow;
    }
}
