/*
 * Summary of a recipe for listings: name, id, author name and picture, cover image, like count,
 * post time and a list of tag names as plain strings.
 */
package com.mellevel.yafa.jsonModel.input;

import java.util.List;

public class RecipeSum
{
    /**
     * Holds only tag names, not RecipeTag objects, so a summary carries no tag ids.
     */
    private List<String> Tags;
    
    private String RecipeName;
    
    private String Username;
    
    private int Likes;
    
    private String RecipeImageUrl;

    private String UserImageUrl;
    
    private int RecipeId;
    
    private long PostTime;

    public String getRecipeName() {
        return RecipeName;
    }

    public String getUsername() {
        return Username;
    }

    public int getLikes() {
        return Likes;
    }

    public String getRecipeImageUrl()
    {
        return RecipeImageUrl;
    }
    
    public String getUserImageUrl()
    {
        return UserImageUrl;
    }

    public int getRecipeId() {
        return RecipeId;
    }

    public List<String> getTags()
    {
        return Tags;
    }
    
    public long getPostTime()
    {
        return PostTime;
    }
}
