/*
 * Stands in for the tag side of the app's own backend
 * (app.recipes.example/RecipeWebApplication/api/TagApi): tag choices, pinned favourite tags,
 * special tags and tag search.
 */
package backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints under /RecipeWebApplication/api/TagApi, plus the caller's pinned tag count under
 * /WebApplication/api/AccountApi.
 */
final class TagApi {
    private static final String TAG = "/RecipeWebApplication/api/TagApi/";
    private static final int MAX_SIMILAR_TAGS = 10;

    private TagApi() {
    }

    static void addRoutes(BackendServer server) {
        server.route("GET", TAG + "GetUserTagChoices", TagApi::choices);
        server.route("GET", TAG + "GetUserFavoriteTags", TagApi::favorites);
        server.route("GET", TAG + "GetSpecialTags", TagApi::specials);
        server.route("POST", TAG + "SaveUserPinnedTags", TagApi::savePins);
        server.route("GET", TAG + "GetMostSimilarTags", TagApi::similar);
        server.route("GET", TAG + "SearchTags", TagApi::search);
        server.route("GET", "/WebApplication/api/AccountApi/GetUserNumberOfFavoriteTags", TagApi::pinCount);
    }

    /** Every tag, most pinned first, with whether the caller pinned it. */
    static Object choices(Call call) {
        return tagList(call, "");
    }

    /** The tags whose name contains the query, as in choices. */
    static Object search(Call call) {
        String query = call.param("searchQuery");
        return tagList(call, query == null ? "" : query.trim());
    }

    /** The caller's pinned tags, in pinning order. */
    static Object favorites(Call call) {
        Store.User caller = call.user();
        List<Object> list = new ArrayList<>();
        for (int tagId : call.store.pinsOf(caller.id)) {
            Store.Tag tag = call.store.tags.get(tagId);
            list.add(Call.obj("TagId", tag.id, "Name", tag.name, "Popularity", call.store.popularity(tag.id), "Color", null));
        }
        return list;
    }

    /** The special tags of the data file, with their pictures. */
    static Object specials(Call call) {
        List<Object> list = new ArrayList<>();
        for (Store.Tag tag : call.store.specialTags) {
            list.add(Call.obj("TagId", tag.id, "Name", tag.name, "PictureUrl", tag.picture));
        }
        return list;
    }

    /** Replaces the caller's pinned tags with PinnedTagIds. */
    static Object savePins(Call call) {
        Store.User caller = call.user();
        Set<Integer> pinned = new LinkedHashSet<>();
        for (JsonElement element : Call.array(call.json(), "PinnedTagIds")) {
            int tagId;
            try {
                tagId = element.getAsInt();
            } catch (RuntimeException e) {
                throw ApiError.badRequest(ApiError.NO_CODE, "PinnedTagIds must be numbers.");
            }
            if (!call.store.tags.containsKey(tagId)) throw ApiError.notFound("No such tag: " + tagId);
            pinned.add(tagId);
        }
        call.store.pins.put(caller.id, pinned);
        return null;
    }

    /** Names of tags that start with the query, then of those that contain it, ignoring case. */
    static Object similar(Call call) {
        String query = call.param("searchQuery");
        List<String> starting = new ArrayList<>();
        List<String> containing = new ArrayList<>();
        if (query == null) return starting;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (Store.Tag tag : call.store.tags.values()) {
            String name = tag.name.toLowerCase(Locale.ROOT);
            if (name.startsWith(needle)) starting.add(tag.name);
            else if (name.contains(needle)) containing.add(tag.name);
        }
        starting.addAll(containing);
        return starting.size() > MAX_SIMILAR_TAGS ? starting.subList(0, MAX_SIMILAR_TAGS) : starting;
    }

    /** How many tags the caller pinned. */
    static Object pinCount(Call call) {
        return call.store.pinsOf(call.user().id).size();
    }

    private static List<Map<String, Object>> tagList(Call call, String query) {
        Store.User caller = call.user();
        Set<Integer> pinned = call.store.pinsOf(caller.id);
        List<Map<String, Object>> list = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (Store.Tag tag : call.store.tags.values()) {
            if (tag.name.toLowerCase(Locale.ROOT).contains(needle)) {
                list.add(Call.obj("TagId", tag.id, "Name", tag.name, "Popularity", call.store.popularity(tag.id),
                        "IsPinned", pinned.contains(tag.id)));
            }
        }
        list.sort(Comparator.comparingInt(t -> -(Integer) t.get("Popularity")));
        return list;
    }
}
