/*
 * Stands in for the database, the picture storage and the SMS and e-mail senders of the app's own
 * backend (app.recipes.example): everything is kept in memory for the server's life.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The server's data. Lists keep creation order, so "newest first" is their reverse. Only the
 * data file (data.json beside this class) is read at start: the purchase promotion and the
 * special tags with their pictures (in pictures/ beside it).
 */
final class Store {
    static final class User {
        final String id;
        String username;
        String email;
        String phoneNumber;
        String googleSub;
        String picture;

        User(String id) {
            this.id = id;
        }
    }

    static final class Device {
        final String id;
        String userId;
        JsonObject info;

        Device(String id) {
            this.id = id;
        }
    }

    static final class Ingredient {
        int id;
        String name;
        String amount;
        String unit;
    }

    static final class Recipe {
        final int id;
        final String ownerId;
        final long postTime;
        String name;
        int servingSize;
        int cookingTime;
        String cover;
        List<String> steps = new ArrayList<>();
        List<Ingredient> ingredients = new ArrayList<>();
        List<Integer> tagIds = new ArrayList<>();
        final Set<String> likers = new LinkedHashSet<>();

        Recipe(int id, String ownerId, long postTime) {
            this.id = id;
            this.ownerId = ownerId;
            this.postTime = postTime;
        }
    }

    static final class Tag {
        final int id;
        final String name;
        String picture;

