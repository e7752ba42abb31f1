/*
 * Read-only recipe card for a user's list: recipe id, name, like count and image URL, with no
 * author fields.
 */
package com.mellevel.yafa.jsonModel.input;

public class UserRecipe
{
    private int RecipeId;

    private String RecipeName;
    
    private int Likes;
    
    private String RecipeImageUrl;

    public int getRecipeId() {
        return RecipeId;
    }

    public String getRecipeName() {
        return RecipeName;
    }

    public int getLikes() {
        return Likes;
    }

    public String getRecipeImageUrl()
    {
        return RecipeImageUrl;
    }
}
