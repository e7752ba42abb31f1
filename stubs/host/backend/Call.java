/*
 * Stands in for the request handling of the app's own backend (app.recipes.example): one API call
 * with its query, its caller (by bearer token) and its body, read as JSON, form or multipart.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One API request as the endpoint handlers see it. Names of parameters and JSON keys are matched
 * case-insensitively; a parameter that is absent, empty or the text "null" counts as not given.
 */
final class Call {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"?([^\";\r\n]*)\"?", Pattern.CASE_INSENSITIVE);

    final Store store;
    private final Map<String, String> query;
    private final String authorization;
    private final String contentType;
    private final byte[] body;

    Call(Store store, String rawQuery, String authorization, String contentType, byte[] body) {
        this.store = store;
        this.query = pairs(rawQuery, false);
        this.authorization = authorization;
        this.contentType = contentType == null ? "" : contentType;
        this.body = body;
    }

    /** A query parameter, or null when it is not given. */
    String param(String name) {
        return query.get(name.toLowerCase(Locale.ROOT));
    }

    /** A query parameter that must be given. */
    String required(String name) {
        String value = param(name);
        if (value == null) throw ApiError.badRequest(ApiError.NO_CODE, "The parameter " + name + " is required.");
        return value;
    }

    /** An integer query parameter that must be given. */
    int intParam(String name) {
        return toInt(name, required(name));
    }

    /** An integer query parameter, or the default when it is not given. */
    int intParam(String name, int defaultValue) {
        String value = param(name);
        return value == null ? defaultValue : toInt(name, value);
    }

    /** The user behind the bearer token, or null when no valid token came. */
    Store.User caller() {
        String userId = token() == null ? null : store.sessions.get(token());
        return userId == null ? null : store.users.get(userId);
    }

    /** The bearer token sent, or null. */
    String token() {
        return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : null;
    }

    /** The caller, who must be signed in. */
    Store.User user() {
        Store.User user = caller();
        if (user == null) throw ApiError.unauthorized();
        return user;
    }

    /** The body as a JSON object. */
    JsonObject json() {
        return json(new String(body, StandardCharsets.UTF_8));
    }

    /** The body as form pairs; a body of another Content-Type holds none, as the token endpoint reads it. */
    Map<String, String> form() {
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
            return new HashMap<>();
        return pairs(new String(body, StandardCharsets.UTF_8), true);
    }

    /** The parts of a multipart body, by part name; a name sent twice keeps its first part. */
    Map<String, byte[]> parts() {
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !boundary.find())
            throw ApiError.badRequest(ApiError.NO_CODE, "A multipart body is expected.");
        byte[] first = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = find(body, first, 0);
        int start = at < 0 ? -1 : at + first.length;
        // Each part: its headers up to a blank line, then its content up to the next delimiter;
        // the delimiter followed by "--" ends the body.
        while (start >= 0 && start + 2 <= body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            int headersEnd = find(body, blankLine, start);
            int next = headersEnd < 0 ? -1 : find(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find() && !parts.containsKey(name.group(1))) {
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next + delimiter.length;
        }
        return parts;
    }

    /**
     * One page of a list, as PagedResult: skips (pageNumber-1)*pageSize items and takes pageSize.
     * When anchorId is given and firstItemId names an item, the list starts at that item, so
     * items added in front of it since page 1 do not shift the later pages.
     */
    <T> Map<String, Object> page(List<T> items, Function<T, Object> anchorId, Function<T, Object> view) {
        int pageSize = Math.max(1, intParam("pageSize", 20));
        int pageNumber = Math.max(1, intParam("pageNumber", 1));
        String firstItemId = param("firstItemId");
        List<T> list = items;
        if (anchorId != null && firstItemId != null) {
            for (int i = 0; i < items.size(); i++) {
                if (firstItemId.equals(String.valueOf(anchorId.apply(items.get(i))))) {
                    list = items.subList(i, items.size());
                    break;
                }
            }
        }
        long skip = (long) (pageNumber - 1) * pageSize;
        List<Object> results = new ArrayList<>();
        for (long i = skip; i < list.size() && results.size() < pageSize; i++) {
            results.add(view.apply(list.get((int) i)));
        }
        return obj("IsMoreItems", skip + results.size() < list.size(), "Results", results);
    }

    /** A JSON object for a reply, from alternating keys and values. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Parses a JSON object from text. */
    static JsonObject json(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (JsonParseException e) {
            // answered below
        }
        throw ApiError.badRequest(ApiError.NO_CODE, "A JSON object is expected.");
    }

    /** A member of a JSON object by case-insensitive key, or null when absent or JSON null. */
    static JsonElement field(JsonObject object, String name) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isJsonNull()) return entry.getValue();
        }
        return null;
    }

    /** A string member, or null. */
    static String text(JsonObject object, String name) {
        JsonElement element = field(object, name);
        try {
            return element == null ? null : element.getAsString();
        } catch (RuntimeException e) {
            throw ApiError.badRequest(ApiError.NO_CODE, name + " must be a string.");
        }
    }

    /** An integer member, or null. */
    static Integer number(JsonObject object, String name) {
        JsonElement element = field(object, name);
        try {
            return element == null ? null : element.getAsInt();
        } catch (RuntimeException e) {
            throw ApiError.badRequest(ApiError.NO_CODE, name + " must be a number.");
        }
    }

    /** An array member, empty when absent. */
    static JsonArray array(JsonObject object, String name) {
        JsonElement element = field(object, name);
        if (element == null) return new JsonArray();
        if (!element.isJsonArray()) throw ApiError.badRequest(ApiError.NO_CODE, name + " must be an array.");
        return element.getAsJsonArray();
    }

    private static int toInt(String name, String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest(ApiError.NO_CODE, "The parameter " + name + " must be a number.");
        }
    }

    // Splits k=v&k=v pairs; in a query "+" is kept (the app encodes it as %2B), in a form it is a space.
    private static Map<String, String> pairs(String text, boolean form) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), form).toLowerCase(Locale.ROOT);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), form);
            if (!value.isEmpty() && !value.equals("null") && !map.containsKey(key)) map.put(key, value);
        }
        return map;
    }

    private static String decode(String text, boolean form) {
        try {
            return URLDecoder.decode(form ? text : text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw ApiError.badRequest(ApiError.NO_CODE, "Malformed percent-encoding.");
        }
    }

    // Index of needle in haystack at or after from, or -1.
    private static int find(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
