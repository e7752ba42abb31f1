/*
 * Stands in for the account side of the app's own backend (app.recipes.example/WebApplication):
 * devices, sign-in by verification code or Google ID token, tokens, username, profile picture,
 * e-mail and phone verification, logout and purchases.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Endpoints under /WebApplication/api/AccountApi that deal with signing in and the caller's own
 * account, plus /WebApplication/oauth/token.
 */
final class AccountApi {
    private static final String ACC = "/WebApplication/api/AccountApi/";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{10,13}");
    private static final int MAX_USERNAME_LENGTH = 30;

    private AccountApi() {
    }

    static void addRoutes(BackendServer server) {
        server.route("POST", "/WebApplication/oauth/token", AccountApi::token);
        server.route("GET", ACC + "LoginOrRegister", AccountApi::loginOrRegister);
        server.route("POST", ACC + "RegisterDevice", AccountApi::registerDevice);
        server.route("POST", ACC + "syncUnsignedDevice", AccountApi::syncUnsignedDevice);
        server.route("POST", ACC + "syncUserAndDevice", AccountApi::syncUserAndDevice);
        server.route("GET", ACC + "SetUsername", AccountApi::setUsername);
        server.route("POST", ACC + "setProfilePicture", AccountApi::setProfilePicture);
        server.route("GET", ACC + "SendVerificationCode", AccountApi::sendVerificationCode);
        server.route("GET", ACC + "VerifyPhoneNumberOrEmail", AccountApi::verifyPhoneNumberOrEmail);
        server.route("GET", ACC + "Logout", AccountApi::logout);
        server.route("GET", ACC + "GetPurchasePromotion", AccountApi::purchasePromotion);
        server.route("POST", ACC + "SetPurchaseInfo", AccountApi::setPurchaseInfo);
    }

    /**
     * Issues a bearer token for grant_type "verification" (phone_number_or_email and the code sent
     * by LoginOrRegister) or "google_sign_in" (token_id, a Google ID token), and links device_id
     * to the user.
     */
    static Object token(Call call) {
        Store store = call.store;
        Map<String, String> form = call.form();
        String grantType = form.get("grant_type");
        Store.User user;
        if ("verification".equals(grantType)) {
            String contact = Store.contact(form.get("phone_number_or_email"));
            user = contact == null ? null : store.userByContact(contact);
            if (user == null || !store.takeCode("login|" + contact, form.get("verification_code")))
                throw ApiError.badRequest(ApiError.WRONG_VERIFICATION_CODE, "The verification code is wrong.");
        } else if ("google_sign_in".equals(grantType)) {
            user = googleUser(store, form.get("token_id"));
        } else {
            throw ApiError.badRequest(ApiError.NO_CODE, "unsupported_grant_type");
        }
        String deviceId = form.get("device_id");
        Store.Device device = deviceId == null ? null : store.devices.get(deviceId);
        if (device != null) device.userId = user.id;
        String token = store.randomHex(24);
        store.sessions.put(token, user.id);
        return Call.obj("access_token", token, "token_type", "bearer", "expires_in", 31536000);
    }

