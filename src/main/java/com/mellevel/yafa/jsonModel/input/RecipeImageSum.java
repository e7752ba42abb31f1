/*
 * Short view of one recipe image for lists: id, URL, uploader name, post time and like count, all
 * read-only with no toggle methods.
 */
package com.mellevel.yafa.jsonModel.input;

public class RecipeImageSum
{
    private int ImageId;
    private String ImageUrl;
    private String Username;
    private long PostTime;
    private int Likes;
    
    public int getImageId()
    {
        return ImageId;
    }
    
    public String getImageUrl()
    {
        return ImageUrl;
    }
    
    public long getPostTime()
    {
        return PostTime;
    }
    
    public int getLikes()
    {
        return Likes;
    }
    
    public String getUsername()
    {
        return Username;
    }
}
