/*
 * Builds and queues the app's account-related HTTP calls, such as profile lookups, follow
 * toggling, paged recipe, image and user lists, verification, device sync, purchase info, logout
 * and token exchange. Each public method builds a URL, usually by appending query parameters to a
 * fixed address with Uri.Builder. It wraps the URL and the caller's success and error listeners in
 * a GsonRequest, or a FileUploadMultipartRequest for the profile picture. Some methods add the
 * authorization header, and each hands the request to the shared VolleySingleton queue with a tag
 * string. Results reach the caller only through the listeners. The only state is the queue
 * reference, so calls have no required order apart from what the server expects.
 */
package com.mellevel.yafa.severRequest;

import android.net.Uri;

import com.android.volley.Response;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.enums.VerificationType;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.BearerToken;
import com.mellevel.yafa.jsonModel.input.Image;
import com.mellevel.yafa.jsonModel.input.NotificationJson;
import com.mellevel.yafa.jsonModel.input.OwnerInfo;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.PromotionInfo;
import com.mellevel.yafa.jsonModel.input.UserInfo;
import com.mellevel.yafa.jsonModel.input.UserLoginReturn;
import com.mellevel.yafa.jsonModel.input.UserRecipe;
import com.mellevel.yafa.jsonModel.input.UserSum;
import com.mellevel.yafa.jsonModel.output.DeviceInfoJson;
import com.mellevel.yafa.jsonModel.output.PurchaseInfo;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.RequestType.FileUploadMultipartRequest;
import com.mellevel.yafa.network.RequestType.GsonRequest;
import com.mellevel.yafa.network.VolleySingleton;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Wraps one account endpoint per method; each returns right after queuing, so callers react in the
 * listeners they pass.
 */
public class UserRequest {

    /**
     * The one queue every request from this class goes through, taken once in the constructor.
     */
    private final VolleySingleton volleySingleton;

    /**
     * Takes the shared queue instance, so several UserRequest objects all feed the same queue.
     */
    public UserRequest() {
        volleySingleton = VolleySingleton.getInstance();
    }

    public void getOtherUserInfo(String selectedUserId,
                                 Response.Listener<UserInfo> onGetInfo,
                                 ErrorListenerImpl.CustomErrorListener onGetInfoError) {

        // The full address is set as an already-encoded path, so it is left as written, while
        // appendQueryParameter encodes the value. For example, a selectedUserId of "a b" gives
        // "...GetOtherUserInfo/?selectedUserId=a%20b".
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/GetOtherUserInfo/")
                .appendQueryParameter("selectedUserId", selectedUserId)
                .build().toString();

        // UserInfo.class tells GsonRequest which type to build from the response before it calls
        // onGetInfo.
        GsonRequest<UserInfo> getInfoRequest = new GsonRequest<>(url, HttpMethod.GET, UserInfo.class, onGetInfo,
                onGetInfoError);
        // Adds the authorization header before queuing, so the server sees the request as coming
        // from the signed-in user.
        getInfoRequest.addAuthorizationHeader();
        // Most methods in this class queue under this same tag; only TriggerFollow uses a
        // different one.
        volleySingleton.addToRequestQueue(getInfoRequest, "USER_REGISTER_REQ");
    }

    /**
     * Takes no user id, so the server identifies the owner from the authorization header alone.
     */
    public void getOwnerUserInfo(Response.Listener<OwnerInfo> onGetInfo,
                                 ErrorListenerImpl.CustomErrorListener onGetInfoError) {

        GsonRequest<OwnerInfo> getInfoRequest =
                new GsonRequest<>("https://app.recipes.example/WebApplication/api/AccountApi/GetOwnerInfo/", HttpMethod.GET,
                        OwnerInfo.class, onGetInfo, onGetInfoError);
        getInfoRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(getInfoRequest, "USER_REGISTER_REQ");
    }

    /**
     * Fetches promotion data for purchases; the address is fixed and the request is authorized by
     * the header.
     */
    public void getPurchasePromotionInfo(Response.Listener<PromotionInfo> onGetInfo,
                                         ErrorListenerImpl.CustomErrorListener onGetInfoError) {

        GsonRequest<PromotionInfo> getInfoRequest =
                new GsonRequest<>("https://app.recipes.example/WebApplication/api/AccountApi/GetPurchasePromotion", HttpMethod.GET,
                        PromotionInfo.class, onGetInfo, onGetInfoError);
        getInfoRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(getInfoRequest, "USER_REGISTER_REQ");
    }

