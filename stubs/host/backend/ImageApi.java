/*
 * Stands in for the recipe-image side of the app's own backend
 * (app.recipes.example/RecipeWebApplication/api/RecipeImageApi): pictures users post to recipes,
 * their likes, and the trending and per-recipe lists.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Endpoints under /RecipeWebApplication/api/RecipeImageApi.
 */
final class ImageApi {
    private static final String IMG = "/RecipeWebApplication/api/RecipeImageApi/";

    private ImageApi() {
    }

    static void addRoutes(BackendServer server) {
        server.route("POST", IMG + "UploadRecipeImage", ImageApi::upload);
        server.route("GET", IMG + "GetTrendingRecipeImages", ImageApi::trending);
        server.route("GET", IMG + "TriggerRecipeImageLike", ImageApi::triggerLike);
        server.route("GET", IMG + "GetImagesOfRecipe", ImageApi::imagesOfRecipe);
        server.route("GET", IMG + "GetRecipeImageDetail", ImageApi::detail);
    }

    /** Adds the uploaded picture (part files-part) to the recipe; the caller's followers are told. */
    static Object upload(Call call) {
        Store.User caller = call.user();
        Store.Recipe recipe = call.store.recipe(call.intParam("recipeId"));
        String path = call.store.savePicture("RecipeImages", call.parts().get("files-part"));
        Store.Image image = new Store.Image(call.store.nextId(), recipe.id, caller.id, path, System.currentTimeMillis());
        call.store.images.put(image.id, image);
        call.store.notifyFollowers(caller, "NewImage", image.id);
        return null;
    }

    /** All images, most likes first, newest first among equals. */
    static Object trending(Call call) {
        List<Store.Image> images = new ArrayList<>();
        for (Store.Image image : call.store.images.values()) images.add(0, image);
        images.sort(Comparator.comparingInt((Store.Image i) -> -i.likers.size()));
        return call.page(images, null, i -> Call.obj("ImageId", i.id, "ImageUrl", i.path,
                "Username", call.store.users.get(i.ownerId).username, "PostTime", i.postTime, "Likes", i.likers.size()));
    }

    /** Likes the image, or takes the like back; a new like tells the uploader. */
    static Object triggerLike(Call call) {
        Store.User caller = call.user();
        Store.Image image = call.store.image(call.intParam("imageId"));
        call.store.toggleLike(image.likers, image.ownerId, caller, "LikeImage", image.id);
        return null;
    }

    /** A page of the recipe's images, newest first. */
    static Object imagesOfRecipe(Call call) {
        Store.Recipe recipe = call.store.recipe(call.intParam("recipeId"));
        List<Store.Image> images = new ArrayList<>();
        for (Store.Image image : call.store.images.values()) {
            if (image.recipeId == recipe.id) images.add(0, image);
        }
        return call.page(images, i -> i.id, i -> Call.obj("ImageId", i.id, "ImageUrl", i.path));
    }

    /** One image with its uploader, recipe, likes and the caller's like and report. */
    static Object detail(Call call) {
        Store.User caller = call.caller();
        Store.Image image = call.store.image(call.intParam("imageId"));
        Store.User owner = call.store.users.get(image.ownerId);
        return Call.obj("ImageId", image.id, "ImageUrl", image.path, "RecipeId", image.recipeId,
                "UserLiked", caller != null && image.likers.contains(caller.id), "Likes", image.likers.size(),
                "UserReported", call.store.reported(caller, "Image", image.id),
                "Username", owner.username, "UserId", owner.id, "UserImageUrl", owner.picture,
                "RecipeName", call.store.recipes.get(image.recipeId).name);
    }
}
