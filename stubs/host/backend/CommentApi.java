/*
 * Stands in for the comment and report side of the app's own backend
 * (app.recipes.example/RecipeWebApplication/api/CommentApi and FlagApi): comments with replies,
 * and reports that toggle.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Endpoints under /RecipeWebApplication/api/CommentApi and /RecipeWebApplication/api/FlagApi.
 */
final class CommentApi {
    private static final List<String> FLAG_TYPES = Arrays.asList("Inappropriate", "Unrelated", "Duplicate", "Other");

    private CommentApi() {
    }

    static void addRoutes(BackendServer server) {
        server.route("GET", "/RecipeWebApplication/api/CommentApi/getComments", CommentApi::comments);
        server.route("POST", "/RecipeWebApplication/api/CommentApi/createComment", CommentApi::create);
        server.route("POST", "/RecipeWebApplication/api/FlagApi/TriggerReport", CommentApi::triggerReport);
    }

    /** A page of the comments on a recipe or image, newest first. */
    static Object comments(Call call) {
        Store.User caller = call.caller();
        String entityType = entityType(call.param("entityType"));
        int entityId = call.intParam("entityId");
        requireEntity(call.store, entityType, entityId);
        List<Store.Comment> comments = new ArrayList<>();
        for (Store.Comment comment : call.store.comments.values()) {
            if (comment.entityType.equals(entityType) && comment.entityId == entityId) comments.add(0, comment);
        }
        return call.page(comments, c -> c.id, c -> view(call.store, caller, c));
    }

    /**
     * Adds the caller's comment (CreateComment), maybe replying to another on the same entity,
     * and returns it; a comment on a recipe tells its author.
     */
    static Object create(Call call) {
        Store.User caller = call.user();
        JsonObject body = call.json();
        Store.Comment comment = new Store.Comment();
        comment.entityType = entityType(Call.text(body, "EntityType"));
        Integer entityId = Call.number(body, "EntityId");
        comment.entityId = entityId == null ? 0 : entityId;
        requireEntity(call.store, comment.entityType, comment.entityId);
        comment.text = Call.text(body, "Text");
        if (comment.text == null || comment.text.trim().isEmpty())
            throw ApiError.badRequest(ApiError.NO_CODE, "The comment has no text.");
        comment.text = comment.text.trim();
        comment.repliedCommentId = Call.number(body, "ReplayedCommentId");
        if (comment.repliedCommentId != null) {
            Store.Comment replied = call.store.comments.get(comment.repliedCommentId);
            if (replied == null || !replied.entityType.equals(comment.entityType) || replied.entityId != comment.entityId)
                throw ApiError.notFound("No such comment to reply to.");
        }
        comment.id = call.store.nextId();
        comment.userId = caller.id;
        comment.postTime = System.currentTimeMillis();
        call.store.comments.put(comment.id, comment);
        if (comment.entityType.equals("Recipe")) {
            call.store.notify(call.store.recipes.get(comment.entityId).ownerId, caller, "NewRecipeComment", comment.entityId);
        }
        return view(call.store, caller, comment);
    }

    /** Reports the entity (Flag), or takes the caller's report back. */
    static Object triggerReport(Call call) {
        Store.User caller = call.user();
        JsonObject flag = call.json();
        String entityType = Call.text(flag, "EntityType");
        Integer entityId = Call.number(flag, "EntityId");
        if (entityId == null) throw ApiError.badRequest(ApiError.NO_CODE, "EntityId is required.");
        if ("Comment".equals(entityType)) {
            if (!call.store.comments.containsKey(entityId)) throw ApiError.notFound("No such comment.");
        } else {
            entityType = entityType(entityType);
            requireEntity(call.store, entityType, entityId);
        }
        String flagType = Call.text(flag, "FlagType");
        if (!FLAG_TYPES.contains(flagType)) flagType = "Other";
        String key = Store.reportKey(caller.id, entityType, entityId);
        if (call.store.reports.remove(key) == null) call.store.reports.put(key, flagType);
        return null;
    }

    /** A comment as the app reads it, with the replied-to comment's author and text. */
    private static Object view(Store store, Store.User caller, Store.Comment comment) {
        Store.User author = store.users.get(comment.userId);
        Store.Comment replied = comment.repliedCommentId == null ? null : store.comments.get(comment.repliedCommentId);
        return Call.obj("CommentId", comment.id, "Text", comment.text, "Username", author.username,
                "UserReported", store.reported(caller, "Comment", comment.id), "PostTime", comment.postTime,
                "IsEnglish", comment.text.codePoints().noneMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC),
                "UserImageUrl", author.picture,
                "ReplayedUsername", replied == null ? null : store.users.get(replied.userId).username,
                "ReplayedCommentText", replied == null ? null : replied.text,
                "ReplayedCommentId", comment.repliedCommentId, "UserId", author.id);
    }

    // Comments belong to recipes or images; those and comments can be reported.
    private static String entityType(String name) {
        if ("Recipe".equals(name) || "Image".equals(name)) return name;
        throw ApiError.badRequest(ApiError.NO_CODE, "EntityType must be Recipe or Image.");
    }

    private static void requireEntity(Store store, String entityType, int entityId) {
        if (entityType.equals("Recipe")) store.recipe(entityId);
        else store.image(entityId);
    }
}