    public void TriggerFollow(String selectedUserId,
                              EmptyResponseImpl.OnEmptyResponseListener onFollow,
                              ErrorListenerImpl.CustomErrorListener onFollowError) {

        // Only the selected user's id is sent; the method passes no follow or unfollow flag.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/TriggerFollowUser/")
                .appendQueryParameter("selectedUserId", selectedUserId)
                .build().toString();

        // Uses the constructor without a result type and with an empty-response listener, so the
        // caller learns only that the call succeeded or failed. The variable is a raw GsonRequest
        // because no body type is parsed.
        GsonRequest followRequest = new GsonRequest<>(url, HttpMethod.GET, onFollow, onFollowError);
        followRequest.addAuthorizationHeader();
        // Queued under its own tag, which keeps follow requests apart from the shared
        // "USER_REGISTER_REQ" tag.
        volleySingleton.addToRequestQueue(followRequest, "USER_FOLLOW_REQ");
    }

    public void getRecipesOfUser(String userId, int pageSize, int pageNumber, Integer firstItemId,
                                 Response.Listener<PagedResult<UserRecipe>> onGetRecipes,
                                 ErrorListenerImpl.CustomErrorListener onGetRecipeError) {

        // Both pageSize and pageNumber are turned into strings with Integer.toString. For example,
        // pageSize 20 and pageNumber 2 add "pageSize=20&pageNumber=2".
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/GetRecipesOfUser/")
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", (firstItemId == null) ? null : Integer.toString(firstItemId))
                .build().toString();

        // The anonymous TypeToken subclass keeps the full generic type PagedResult<UserRecipe>,
        // which a plain class literal cannot express because of erasure, so Gson can fill the
        // items' real type.
        Type type = new TypeToken<PagedResult<UserRecipe>>() {
        }.getType();
        GsonRequest<PagedResult<UserRecipe>> getRecipesRequest =
                new GsonRequest<>(url, HttpMethod.GET, type, onGetRecipes, onGetRecipeError);
        // No authorization header is added here, unlike the follower and following lists.
        volleySingleton.addToRequestQueue(getRecipesRequest, "USER_REGISTER_REQ");
    }

    public void getNotifications(
            boolean isFriendsNotifications, Response.Listener<List<NotificationJson>> onGetNotificaions,
            ErrorListenerImpl.CustomErrorListener onGetNotificaionsError) {

        Type type = new TypeToken<List<NotificationJson>>() {
        }.getType();

        // The flag picks between two endpoints that return the same List<NotificationJson> shape,
        // so one type token and one listener serve both.
        String url = (isFriendsNotifications) ?
                "https://app.recipes.example/WebApplication/api/AccountApi/getFriendNotifications" :
                "https://app.recipes.example/WebApplication/api/AccountApi/getMyNotifications";

        GsonRequest<List<NotificationJson>> getNotificationRequest =
                new GsonRequest<>(url, HttpMethod.GET, type, onGetNotificaions, onGetNotificaionsError);
        getNotificationRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(getNotificationRequest, "USER_REGISTER_REQ");
    }

    /**
     * Mirrors getRecipesOfUser in its parameters, null handling of firstItemId and lack of an
     * authorization header, but parses pages of Image.
     */
    public void getRecipeImagesOfUser(String userId, int pageSize, int pageNumber, Integer firstItemId,
                                      Response.Listener<PagedResult<Image>> onGetRecipeImages,
                                      ErrorListenerImpl.CustomErrorListener onGetRecipeImageError) {

        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/GetRecipeImagesOfUser/")
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", (firstItemId == null) ? null : Integer.toString(firstItemId))
                .build().toString();

        Type type = new TypeToken<PagedResult<Image>>() {
        }.getType();
        GsonRequest<PagedResult<Image>> getRecipeImagesRequest =
                new GsonRequest<>(url, HttpMethod.GET, type, onGetRecipeImages, onGetRecipeImageError);
        volleySingleton.addToRequestQueue(getRecipeImagesRequest, "USER_REGISTER_REQ");
    }

