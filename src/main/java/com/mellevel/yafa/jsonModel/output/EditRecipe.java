/*
 * Carries an edited recipe's name, serving size, cooking time, ingredient list, step texts and tag
 * names, all filled in through setters only.
 */
package com.mellevel.yafa.jsonModel.output;

import java.util.List;

public class EditRecipe {
    private String RecipeName;
    /**
     * These boxed Integer fields stay null until set; the int setters autobox their argument, so
     * once a value is set it is never null.
     */
    private Integer ServingSize;
    private Integer CookingTime;
    private List<InputIngredient> Ingredients;
    private List<String> Steps;
    private List<String> Tags;

    public void setTags(List<String> tags) {
        Tags = tags;
    }

    public void setSteps(List<String> steps) {
        Steps = steps;
    }

    public void setIngredients(List<InputIngredient> ingredients) {
        Ingredients = ingredients;
    }

    public void setServingSize(int servingSize) {
        ServingSize = servingSize;
    }

    public void setCookingTime(int cookingTime) {
        CookingTime = cookingTime;
    }

    public void setRecipeName(String recipeName) {
        RecipeName = recipeName;
    }
}
