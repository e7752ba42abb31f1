/*
 * Full recipe detail: name, serving size and unit, cooking time, steps, tags and ingredient
 * amounts, author info, image and comment counts, and the current user's like, report and follow
 * flags. Only toggleUserLike and toggleReport change it. The list getters hand out the stored
 * lists, so edits to those lists change this object.
 */
package com.mellevel.yafa.jsonModel.input;

import java.util.List;

public class Recipe
{
    private int RecipeId;
    private String RecipeName;
    private int ServingSize;
    private String ServingUnit;
    private int CookingTime;
    private String UserId;
    private int Likes;
    private boolean UserLiked;
    private boolean UserReported;
    private List<Step> Steps;
    private List<RecipeTag> RecipeTags;
    private List<IngredientAmount> IngredientAmounts;
    private int NumberOfImages;
    private String UserImageUrl;
    private String TopImageUrl;
    private String Username;
    private int NumberOfComments;
    /**
     * No method here changes UserFollowed, so it keeps its value for the object's life.
     */
    private boolean UserFollowed;
    
    public int getRecipeId()
    {
        return RecipeId;
    }
    
    public String getRecipeName()
    {
        return RecipeName;
    }
    
    public int getServingSize()
    {
        return ServingSize;
    }
    
    public String getServingUnit()
    {
        return ServingUnit;
    }
    
    public int getCookingTime()
    {
        return CookingTime;
    }
    
    public boolean isUserLiked()
    {
        return UserLiked;
    }
    
    /**
     * The like count moves with the flag: from unliked with 10 likes, one call gives liked and 11,
     * and the next gives unliked and 10; the change is local to this object.
     */
    public void toggleUserLike()
    {
        UserLiked = !UserLiked;
        if(UserLiked)
            Likes++;
        else
            Likes--;
    }
    
    public void toggleReport()
    {
        // Only the report flag flips; no counter follows it.
        UserReported = !UserReported;
    }
    
    public boolean isUserReported()
    {
        return UserReported;
    }
    
    public int getLikes()
    {
        return Likes;
    }
    
    public String getUserId()
    {
        return UserId;
    }
    
    public String getUsername()
    {
        return Username;
    }
    
    public String getUserImageUrl()
    {
        return UserImageUrl;
    }
    
    public String getTopImageUrl()
    {
        return TopImageUrl;
    }
    
    public List<Step> getSteps()
    {
        return Steps;
    }
    
    public List<RecipeTag> getRecipeTags()
    {
        return RecipeTags;
    }
    
    public int getNumberOfImages()
    {
        return NumberOfImages;
    }
    
    public int getNumberOfComments()
    {
        return NumberOfComments;
    }
    
    public List<IngredientAmount> getIngredientAmounts()
    {
        return IngredientAmounts;
    }
    
    public boolean isUserFollowed()
    {
        return UserFollowed;
    }
}