    /**
     * Here firstItemId is a String, passed straight through by fetchUserSumPage with no
     * conversion.
     */
    public void getFollowersOfUser(String userId, int pageSize, int pageNumber, String firstItemId,
                                   Response.Listener<PagedResult<UserSum>> onGetFollowersOfUser,
                                   ErrorListenerImpl.CustomErrorListener onGetFollowersOfUserError) {

        fetchUserSumPage("https://app.recipes.example/WebApplication/api/AccountApi/getFollowersOfUser", userId,
                pageSize, pageNumber, firstItemId, onGetFollowersOfUser, onGetFollowersOfUserError);
    }

    /**
     * Differs from getFollowersOfUser only in the endpoint address; both parse the same
     * PagedResult<UserSum> shape.
     */
    public void getFollowingsOfUser(String userId, int pageSize, int pageNumber, String firstItemId,
                                    Response.Listener<PagedResult<UserSum>> onGetFollowingsOfUser,
                                    ErrorListenerImpl.CustomErrorListener onGetFollowingsOfUserError) {

        fetchUserSumPage("https://app.recipes.example/WebApplication/api/AccountApi/getFollowingsOfUser", userId,
                pageSize, pageNumber, firstItemId, onGetFollowingsOfUser, onGetFollowingsOfUserError);
    }

    // Shared paged, authorized request for follower and following lists.
    private void fetchUserSumPage(String destinationAddress, String userId, int pageSize, int pageNumber, String firstItemId,
                                  Response.Listener<PagedResult<UserSum>> onGetUserSums,
                                  ErrorListenerImpl.CustomErrorListener onGetUserSumsError) {

        // destinationAddress is taken as an encoded path like the fixed addresses elsewhere, so
        // callers must pass a complete address.
        String url = new Uri.Builder()
                .encodedPath(destinationAddress)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", firstItemId)
                .build().toString();

        Type type = new TypeToken<PagedResult<UserSum>>() {
        }.getType();
        GsonRequest<PagedResult<UserSum>> getUserSumRequest =
                new GsonRequest<>(url, HttpMethod.GET, type, onGetUserSums, onGetUserSumsError);
        getUserSumRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(getUserSumRequest, "USER_REGISTER_REQ");
    }

    /**
     * Integer.class makes the listener receive the parsed count as an Integer.
     */
    public void GetNumberOfFavoriteTags
            (Response.Listener<Integer> onGetNumberOfFavoriteTags,
             ErrorListenerImpl.CustomErrorListener onGetNumberOfFavoriteTagsError) {

        GsonRequest<Integer> getInfoRequest =
                new GsonRequest<>("https://app.recipes.example/WebApplication/api/AccountApi/GetUserNumberOfFavoriteTags", HttpMethod.GET,
                        Integer.class, onGetNumberOfFavoriteTags, onGetNumberOfFavoriteTagsError);
        getInfoRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(getInfoRequest, "USER_REGISTER_REQ");
    }

