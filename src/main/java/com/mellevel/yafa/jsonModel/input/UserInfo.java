/*
 * Profile summary with an id, a name, a picture, follower and following counts, and whether the
 * current user follows this user.
 */
package com.mellevel.yafa.jsonModel.input;

public class UserInfo
{
    private String UserId;

    private String Username;
    
    private String UserImageUrl;
    
    private int NumOfFollowers;
    
    private int NumOfFollowings;
    
    private boolean DoesUserFollow;
    
    /**
     * The follow state drives the follower count: from not following with 3 followers, one call
     * gives following and 4, and the next gives not following and 3.
     */
    public void toggleFollow()
    {
        DoesUserFollow = !DoesUserFollow;
        if(DoesUserFollow)
            NumOfFollowers++;
        else
            NumOfFollowers--;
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
    
    public int getNumOfFollowers()
    {
        return NumOfFollowers;
    }
    
    public int getNumOfFollowings()
    {
        return NumOfFollowings;
    }
    
    public boolean doesUserFollow()
    {
        return DoesUserFollow;
    }
}
