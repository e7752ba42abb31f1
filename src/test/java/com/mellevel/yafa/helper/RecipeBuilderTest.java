package com.mellevel.yafa.helper;

import com.google.gson.JsonObject;
import com.mellevel.yafa.helper.RecipeBuilder.RecipeError;
import com.mellevel.yafa.helper.RecipeBuilder.RecipeException;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules build() checks for the new-recipe and edit-recipe forms, and the row questions the
 * forms ask while their ingredient and step rows grow and shrink.
 */
public class RecipeBuilderTest {

    // --- build(): a complete recipe, and each rule broken on its own ---

    @Test
    public void completeRecipeIsBuiltWithoutItsBlankRows() throws RecipeException {
        JsonObject recipe = GsonUtil.toJsonObject(recipe(false, "").build());

        assertEquals("Soup", recipe.get("RecipeName").getAsString());
        assertEquals(30, recipe.get("CookingTime").getAsInt());
        assertEquals(4, recipe.get("ServingSize").getAsInt());
        assertEquals(3, recipe.getAsJsonArray("Tags").size());
        assertEquals(1, recipe.getAsJsonArray("Ingredients").size());
        assertEquals("Lentils", recipe.getAsJsonArray("Ingredients").get(0).getAsJsonObject().get("Name").getAsString());
        assertEquals(1, recipe.getAsJsonArray("Steps").size());
        assertEquals("Boil", recipe.getAsJsonArray("Steps").get(0).getAsString());
    }

    @Test
    public void blankNameFails() {
        RecipeBuilder builder = recipe(false, "");
        builder.setRecipeName("  ");
        assertFails(builder, RecipeError.NullRecipeName);
    }

    @Test
    public void missingImageFailsOnlyForANewRecipe() throws RecipeException {
        assertFails(recipe(false, "image"), RecipeError.NullRecipeImage);
        recipe(true, "image").build();
    }

    @Test
    public void missingCookingTimeFails() {
        assertFails(recipe(false, "time"), RecipeError.NullCookingTime);
    }

    @Test
    public void missingServingSizeFails() {
        assertFails(recipe(false, "size"), RecipeError.NullServingSize);
    }

    @Test
    public void tooFewTagsFail() {
        assertFails(recipe(false, "tag"), RecipeError.NotEnoughTags);
    }

    @Test
    public void onlyBlankIngredientRowsFail() {
        assertFails(recipe(false, "ingredient"), RecipeError.NoIngredients);
    }

    @Test
    public void onlyBlankStepRowsFail() {
        assertFails(recipe(false, "step"), RecipeError.NoSteps);
    }

    @Test
    public void firstFailedRuleIsReported() {
        assertFails(new RecipeBuilder(false), RecipeError.NullRecipeName);
    }

    @Test
    public void duplicateTagIsRefused() {
        RecipeBuilder builder = recipe(false, "tag");
        try {
            builder.addTag("soup");
            fail("A tag already held was added again");
        } catch (IllegalArgumentException expected) {
        }
        // The refused tag does not count towards the minimum.
        assertFails(builder, RecipeError.NotEnoughTags);
    }

    // --- row questions ---

    @Test
    public void clearingTheRowBeforeTheBlankLastRowDropsThatRow() {
        RecipeBuilder builder = new RecipeBuilder(false);
        builder.addIngredient(1);
        builder.getIngredient(1).setName("Rice");
        builder.addIngredient(2);
        builder.getIngredient(2).setName("Salt");
        builder.addIngredient(3);
        assertEquals(3, builder.getLastIngredientViewId());

        // Only the row right before the blank last row lets it go, even when a blank row
        // follows another row.
        builder.getIngredient(2).setName("");
        builder.getIngredient(1).setName("");
        assertFalse(builder.shouldRemoveNextIngredientRow(1));
        assertTrue(builder.shouldRemoveNextIngredientRow(2));
        builder.removeIngredient(builder.getLastIngredientViewId());
        assertEquals(2, builder.getLastIngredientViewId());
        // The last row has no row after it.
        assertFalse(builder.shouldRemoveNextIngredientRow(2));

        // A last row with a name stays.
        builder.getIngredient(2).setName("Salt");
        builder.getIngredient(1).setName("");
        assertFalse(builder.shouldRemoveNextIngredientRow(1));
    }

    @Test
    public void stepRowsAreCountedWithTheBlankLastRow() {
        RecipeBuilder builder = new RecipeBuilder(false);
        builder.addStep(1);
        assertEquals(1, builder.getNumOfSteps());
        builder.setStepDescription(1, "Wash");
        builder.addStep(2);
        assertEquals(2, builder.getNumOfSteps());
        assertEquals(2, builder.getLastStepViewId());

        builder.setStepDescription(1, "");
        builder.setStepDescription(2, "Boil");
        assertFalse(builder.shouldRemoveNextStepRow(1));
        builder.setStepDescription(2, "");
        assertTrue(builder.shouldRemoveNextStepRow(1));
        builder.removeStep(builder.getLastStepViewId());
        assertEquals(1, builder.getNumOfSteps());
        assertEquals(1, builder.getLastStepViewId());

        // Text for a row already removed is ignored and does not bring the row back.
        builder.setStepDescription(2, "Boil");
        assertEquals(1, builder.getNumOfSteps());
    }

    /**
     * A complete recipe with a blank last ingredient row and step row, leaving out the part
     * named by skip (image, time, size, tag, ingredient or step).
     */
    private static RecipeBuilder recipe(boolean editing, String skip) {
        RecipeBuilder builder = new RecipeBuilder(editing);
        builder.setRecipeName("Soup");
        if (!skip.equals("image")) builder.setRecipeImage(new File("RecipeTempImage.jpeg"));
        if (!skip.equals("time")) builder.setCookingTime(30);
        if (!skip.equals("size")) builder.setServingSize(4);
        builder.addTag("soup");
        builder.addTag("winter");
        if (!skip.equals("tag")) builder.addTag("easy");
        builder.addIngredient(10);
        if (!skip.equals("ingredient")) {
            builder.getIngredient(10).setName("Lentils");
            builder.getIngredient(10).setAmountAndUnit("2 cup");
        }
        builder.addIngredient(11);
        builder.addStep(20);
        if (!skip.equals("step")) builder.setStepDescription(20, "Boil");
        builder.addStep(21);
        return builder;
    }

    private static void assertFails(RecipeBuilder builder, RecipeError expected) {
        try {
            builder.build();
            fail("build() passed, expected " + expected);
        } catch (RecipeException e) {
            assertEquals(expected, e.getError());
        }
    }
}