    public void setUsername(String username, EmptyResponseImpl.OnEmptyResponseListener onSetUsername,
                            ErrorListenerImpl.CustomErrorListener onSetUsernameError) {

        // The new username goes in the query string of an authorized GET, with no request body.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/SetUsername/")
                .appendQueryParameter("username", username)
                .build().toString();

        GsonRequest request = new GsonRequest<>(url, HttpMethod.GET, onSetUsername, onSetUsernameError);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "USER_REGISTER_REQ");
    }

    public void setProfilePicture(File imageFile,
                                  Response.Listener<String> onSetProfilePicture,
                                  ErrorListenerImpl.CustomErrorListener onSetProfilePictureError) {


        // The null second argument and the file go to the multipart upload constructor, and
        // String.class makes the server's reply arrive as a String in onSetProfilePicture.
        FileUploadMultipartRequest<String> request =
                new FileUploadMultipartRequest<>("https://app.recipes.example/WebApplication/api/AccountApi/setProfilePicture", null, String.class,
                        onSetProfilePicture, onSetProfilePictureError, imageFile);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "USER_REGISTER_REQ");
    }

    public void sendVerificationCode(String phoneNumberOrEmail,
                                     EmptyResponseImpl.OnEmptyResponseListener onSendVerificationCode,
                                     ErrorListenerImpl.CustomErrorListener onSendVerificationCodeError) {

        // Only the phone number or email is sent; the code comes back through a separate channel
        // and is later checked by verifyPhoneNumberOrEmail or used by the first getToken overload.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/SendVerificationCode/")
                .appendQueryParameter("phoneNumberOrEmail", phoneNumberOrEmail)
                .build().toString();

        GsonRequest baseRequest = new GsonRequest<>(url, HttpMethod.GET, onSendVerificationCode, onSendVerificationCodeError);
        baseRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(baseRequest, "USER_REGISTER_REQ");
    }

    public void verifyPhoneNumberOrEmail(String phoneNumberOrEmail, String verificationCode,
                                         Response.Listener<VerificationType> onVerifyPhoneNumberOrEmail,
                                         ErrorListenerImpl.CustomErrorListener onVerifyPhoneNumberOrEmailError) {

        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/VerifyPhoneNumberOrEmail/")
                .appendQueryParameter("phoneNumberOrEmail", phoneNumberOrEmail)
                .appendQueryParameter("verificationCode", verificationCode)
                .build().toString();

        // The reply is parsed straight into the VerificationType enum, so the listener learns
        // which kind of contact was verified.
        GsonRequest<VerificationType> baseRequest =
                new GsonRequest<>(url, HttpMethod.GET, VerificationType.class, onVerifyPhoneNumberOrEmail, onVerifyPhoneNumberOrEmailError);
        baseRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(baseRequest, "USER_REGISTER_REQ");
    }

    /**
     * Starts sign-in with just the contact address.
     */
    public void loginOrRegister(String phoneNumberOrEmail,
                                EmptyResponseImpl.OnEmptyResponseListener onLoginOrRegister,
                                ErrorListenerImpl.CustomErrorListener onLoginOrRegisterError) {


        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/LoginOrRegister/")
                .appendQueryParameter("phoneNumberOrEmail", phoneNumberOrEmail)
                .build().toString();

        // No authorization header is added, since this call comes before a token exists.
        GsonRequest baseRequest = new GsonRequest<>(url, HttpMethod.GET, onLoginOrRegister, onLoginOrRegisterError);
        volleySingleton.addToRequestQueue(baseRequest, "USER_REGISTER_REQ");
    }

    /**
     * Sends deviceInfo through the body-taking constructor, with no HTTP method argument and no
     * authorization header, and hands the reply to onRegisterDevice as a String.
     */
    public void registerDevice(DeviceInfoJson deviceInfo,
                               Response.Listener<String> onRegisterDevice,
                               ErrorListenerImpl.CustomErrorListener onRegisterDeviceError) {

        GsonRequest<String> baseRequest = new GsonRequest<>(
                "https://app.recipes.example/WebApplication/api/AccountApi/RegisterDevice/", deviceInfo, String.class,
                onRegisterDevice, onRegisterDeviceError);
        volleySingleton.addToRequestQueue(baseRequest, "USER_REGISTER_REQ");
    }

    public void syncUserAndDevice(String deviceId, DeviceInfoJson deviceInfoJson,
                                  Response.Listener<UserLoginReturn> onSyncUserAndDevice,
                                  ErrorListenerImpl.CustomErrorListener
                                          onSyncUserAndDeviceError) {

        // The device id travels in the query string while the device details travel as the request
        // body.
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/syncUserAndDevice/")
                .appendQueryParameter("deviceId", deviceId)
                .build().toString();

        // Authorized and parsed as UserLoginReturn, which is what separates this from
        // syncUnsignedDevice.
        GsonRequest<UserLoginReturn> request =
                new GsonRequest<>(url, deviceInfoJson, UserLoginReturn.class, onSyncUserAndDevice,
                        onSyncUserAndDeviceError);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "USER_REGISTER_REQ");
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo,
                                EmptyResponseImpl.OnEmptyResponseListener onSetPurchaseInfo,
                                ErrorListenerImpl.CustomErrorListener
                                        onSetPurchaseInfoError) {

        // Passes purchaseInfo as the body and expects an empty reply, so only success or failure
        // reaches the caller.
        GsonRequest request = new GsonRequest<>("https://app.recipes.example/WebApplication/api/AccountApi/SetPurchaseInfo",
                purchaseInfo, onSetPurchaseInfo, onSetPurchaseInfoError);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "USER_REGISTER_REQ");
    }

    /**
     * Same address pattern and body as syncUserAndDevice, but with no authorization header and an
     * empty-response listener.
     */
    public void syncUnsignedDevice(String deviceId, DeviceInfoJson deviceInfoJson,
                                   EmptyResponseImpl.OnEmptyResponseListener onSyncUnsignedDevice,
                                   ErrorListenerImpl.CustomErrorListener
                                           onSyncUnsignedDeviceError) {

        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/syncUnsignedDevice/")
                .appendQueryParameter("deviceId", deviceId)
                .build().toString();

        GsonRequest baseRequest = new GsonRequest<>(url, deviceInfoJson,
                onSyncUnsignedDevice, onSyncUnsignedDeviceError);
        volleySingleton.addToRequestQueue(baseRequest, "USER_REGISTER_REQ");
    }

    public void logout(EmptyResponseImpl.OnEmptyResponseListener onLogoutListener,
                       ErrorListenerImpl.CustomErrorListener onLogoutError) {

        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/Logout")
                .appendQueryParameter("deviceId", SessionManager.getInstance().getDeviceId())
                .build().toString();

        GsonRequest baseRequest =
                new GsonRequest<>(url, HttpMethod.GET, onLogoutListener, onLogoutError);
        baseRequest.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(baseRequest, "USER_REGISTER_REQ");
    }

    public void getToken(String phoneNumberOrEmail, String verificationCode,
                         Response.Listener<BearerToken> onGetToken,
                         ErrorListenerImpl.CustomErrorListener onGetTokenError) {

        // Posts to the token endpoint rather than the account API; the fields below are added as
        // request parameters instead of a JSON body.
        GsonRequest<BearerToken> getToken = new GsonRequest<>("https://app.recipes.example/WebApplication/oauth/token",
                HttpMethod.POST, BearerToken.class, onGetToken, onGetTokenError);
        // The grant type "verification" tells the server to check the contact and code pair, which
        // ties the token to the earlier verification step.
        getToken.addParam("grant_type", "verification");
        // The stored device id is sent with the grant so the token is issued for this device; it
        // is read at call time.
        getToken.addParam("device_id", SessionManager.getInstance().getDeviceId());
        getToken.addParam("phone_number_or_email", phoneNumberOrEmail);
        getToken.addParam("verification_code", verificationCode);
        volleySingleton.addToRequestQueue(getToken, "USER_REGISTER_REQ");
    }

    /**
     * Overload for Google sign-in: same endpoint, method and result type, but it sends a token id
     * in place of the contact and code.
     */
    public void getToken(String tokenId,
                         Response.Listener<BearerToken> onGetToken,
                         ErrorListenerImpl.CustomErrorListener onGetTokenError) {

        GsonRequest<BearerToken> getToken = new GsonRequest<>("https://app.recipes.example/WebApplication/oauth/token",
                HttpMethod.POST, BearerToken.class, onGetToken, onGetTokenError);
        // Only grant_type and the credential field differ from the verification overload;
        // device_id is added the same way.
        getToken.addParam("grant_type", "google_sign_in");
        getToken.addParam("device_id", SessionManager.getInstance().getDeviceId());
        getToken.addParam("token_id", tokenId);
        volleySingleton.addToRequestQueue(getToken, "USER_REGISTER_REQ");
    }

    public void getLoversOfRecipe(int recipeId, int pageSize, int pageNumber, String firstItemId,
                                  Response.Listener<PagedResult<UserSum>> onGetLoversOfRecipe,
                                  ErrorListenerImpl.CustomErrorListener onGetLoversOfRecipeError) {

        // recipeId is converted with String.valueOf, which gives the same text as
        // Integer.toString. For example, recipeId 15 adds "recipeId=15".
        String url = new Uri.Builder()
                .encodedPath("https://app.recipes.example/WebApplication/api/AccountApi/getLoversOfRecipe")
                .appendQueryParameter("recipeId", String.valueOf(recipeId))
                .appendQueryParameter("pageSize", Integer.toString(pageSize))
                .appendQueryParameter("pageNumber", Integer.toString(pageNumber))
                .appendQueryParameter("firstItemId", firstItemId)
                .build().toString();

        Type type = new TypeToken<PagedResult<UserSum>>() {
        }.getType();
        // Reuses the PagedResult<UserSum> shape of the follower lists and is likewise authorized.
        GsonRequest<PagedResult<UserSum>> request =
                new GsonRequest<>(url, HttpMethod.GET, type, onGetLoversOfRecipe, onGetLoversOfRecipeError);
        request.addAuthorizationHeader();
        volleySingleton.addToRequestQueue(request, "USER_REGISTER_REQ");
    }
}
