/*
 * One image with its recipe link, uploader details, like count and the current user's like and
 * report flags; only the two toggle methods change it.
 */
package com.mellevel.yafa.jsonModel.input;

public class ImageDetail
{
    private int ImageId;
    private String ImageUrl;
    private int RecipeId;
    private boolean UserLiked;
    private int Likes;
    private boolean UserReported;
    private String Username;
    private String UserId;
    private String UserImageUrl;
    private String RecipeName ;
    
    public int getImageId()
    {
        return ImageId;
    }
    
    /**
     * Flips UserLiked and moves Likes one step in the same direction, so the count follows the
     * flag: from false with 5 likes, one call gives true and 6, and a second gives false and 5.
     */
    public void toggleLike()
    {
        UserLiked = !UserLiked;
        if(UserLiked)
            Likes++;
        else
            Likes--;
    }
    
    public String getImageUrl()
    {
        return ImageUrl;
    }
    
    public boolean isUserLiked()
    {
        return UserLiked;
    }
    
    public int getLikes()
    {
        return Likes;
    }
    
    public boolean isUserReported()
    {
        return UserReported;
    }
    
    public void toggleReport()
    {
        UserReported = !UserReported;
    }
    
    public String getUsername()
    {
        return Username;
    }
    
    public String getUserImageUrl()
    {
        return UserImageUrl;
    }

    public String getRecipeName() {
        return RecipeName;
    }

    public String getUserId() {
        return UserId;
    }

    public int getRecipeId() {
        return RecipeId;
    }
}
