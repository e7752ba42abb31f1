/*
 * Holds a recipe as read for editing: id, name, serving size and unit, cooking time, steps, top
 * and user image URLs, ingredient amounts and tags. It has getters only, so values reach its
 * fields without a setter or constructor. The list element types come from the input model
 * package.
 */
package com.mellevel.yafa.jsonModel.output;

import com.mellevel.yafa.jsonModel.input.IngredientAmount;
import com.mellevel.yafa.jsonModel.input.RecipeTag;
import com.mellevel.yafa.jsonModel.input.Step;

import java.util.List;

public class RecipeReadEdit {
    private int RecipeId;
    private String RecipeName;
    private int ServingSize;
    private String ServingUnit;
    private int CookingTime;
    private List<Step> Steps;
    private String TopImageUrl;
    private String UserImageUrl;
    private List<IngredientAmount> IngredientAmounts;
    private List<RecipeTag> RecipeTags;

    public int getRecipeId() {
        return RecipeId;
    }

    public String getRecipeName() {
        return RecipeName;
    }

    public int getServingSize() {
        return ServingSize;
    }

    public String getServingUnit() {
        return ServingUnit;
    }

    public int getCookingTime() {
        return CookingTime;
    }

    public String getUserImageUrl() {
        return UserImageUrl;
    }

    public String getTopImageUrl() {
        return TopImageUrl;
    }

    /**
     * The list getters return the stored list itself, so a caller's changes show in this object;
     * each list is null if it was never filled.
     */
    public List<Step> getSteps() {
        return Steps;
    }

    public List<RecipeTag> getRecipeTags() {
        return RecipeTags;
    }

    public List<IngredientAmount> getIngredientAmounts() {
        return IngredientAmounts;
    }
}