        Tag(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Image {
        final int id;
        final int recipeId;
        final String ownerId;
        final String path;
        final long postTime;
        final Set<String> likers = new LinkedHashSet<>();

        Image(int id, int recipeId, String ownerId, String path, long postTime) {
            this.id = id;
            this.recipeId = recipeId;
            this.ownerId = ownerId;
            this.path = path;
            this.postTime = postTime;
        }
    }

    static final class Comment {
        int id;
        String entityType;
        int entityId;
        String userId;
        String text;
        long postTime;
        Integer repliedCommentId;
    }

    static final class Notification {
        final String recipientId;
        final String actorId;
        final String action;
        final Integer entityId;
        /** True for a followed user's news (friends' list), false for news about the recipient's own account. */
        final boolean friend;
        boolean read;

        Notification(String recipientId, String actorId, String action, Integer entityId, boolean friend) {
            this.recipientId = recipientId;
            this.actorId = actorId;
            this.action = action;
            this.entityId = entityId;
            this.friend = friend;
        }
    }

    static final class Picture {
        final byte[] data;
        final String type;

        Picture(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** User ids by bearer token. */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<Integer, Recipe> recipes = new LinkedHashMap<>();
    final Map<Integer, Tag> tags = new LinkedHashMap<>();
    final List<Tag> specialTags = new ArrayList<>();
    final Map<String, Integer> ingredientIds = new HashMap<>();
    final Map<Integer, Image> images = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** Each entry is {follower, followed}. */
    final List<String[]> follows = new ArrayList<>();
    /** The caller's pinned tag ids, by user id. */
    final Map<String, Set<Integer>> pins = new HashMap<>();
    /** FlagType by report key (user, entity type, entity id). */
    final Map<String, String> reports = new HashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    /** PurchaseInfo bodies (with the reporting user's id, if any) by PurchaseToken. */
    final Map<String, JsonObject> purchases = new LinkedHashMap<>();
    /** Pictures by lower-case root-relative path. */
    final Map<String, Picture> pictures = new HashMap<>();
    /** Verification codes by purpose key. */
    final Map<String, String> codes = new HashMap<>();
    /** The last SMS or e-mail text by normalised address. */
    final Map<String, String> messages = new HashMap<>();
    final JsonObject promotion;
    /** When set (by BackendServer.main), each SMS or e-mail is also printed. */
    boolean printMessages;

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    Store() throws IOException {
        JsonObject data = Call.json(new String(resource("data.json"), StandardCharsets.UTF_8));
        promotion = data.getAsJsonObject("Promotion");
        for (JsonElement element : data.getAsJsonArray("SpecialTags")) {
            JsonObject special = element.getAsJsonObject();
            String file = special.get("Picture").getAsString();
            Tag tag = tag(special.get("Name").getAsString());
            tag.picture = "/Images/Tags/" + file;
            pictures.put(tag.picture.toLowerCase(Locale.ROOT), new Picture(resource("pictures/" + file), "image/png"));
            specialTags.add(tag);
        }
    }

    /** A fresh id, unique across all kinds of entity. */
    int nextId() {
        return nextId++;
    }

    /** A random hex string of the given number of bytes. */
    String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Stores an uploaded picture under a new name in the folder and returns its path. */
    String savePicture(String folder, byte[] data) {
        if (data == null || data.length == 0) throw ApiError.badRequest(ApiError.NO_CODE, "A picture is required.");
        boolean png = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        String path = "/Images/" + folder + "/" + randomHex(16) + (png ? ".png" : ".jpeg");
        pictures.put(path.toLowerCase(Locale.ROOT), new Picture(data, png ? "image/png" : "image/jpeg"));
        return path;
    }

    /** The tag with this name (ignoring case), made if there is none. */
    Tag tag(String name) {
        for (Tag tag : tags.values()) {
            if (tag.name.equalsIgnoreCase(name)) return tag;
        }
        Tag tag = new Tag(nextId(), name);
        tags.put(tag.id, tag);
        return tag;
    }

    /** The number of users who pinned the tag. */
    int popularity(int tagId) {
        int count = 0;
        for (Set<Integer> pinned : pins.values()) {
            if (pinned.contains(tagId)) count++;
        }
        return count;
    }

    Set<Integer> pinsOf(String userId) {
        Set<Integer> pinned = pins.get(userId);
        return pinned == null ? Collections.<Integer>emptySet() : pinned;
    }

    /** The id of the ingredient with this name (ignoring case), made if there is none. */
    int ingredientId(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Integer id = ingredientIds.get(key);
        if (id == null) {
            id = nextId();
            ingredientIds.put(key, id);
        }
        return id;
    }

    User user(String id) {
        User user = id == null ? null : users.get(id);
        if (user == null) throw ApiError.notFound("No such user.");
        return user;
    }

    Recipe recipe(int id) {
        Recipe recipe = recipes.get(id);
        if (recipe == null) throw ApiError.notFound("No such recipe.");
        return recipe;
    }

    Image image(int id) {
        Image image = images.get(id);
        if (image == null) throw ApiError.notFound("No such image.");
        return image;
    }

    /** The user with this e-mail or phone number (already normalised), or null. */
    User userByContact(String contact) {
        for (User user : users.values()) {
            if (contact.equals(user.email) || contact.equals(user.phoneNumber)) return user;
        }
        return null;
    }

    boolean follows(String followerId, String followedId) {
        for (String[] follow : follows) {
            if (follow[0].equals(followerId) && follow[1].equals(followedId)) return true;
        }
        return false;
    }

    /** Followers (side 0) or followings (side 1) of a user, newest follow first. */
    List<User> followList(String userId, boolean followers) {
        List<User> list = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            String[] follow = follows.get(i);
            if (follow[followers ? 1 : 0].equals(userId)) list.add(users.get(follow[followers ? 0 : 1]));
        }
        return list;
    }

    int countFollows(String userId, boolean followers) {
        return followList(userId, followers).size();
    }

    static String reportKey(String userId, String entityType, int entityId) {
        return userId + "|" + entityType + "|" + entityId;
    }

    /** Whether the user (null for anonymous) has reported the entity. */
    boolean reported(User user, String entityType, int entityId) {
        return user != null && reports.containsKey(reportKey(user.id, entityType, entityId));
    }

    int countComments(String entityType, int entityId) {
        int count = 0;
        for (Comment comment : comments.values()) {
            if (comment.entityType.equals(entityType) && comment.entityId == entityId) count++;
        }
        return count;
    }

    int countImages(int recipeId) {
        int count = 0;
        for (Image image : images.values()) {
            if (image.recipeId == recipeId) count++;
        }
        return count;
    }

    /** Tells the recipient about the actor's action, unless they are the same user. */
    void notify(String recipientId, User actor, String action, Integer entityId) {
        if (!recipientId.equals(actor.id))
            notifications.add(new Notification(recipientId, actor.id, action, entityId, false));
    }

    /** Takes back what notify told, when the action is undone. */
    void unnotify(String recipientId, User actor, String action, Integer entityId) {
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (!n.friend && n.recipientId.equals(recipientId) && n.actorId.equals(actor.id)
                    && n.action.equals(action) && String.valueOf(n.entityId).equals(String.valueOf(entityId)))
                notifications.remove(i);
        }
    }

    /** Adds the actor's like, or takes it back; a new like tells the owner (action LikeRecipe or LikeImage). */
    void toggleLike(Set<String> likers, String ownerId, User actor, String action, int entityId) {
        if (likers.remove(actor.id)) {
            unnotify(ownerId, actor, action, entityId);
        } else {
            likers.add(actor.id);
            notify(ownerId, actor, action, entityId);
        }
    }

    /** Tells each follower of the actor about the actor's new content. */
    void notifyFollowers(User actor, String action, int entityId) {
        for (User follower : followList(actor.id, true)) {
            notifications.add(new Notification(follower.id, actor.id, action, entityId, true));
        }
    }

    /** Makes a new six-digit code for the purpose and "sends" it to the address. */
    void sendCode(String purpose, String contact) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose, code);
        String text = "کد تایید: " + code;
        messages.put(contact, text);
        if (printMessages) System.out.println("Message to " + contact + ": " + text);
    }

    /** Whether the code is the one last sent for the purpose; a matching code is used up. */
    boolean takeCode(String purpose, String code) {
        String expected = codes.get(purpose);
        if (expected == null || !expected.equals(contact(code))) return false;
        codes.remove(purpose);
        return true;
    }

    /**
     * An e-mail or phone number as stored: trimmed, digits made ASCII, an e-mail in lower case.
     */
    static String contact(String raw) {
        if (raw == null) return null;
        StringBuilder text = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            text.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        }
        String contact = text.toString();
        return contact.indexOf('@') >= 0 ? contact.toLowerCase(Locale.ROOT) : contact;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = Store.class.getResourceAsStream(name);
        if (in == null) throw new IOException("backend/" + name + " is not on the class path");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
