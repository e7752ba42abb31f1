package com.mellevel.yafa.helper;

import com.mellevel.yafa.jsonModel.output.EditRecipe;
import com.mellevel.yafa.jsonModel.output.InputIngredient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what the recipe form holds and checks it in build(). Ingredient and step rows are kept
 * in the order they were added, keyed by their row view id; the form always ends with a blank row
 * waiting for input. A row without a name (ingredient) or text (step) is neither an ingredient
 * nor a step.
 */
public class RecipeBuilder {

    /**
     * Fewest tags a recipe may have.
     */
    public static final int MIN_TAGS = 3;

    /**
     * Row id reported when there are no rows.
     */
    private static final int NO_ROW = -1;

    /**
     * True when an existing recipe is edited; its image is already on the server, so none is
     * required.
     */
    private final boolean isEditing;
    private String recipeName;
    private File recipeImage;
    private Integer cookingTime;
    private Integer servingSize;
    private final List<String> tags = new ArrayList<>();
    private final LinkedHashMap<Integer, InputIngredient> ingredients = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, String> steps = new LinkedHashMap<>();

    public RecipeBuilder(boolean isEditing) {
        this.isEditing = isEditing;
    }

    public void setRecipeName(String recipeName) {
        this.recipeName = recipeName;
    }

    public void setRecipeImage(File recipeImage) {
        this.recipeImage = recipeImage;
    }

    public File getRecipeImage() {
        return recipeImage;
    }

    public void setCookingTime(int cookingTime) {
        this.cookingTime = cookingTime;
    }

    public void setServingSize(int servingSize) {
        this.servingSize = servingSize;
    }

    /**
     * Adds a tag; throws IllegalArgumentException, adding nothing, if the tag is already held.
     */
    public void addTag(String tag) {
        if (tags.contains(tag)) {
            throw new IllegalArgumentException("Duplicate tag: " + tag);
        }
        tags.add(tag);
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }

    /**
     * Adds an empty ingredient row after the existing ones.
     */
    public void addIngredient(int rowId) {
        ingredients.put(rowId, new InputIngredient());
    }

    /**
     * The row's ingredient, which the form fills in as the user types.
     */
    public InputIngredient getIngredient(int rowId) {
        return ingredients.get(rowId);
    }

    public void removeIngredient(int rowId) {
        ingredients.remove(rowId);
    }

    /**
     * Id of the last ingredient row, the one that takes new input.
     */
    public int getLastIngredientViewId() {
        return lastKey(ingredients);
    }

    /**
     * True when the row after rowId is the last row and has no name, so that row can go and
     * rowId's row becomes the trailing blank row.
     */
    public boolean shouldRemoveNextIngredientRow(int rowId) {
        Integer nextRowId = nextKey(ingredients, rowId);
        return nextRowId != null && nextRowId == getLastIngredientViewId()
                && isBlank(ingredients.get(nextRowId).getName());
    }

    /**
     * Adds an empty step row after the existing ones.
     */
    public void addStep(int rowId) {
        steps.put(rowId, "");
    }

    public void removeStep(int rowId) {
        steps.remove(rowId);
    }

    /**
     * Sets the text of a step row the builder holds; a row already removed is ignored.
     */
    public void setStepDescription(int rowId, String description) {
        if (steps.containsKey(rowId)) {
            steps.put(rowId, description);
        }
    }

    /**
     * Number of step rows, the trailing blank one included.
     */
    public int getNumOfSteps() {
        return steps.size();
    }

    /**
     * Id of the last step row, the one that takes new input.
     */
    public int getLastStepViewId() {
        return lastKey(steps);
    }

    /**
     * True when the row after rowId is the last row and blank, so that row can go and rowId's row
     * becomes the trailing blank row.
     */
    public boolean shouldRemoveNextStepRow(int rowId) {
        Integer nextRowId = nextKey(steps, rowId);
        return nextRowId != null && nextRowId == getLastStepViewId() && isBlank(steps.get(nextRowId));
    }

    /**
     * Checks the recipe and returns it. Throws RecipeException for the first failed rule, in this
     * order: a name, an image (unless editing), a cooking time, a serving size, at least MIN_TAGS
     * tags, an ingredient and a step. Blank rows are left out of the recipe.
     */
    public EditRecipe build() throws RecipeException {
        if (isBlank(recipeName)) {
            throw new RecipeException(RecipeError.NullRecipeName);
        }
        if (!isEditing && recipeImage == null) {
            throw new RecipeException(RecipeError.NullRecipeImage);
        }
        if (cookingTime == null) {
            throw new RecipeException(RecipeError.NullCookingTime);
        }
        if (servingSize == null) {
            throw new RecipeException(RecipeError.NullServingSize);
        }
        if (tags.size() < MIN_TAGS) {
            throw new RecipeException(RecipeError.NotEnoughTags);
        }

        List<InputIngredient> recipeIngredients = new ArrayList<>();
        for (InputIngredient ingredient : ingredients.values()) {
            if (!isBlank(ingredient.getName())) {
                recipeIngredients.add(ingredient);
            }
        }
        if (recipeIngredients.isEmpty()) {
            throw new RecipeException(RecipeError.NoIngredients);
        }

        List<String> recipeSteps = new ArrayList<>();
        for (String step : steps.values()) {
            if (!isBlank(step)) {
                recipeSteps.add(step);
            }
        }
        if (recipeSteps.isEmpty()) {
            throw new RecipeException(RecipeError.NoSteps);
        }

        EditRecipe recipe = new EditRecipe();
        recipe.setRecipeName(recipeName);
        recipe.setCookingTime(cookingTime);
        recipe.setServingSize(servingSize);
        recipe.setTags(new ArrayList<>(tags));
        recipe.setIngredients(recipeIngredients);
        recipe.setSteps(recipeSteps);
        return recipe;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static int lastKey(LinkedHashMap<Integer, ?> rows) {
        int last = NO_ROW;
        for (Integer rowId : rows.keySet()) {
            last = rowId;
        }
        return last;
    }

    /**
     * Id of the row after rowId, or null if rowId is the last row or not held.
     */
    private static Integer nextKey(LinkedHashMap<Integer, ?> rows, int rowId) {
        boolean found = false;
        for (Map.Entry<Integer, ?> row : rows.entrySet()) {
            if (found) {
                return row.getKey();
            }
            found = row.getKey() == rowId;
        }
        return null;
    }

    /**
     * The rule of build() that failed.
     */
    public enum RecipeError {
        NullRecipeName,
        NullRecipeImage,
        NullCookingTime,
        NullServingSize,
        NotEnoughTags,
        NoIngredients,
        NoSteps
    }

    /**
     * Thrown by build(); getError() names the rule that failed.
     */
    public static class RecipeException extends Exception {
        private final RecipeError error;

        public RecipeException(RecipeError error) {
            super(error.name());
            this.error = error;
        }

        public RecipeError getError() {
            return error;
        }
    }
}
