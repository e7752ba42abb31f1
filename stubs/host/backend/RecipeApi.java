/*
 * Stands in for the recipe side of the app's own backend
 * (app.recipes.example/RecipeWebApplication/api/RecipeApi): recipes with ingredients, steps and
 * tags, editing, likes, search and the sorted lists.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints under /RecipeWebApplication/api/RecipeApi.
 */
final class RecipeApi {
    private static final String REC = "/RecipeWebApplication/api/RecipeApi/";
    /** Shown after the serving size; the app never sends one. */
    private static final String SERVING_UNIT = "نفر";
    /** A leading number (any script's digits, maybe a fraction or decimal) and the unit after it. */
    private static final Pattern AMOUNT_AND_UNIT = Pattern.compile("(\\p{Nd}+(?:[./,\u066B]\\p{Nd}+)?)\\s*(.*)", Pattern.DOTALL);

    private RecipeApi() {
    }

    static void addRoutes(BackendServer server) {
        server.route("GET", REC + "getRecipe", RecipeApi::recipe);
        server.route("GET", REC + "getRecipes", RecipeApi::recipes);
        server.route("GET", REC + "getRecipesOfTag", RecipeApi::recipesOfTag);
        server.route("GET", REC + "TriggerRecipeLike", RecipeApi::triggerLike);
        server.route("POST", REC + "createNewRecipe", RecipeApi::create);
        server.route("GET", REC + "GetEditRecipe", RecipeApi::editRecipe);
        server.route("POST", REC + "UpdateRecipe", RecipeApi::update);
        server.route("GET", REC + "Search", RecipeApi::search);
    }

    /** A whole recipe, with the caller's like, report and follow of its author. */
    static Object recipe(Call call) {
        Store store = call.store;
        Store.User caller = call.caller();
        Store.Recipe recipe = store.recipe(call.param("id") != null ? call.intParam("id") : call.intParam("recipeId"));
        Store.User owner = store.users.get(recipe.ownerId);
        Map<String, Object> reply = editView(store, recipe);
        reply.put("UserId", owner.id);
        reply.put("Username", owner.username);
        reply.put("UserImageUrl", owner.picture);
        reply.put("Likes", recipe.likers.size());
        reply.put("UserLiked", caller != null && recipe.likers.contains(caller.id));
        reply.put("UserReported", store.reported(caller, "Recipe", recipe.id));
        reply.put("UserFollowed", caller != null && store.follows(caller.id, owner.id));
        reply.put("NumberOfImages", store.countImages(recipe.id));
        reply.put("NumberOfComments", store.countComments("Recipe", recipe.id));
        return reply;
    }

    /** The home feed: all recipes, newest first. */
    static Object recipes(Call call) {
        List<Store.Recipe> recipes = new ArrayList<>();
        for (Store.Recipe recipe : call.store.recipes.values()) recipes.add(0, recipe);
        return call.page(recipes, r -> r.id, r -> sum(call.store, r));
    }

    /**
     * The recipes with a tag: MostRecent is newest first; MostLiked (the default) and
     * MostTrending are most likes first, newest first among equals.
     */
    static Object recipesOfTag(Call call) {
        Store.Tag tag = call.store.tags.get(call.intParam("tagId"));
        if (tag == null) throw ApiError.notFound("No such tag.");
        List<Store.Recipe> recipes = new ArrayList<>();
        for (Store.Recipe recipe : call.store.recipes.values()) {
            if (recipe.tagIds.contains(tag.id)) recipes.add(0, recipe);
        }
        boolean mostRecent = "MostRecent".equalsIgnoreCase(call.param("sortType"));
        if (!mostRecent) recipes.sort(Comparator.comparingInt((Store.Recipe r) -> -r.likers.size()));
        return call.page(recipes, mostRecent ? r -> r.id : null, r -> sum(call.store, r));
    }

    /** Likes the recipe, or takes the like back; a new like tells the author. */
    static Object triggerLike(Call call) {
        Store.User caller = call.user();
        Store.Recipe recipe = call.store.recipe(call.intParam("recipeId"));
        call.store.toggleLike(recipe.likers, recipe.ownerId, caller, "LikeRecipe", recipe.id);
        return null;
    }

    /**
     * Makes a recipe of the caller from the multipart parts json-part (EditRecipe) and
     * files-part (the cover picture); the caller's followers are told.
     */
    static Object create(Call call) {
        Store.User caller = call.user();
        Map<String, byte[]> parts = call.parts();
        byte[] json = parts.get("json-part");
        byte[] cover = parts.get("files-part");
        if (json == null || cover == null || cover.length == 0)
            throw ApiError.badRequest(ApiError.NO_CODE, "A json-part and a files-part are required.");
        Store.Recipe recipe = new Store.Recipe(call.store.nextId(), caller.id, System.currentTimeMillis());
        fill(call.store, recipe, Call.json(new String(json, StandardCharsets.UTF_8)));
        recipe.cover = call.store.savePicture("Recipes", cover);
        call.store.recipes.put(recipe.id, recipe);
        call.store.notifyFollowers(caller, "NewRecipe", recipe.id);
        return null;
    }

    /** The caller's own recipe as the edit form reads it. */
    static Object editRecipe(Call call) {
        return editView(call.store, ownRecipe(call));
    }

    /** Replaces name, sizes, ingredients, steps and tags of the caller's own recipe. */
    static Object update(Call call) {
        Store.Recipe recipe = ownRecipe(call);
        fill(call.store, recipe, call.json());
        return null;
    }