    /**
     * The user a Google ID token names: found by its subject, else by its e-mail, else made. The
     * token is taken as Google issued it; its signature is not checked.
     */
    private static Store.User googleUser(Store store, String idToken) {
        JsonObject claims;
        try {
            String[] parts = idToken == null ? new String[0] : idToken.split("\\.", -1);
            if (parts.length != 3) throw new IllegalArgumentException();
            claims = Call.json(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | ApiError e) {
            throw ApiError.badRequest(ApiError.NO_CODE, "The Google ID token is malformed.");
        }
        String subject = Call.text(claims, "sub");
        String email = Store.contact(Call.text(claims, "email"));
        if (subject == null) throw ApiError.badRequest(ApiError.NO_CODE, "The Google ID token has no subject.");
        for (Store.User user : store.users.values()) {
            if (subject.equals(user.googleSub)) return user;
        }
        Store.User user = email == null ? null : store.userByContact(email);
        if (user == null || user.googleSub != null) {
            user = newUser(store);
            if (email != null && store.userByContact(email) == null) user.email = email;
        }
        user.googleSub = subject;
        return user;
    }

    /** Makes the user of this phone number or e-mail if unknown and sends a sign-in code to it. */
    static Object loginOrRegister(Call call) {
        String contact = Store.contact(call.param("phoneNumberOrEmail"));
        boolean email = contact != null && EMAIL.matcher(contact).matches();
        if (!email && (contact == null || !PHONE.matcher(contact).matches()))
            throw ApiError.badRequest(ApiError.WRONG_PHONE_OR_EMAIL, "Not a phone number or e-mail address.");
        if (call.store.userByContact(contact) == null) {
            Store.User user = newUser(call.store);
            if (email) user.email = contact;
            else user.phoneNumber = contact;
        }
        call.store.sendCode("login|" + contact, contact);
        return null;
    }

    /** Records a new device and returns its id. */
    static Object registerDevice(Call call) {
        Store.Device device = new Store.Device(call.store.randomHex(16));
        device.info = call.json();
        call.store.devices.put(device.id, device);
        return device.id;
    }

    /** Updates the information of a device, recording it if unknown. */
    static Object syncUnsignedDevice(Call call) {
        device(call, call.required("deviceId")).info = call.json();
        return null;
    }

    /** Updates the device, links it to the caller and returns the caller's account. */
    static Object syncUserAndDevice(Call call) {
        Store.User user = call.user();
        JsonObject info = call.json();
        String deviceId = call.param("deviceId");
        if (deviceId != null) {
            Store.Device device = device(call, deviceId);
            device.info = info;
            device.userId = user.id;
        }
        return Call.obj("UserId", user.id, "Username", user.username, "Email", user.email,
                "PhoneNumber", user.phoneNumber, "ProfilePictureUrl", user.picture);
    }

    /** Sets the caller's username: no spaces, not only digits, unique ignoring case. */
    static Object setUsername(Call call) {
        Store.User user = call.user();
        String username = call.param("username");
        if (username == null || username.length() > MAX_USERNAME_LENGTH || username.matches("(?s).*\\s.*")
                || username.chars().allMatch(Character::isDigit))
            throw ApiError.badRequest(ApiError.INVALID_USERNAME, "The username is not valid.");
        for (Store.User other : call.store.users.values()) {
            if (other != user && username.equalsIgnoreCase(other.username))
                throw ApiError.badRequest(ApiError.DUPLICATE_USERNAME, "The username is taken.");
        }
        user.username = username;
        return null;
    }

    /** Stores the uploaded picture (part files-part) as the caller's and returns its path. */
    static Object setProfilePicture(Call call) {
        Store.User user = call.user();
        user.picture = call.store.savePicture("Users", call.parts().get("files-part"));
        return user.picture;
    }

    /** Sends a code to an e-mail or phone number the caller wants to add to the account. */
    static Object sendVerificationCode(Call call) {
        Store.User user = call.user();
        String contact = newContact(call, user);
        call.store.sendCode("attach|" + user.id + "|" + contact, contact);
        return null;
    }

    /** Checks the code sent by SendVerificationCode, sets that contact and says which kind it was. */
    static Object verifyPhoneNumberOrEmail(Call call) {
        Store.User user = call.user();
        String contact = newContact(call, user);
        if (!call.store.takeCode("attach|" + user.id + "|" + contact, call.param("verificationCode")))
            throw ApiError.badRequest(ApiError.WRONG_VERIFICATION_CODE, "The verification code is wrong.");
        if (contact.indexOf('@') >= 0) {
            user.email = contact;
            return "Email";
        }
        user.phoneNumber = contact;
        return "PhoneNumber";
    }

    /** Ends the caller's session: the token stops working and the device is unlinked. */
    static Object logout(Call call) {
        Store.User user = call.caller();
        String token = call.token();
        if (token != null) call.store.sessions.remove(token);
        String deviceId = call.param("deviceId");
        Store.Device device = deviceId == null ? null : call.store.devices.get(deviceId);
        if (device != null && user != null && user.id.equals(device.userId)) device.userId = null;
        return null;
    }

    /** The premium offer from the data file. */
    static Object purchasePromotion(Call call) {
        return call.store.promotion;
    }

    /** Records a market purchase as reported (once per PurchaseToken), with the caller if signed in. */
    static Object setPurchaseInfo(Call call) {
        JsonObject purchase = call.json();
        String purchaseToken = Call.text(purchase, "PurchaseToken");
        if (purchaseToken == null) throw ApiError.badRequest(ApiError.NO_CODE, "PurchaseToken is required.");
        Store.User user = call.caller();
        JsonObject known = call.store.purchases.get(purchaseToken);
        if (known == null || (user != null && !known.has("UserId"))) {
            if (user != null) purchase.addProperty("UserId", user.id);
            call.store.purchases.put(purchaseToken, purchase);
        }
        return null;
    }

    private static Store.User newUser(Store store) {
        Store.User user = new Store.User(UUID.randomUUID().toString());
        store.users.put(user.id, user);
        return user;
    }

    private static Store.Device device(Call call, String deviceId) {
        Store.Device device = call.store.devices.get(deviceId);
        if (device == null) {
            device = new Store.Device(deviceId);
            call.store.devices.put(deviceId, device);
        }
        return device;
    }

    // The phoneNumberOrEmail parameter, checked as a contact that no other user has.
    private static String newContact(Call call, Store.User user) {
        String contact = Store.contact(call.param("phoneNumberOrEmail"));
        if (contact == null) throw ApiError.badRequest(ApiError.WRONG_PHONE_OR_EMAIL, "Not a phone number or e-mail address.");
        Store.User owner = call.store.userByContact(contact);
        if (contact.indexOf('@') >= 0) {
            if (!EMAIL.matcher(contact).matches())
                throw ApiError.badRequest(ApiError.INVALID_EMAIL, "Not a valid e-mail address.");
            if (owner != null && owner != user)
                throw ApiError.badRequest(ApiError.DUPLICATE_EMAIL, "The e-mail address belongs to another user.");
        } else {
            if (!PHONE.matcher(contact).matches())
                throw ApiError.badRequest(ApiError.WRONG_PHONE_OR_EMAIL, "Not a phone number or e-mail address.");
            if (owner != null && owner != user)
                throw ApiError.badRequest(ApiError.DUPLICATE_PHONE_NUMBER, "The phone number belongs to another user.");
        }
        return contact;
    }
}
