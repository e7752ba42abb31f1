/*
 * Stands in for the people side of the app's own backend (app.recipes.example/WebApplication):
 * profiles, follows, follower and liker lists, a user's recipes and images, and notifications.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Endpoints under /WebApplication/api/AccountApi about users other than as accounts.
 */
final class UserApi {
    private static final String ACC = "/WebApplication/api/AccountApi/";

    private UserApi() {
    }

    static void addRoutes(BackendServer server) {
        server.route("GET", ACC + "GetOwnerInfo", UserApi::ownerInfo);
        server.route("GET", ACC + "GetOtherUserInfo", UserApi::otherUserInfo);
        server.route("GET", ACC + "TriggerFollowUser", UserApi::triggerFollow);
        server.route("GET", ACC + "getFollowersOfUser", call -> followList(call, true));
        server.route("GET", ACC + "getFollowingsOfUser", call -> followList(call, false));
        server.route("GET", ACC + "getLoversOfRecipe", UserApi::loversOfRecipe);
        server.route("GET", ACC + "GetRecipesOfUser", UserApi::recipesOfUser);
        server.route("GET", ACC + "GetRecipeImagesOfUser", UserApi::imagesOfUser);
        server.route("GET", ACC + "getMyNotifications", call -> notifications(call, false));
        server.route("GET", ACC + "getFriendNotifications", call -> notifications(call, true));
    }

    /** The caller's follower and following counts. */
    static Object ownerInfo(Call call) {
        Store.User user = call.user();
        return Call.obj("NumOfFollowers", call.store.countFollows(user.id, true),
                "NumOfFollowings", call.store.countFollows(user.id, false));
    }

    /** Another user's profile, with whether the caller follows them. */
    static Object otherUserInfo(Call call) {
        Store.User caller = call.user();
        Store.User user = call.store.user(call.param("selectedUserId"));
        return Call.obj("UserId", user.id, "Username", user.username, "UserImageUrl", user.picture,
                "NumOfFollowers", call.store.countFollows(user.id, true),
                "NumOfFollowings", call.store.countFollows(user.id, false),
                "DoesUserFollow", call.store.follows(caller.id, user.id));
    }

    /** Follows the user, or stops following if the caller already does. */
    static Object triggerFollow(Call call) {
        Store.User caller = call.user();
        Store.User user = call.store.user(call.param("selectedUserId"));
        if (user == caller) throw ApiError.badRequest(ApiError.NO_CODE, "A user cannot follow themselves.");
        List<String[]> follows = call.store.follows;
        for (int i = 0; i < follows.size(); i++) {
            if (follows.get(i)[0].equals(caller.id) && follows.get(i)[1].equals(user.id)) {
                follows.remove(i);
                call.store.unnotify(user.id, caller, "Follow", null);
                return null;
            }
        }
        follows.add(new String[]{caller.id, user.id});
        call.store.notify(user.id, caller, "Follow", null);
        return null;
    }

    /** A page of the user's followers or followings, newest first. */
    static Object followList(Call call, boolean followers) {
        Store.User caller = call.user();
        Store.User user = call.store.user(call.param("userId"));
        return userPage(call, caller, call.store.followList(user.id, followers));
    }

    /** A page of the users who like the recipe, newest like first. */
    static Object loversOfRecipe(Call call) {
        Store.User caller = call.user();
        List<Store.User> lovers = new ArrayList<>();
        for (String id : call.store.recipe(call.intParam("recipeId")).likers) lovers.add(0, call.store.users.get(id));
        return userPage(call, caller, lovers);
    }

    /** A page of the user's recipes, newest first. */
    static Object recipesOfUser(Call call) {
        Store.User user = call.store.user(call.param("userId"));
        List<Store.Recipe> recipes = new ArrayList<>();
        for (Store.Recipe recipe : call.store.recipes.values()) {
            if (recipe.ownerId.equals(user.id)) recipes.add(0, recipe);
        }
        return call.page(recipes, r -> r.id, r -> Call.obj("RecipeId", r.id, "RecipeName", r.name,
                "Likes", r.likers.size(), "RecipeImageUrl", r.cover));
    }

    /** A page of the images the user uploaded to recipes, newest first. */
    static Object imagesOfUser(Call call) {
        Store.User user = call.store.user(call.param("userId"));
        List<Store.Image> images = new ArrayList<>();
        for (Store.Image image : call.store.images.values()) {
            if (image.ownerId.equals(user.id)) images.add(0, image);
        }
        return call.page(images, i -> i.id, i -> Call.obj("ImageId", i.id, "ImageUrl", i.path));
    }

    /**
     * The caller's notifications, oldest first (the app reverses the list, so the newest shows on
     * top): news about the caller's own account and content, or (friends) new recipes and images of
     * the users the caller follows. Once sent they are read.
     */
    static Object notifications(Call call, boolean friends) {
        Store.User caller = call.user();
        Store store = call.store;
        List<Object> list = new ArrayList<>();
        for (Store.Notification n : store.notifications) {
            Store.User actor = store.users.get(n.actorId);
            if (!n.recipientId.equals(caller.id) || n.friend != friends || actor.username == null) continue;
            String entityName = null;
            String entityPicture = null;
            if (n.action.endsWith("Recipe") || n.action.equals("NewRecipeComment")) {
                Store.Recipe recipe = store.recipes.get(n.entityId);
                entityName = recipe.name;
                entityPicture = recipe.cover;
            } else if (n.action.endsWith("Image")) {
                Store.Image image = store.images.get(n.entityId);
                entityName = store.recipes.get(image.recipeId).name;
                entityPicture = image.path;
            }
            list.add(Call.obj("UserPictureUrl", actor.picture, "Username", actor.username, "UserId", actor.id,
                    "EntityName", entityName, "EntityId", n.entityId, "EntityPictureUrl", entityPicture,
                    "UserAction", n.action, "IsRead", n.read));
            n.read = true;
        }
        return list;
    }

    /** A user as a row of a user list, with whether the caller follows them. */
    private static Map<String, Object> userSum(Store store, Store.User caller, Store.User user) {
        return Call.obj("Username", user.username, "UserImageUrl", user.picture, "UserId", user.id,
                "DoesUserFollow", caller != null && store.follows(caller.id, user.id));
    }

    private static Object userPage(Call call, Store.User caller, List<Store.User> users) {
        return call.page(users, u -> u.id, u -> userSum(call.store, caller, u));
    }
}