    /** Recipes whose name contains the query, ignoring case, newest first. */
    static Object search(Call call) {
        String query = call.param("searchQuery");
        List<Object> results = new ArrayList<>();
        if (query == null) return results;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (Store.Recipe recipe : call.store.recipes.values()) {
            if (recipe.name.toLowerCase(Locale.ROOT).contains(needle))
                results.add(0, Call.obj("Id", recipe.id, "Type", "Recipe", "Name", recipe.name));
        }
        return results;
    }

    /** A recipe as a row of a recipe list. */
    private static Map<String, Object> sum(Store store, Store.Recipe recipe) {
        Store.User owner = store.users.get(recipe.ownerId);
        List<String> tags = new ArrayList<>();
        for (int tagId : recipe.tagIds) tags.add(store.tags.get(tagId).name);
        return Call.obj("Tags", tags, "RecipeName", recipe.name, "Username", owner.username,
                "Likes", recipe.likers.size(), "RecipeImageUrl", recipe.cover, "UserImageUrl", owner.picture,
                "RecipeId", recipe.id, "PostTime", recipe.postTime);
    }

    /** The fields shared by the recipe page and the edit form (RecipeReadEdit). */
    private static Map<String, Object> editView(Store store, Store.Recipe recipe) {
        List<Object> steps = new ArrayList<>();
        for (String step : recipe.steps) steps.add(Call.obj("StepNum", steps.size() + 1, "Text", step));
        List<Object> ingredients = new ArrayList<>();
        for (Store.Ingredient i : recipe.ingredients) {
            ingredients.add(Call.obj("IngredientId", i.id, "IngredientName", i.name, "UnitName", i.unit, "Amount", i.amount));
        }
        List<Object> tags = new ArrayList<>();
        for (int tagId : recipe.tagIds) tags.add(Call.obj("TagId", tagId, "Name", store.tags.get(tagId).name));
        return Call.obj("RecipeId", recipe.id, "RecipeName", recipe.name, "ServingSize", recipe.servingSize,
                "ServingUnit", SERVING_UNIT, "CookingTime", recipe.cookingTime, "Steps", steps,
                "TopImageUrl", recipe.cover, "UserImageUrl", store.users.get(recipe.ownerId).picture,
                "IngredientAmounts", ingredients, "RecipeTags", tags);
    }

    private static Store.Recipe ownRecipe(Call call) {
        Store.User caller = call.user();
        Store.Recipe recipe = call.store.recipe(call.intParam("recipeId"));
        if (!recipe.ownerId.equals(caller.id)) throw ApiError.forbidden("Only the author may edit a recipe.");
        return recipe;
    }

    /**
     * Sets a recipe from an EditRecipe body. Blank ingredients, steps and tags are dropped; tags
     * are found or made by name; "2 cup" becomes amount "2" and unit "cup".
     */
    private static void fill(Store store, Store.Recipe recipe, JsonObject edit) {
        String name = Call.text(edit, "RecipeName");
        if (name == null || name.trim().isEmpty()) throw ApiError.badRequest(ApiError.NO_CODE, "RecipeName is required.");
        List<Integer> tagIds = new ArrayList<>();
        for (String tagName : texts(edit, "Tags")) {
            int tagId = store.tag(tagName).id;
            if (!tagIds.contains(tagId)) tagIds.add(tagId);
        }
        if (tagIds.isEmpty()) throw ApiError.badRequest(ApiError.NO_CODE, "A recipe needs at least one tag.");
        List<Store.Ingredient> ingredients = new ArrayList<>();
        for (JsonElement element : Call.array(edit, "Ingredients")) {
            if (!element.isJsonObject()) throw ApiError.badRequest(ApiError.NO_CODE, "Ingredients must be objects.");
            String ingredientName = Call.text(element.getAsJsonObject(), "Name");
            if (ingredientName == null || ingredientName.trim().isEmpty()) continue;
            Store.Ingredient ingredient = new Store.Ingredient();
            ingredient.name = ingredientName.trim();
            ingredient.id = store.ingredientId(ingredient.name);
            String amountAndUnit = Call.text(element.getAsJsonObject(), "AmountAndUnit");
            amountAndUnit = amountAndUnit == null ? "" : amountAndUnit.trim();
            Matcher matcher = AMOUNT_AND_UNIT.matcher(amountAndUnit);
            if (matcher.matches()) {
                ingredient.amount = matcher.group(1);
                ingredient.unit = matcher.group(2).isEmpty() ? null : matcher.group(2);
            } else if (!amountAndUnit.isEmpty()) {
                ingredient.unit = amountAndUnit;
            }
            ingredients.add(ingredient);
        }
        recipe.name = name.trim();
        Integer servingSize = Call.number(edit, "ServingSize");
        Integer cookingTime = Call.number(edit, "CookingTime");
        recipe.servingSize = servingSize == null ? 0 : servingSize;
        recipe.cookingTime = cookingTime == null ? 0 : cookingTime;
        recipe.steps = texts(edit, "Steps");
        recipe.ingredients = ingredients;
        recipe.tagIds = tagIds;
    }

    // The non-blank strings of an array member, trimmed.
    private static List<String> texts(JsonObject object, String name) {
        List<String> texts = new ArrayList<>();
        for (JsonElement element : Call.array(object, name)) {
            if (element.isJsonNull()) continue;
            String text = element.getAsString().trim();
            if (!text.isEmpty()) texts.add(text);
        }
        return texts;
    }
}
