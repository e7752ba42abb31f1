/*
 * Keeps the app's session and device settings in one private SharedPreferences file, reached
 * through a single lazily created instance. Setters write through one shared Editor and call
 * apply, so changes show at once in memory and reach disk in the background. Getters read the same
 * preferences and return a fallback when a key is absent. Enums are stored either by ordinal or by
 * text. logoutUser clears only the account entries, and isLoggedIn depends on the bearer token
 * that setBearerToken writes and logoutUser removes.
 */
package com.mellevel.yafa.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mellevel.yafa.app.AppContext;
import com.mellevel.yafa.enums.DensityBucket;
import com.mellevel.yafa.enums.ScreenSizeBucket;
import com.mellevel.yafa.enums.SignInMethod;

public class SessionManager
{
    private static SessionManager instance;
    
    private final SharedPreferences preferences;
    
    /**
     * One Editor created in the constructor serves every write; each method puts its value and
     * then applies or commits it, so no edit is left pending between calls.
     */
    private final SharedPreferences.Editor editor;
    
    /**
     * The key strings are the stored names, so changing one leaves data saved under the old text
     * unreachable.
     */
    private final static String KEY_FIRST_RUN = "KEY_FIRST_RUN";
    
    private final static String KEY_VERSION_CODE = "KEY_VERSION_CODE";
    
    private final static String KEY_BEARER_TOKEN = "KEY_BEARER_TOKEN";
    
    private final static String KEY_PROFILE_PICTURE_URL = "KEY_PROFILE_PICTURE_URL";
    
    private final static String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    
    private final static String KEY_IS_PREMIUM = "KEY_IS_PREMIUM";
    
    private final static String KEY_SIGN_IN_METHOD = "KEY_SIGN_IN_METHOD";
    
    private final static String KEY_REG_TOKEN = "KEY_REG_TOKEN";
    
    private final static String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    
    private final static String KEY_DEVICE_DENSITY = "KEY_DEVICE_DENSITY";
    
    private final static String KEY_DEVICE_UNIQUE_KEY = "KEY_DEVICE_UNIQUE_KEY";
    
    private final static String KEY_DEVICE_SCREEN_SIZE = "KEY_DEVICE_SCREEN_SIZE";
    
    /**
     * The lint suppression covers calling edit() without committing here; the setters apply their
     * own edits.
     */
    @SuppressLint("CommitPrefEdits")
    private SessionManager()
    {
        // AppContext.getContext() must already return a Context when the first instance is built.
        preferences = AppContext.getContext().getSharedPreferences("yafa_shared_Pref", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
    
    public void setDeviceDensity(DensityBucket deviceDensity)
    {
        // Stores the ordinal, so saved numbers depend on the constant order in DensityBucket;
        // reordering or inserting constants changes what older values decode to.
        editor.putInt(KEY_DEVICE_DENSITY, deviceDensity.ordinal());
        editor.apply();
    }
    
    public DensityBucket getDeviceDensity()
    {
        // A missing key gives 0, the first DensityBucket constant; a stored number at or beyond
        // values().length throws ArrayIndexOutOfBoundsException.
        int deviceDensityNum = preferences.getInt(KEY_DEVICE_DENSITY, 0);
        return DensityBucket.values()[deviceDensityNum];
    }
    
    /**
     * The hintId itself is the key, so ids must differ from every other key this class uses, or a
     * hint write replaces that entry.
     */
    public void setHintShown(String hintId)
    {
        editor.putBoolean(hintId, true);
        editor.apply();
    }
    
    public boolean isHintShown(String hintId)
    {
        return preferences.getBoolean(hintId, false);
    }
    
    public String getDeviceUniqueKey()
    {
        return preferences.getString(KEY_DEVICE_UNIQUE_KEY, null);
    }
    
    public void setDeviceUniqueKey(String deviceUniqueKey)
    {
        editor.putString(KEY_DEVICE_UNIQUE_KEY, deviceUniqueKey);
        editor.apply();
    }
    
    public void setDeviceScreenSize(ScreenSizeBucket deviceScreenSize)
    {
        editor.putInt(KEY_DEVICE_SCREEN_SIZE, deviceScreenSize.ordinal());
        editor.apply();
    }
    
    public ScreenSizeBucket getDeviceScreenSize()
    {
        // Same ordinal scheme as density: an absent key maps to the first ScreenSizeBucket
        // constant.
        int screenSizeBucketNum = preferences.getInt(KEY_DEVICE_SCREEN_SIZE, 0);
        return ScreenSizeBucket.values()[screenSizeBucketNum];
    }
    
    public void setSignInMethod(SignInMethod signInMethod)
    {
        // Stored as toString(); getSignInMethod parses it back with valueOf, which needs the text
        // to be the constant's name.
        editor.putString(KEY_SIGN_IN_METHOD, signInMethod.toString());
        editor.apply();
    }
    
    public SignInMethod getSignInMethod()
    {
        String signInMethodName = preferences.getString(KEY_SIGN_IN_METHOD, null);
        // No saved method, including after logoutUser, reads as Unsigned; text that matches no
        // constant makes valueOf throw IllegalArgumentException.
        if(signInMethodName == null)
            return SignInMethod.Unsigned;
        else
            return SignInMethod.valueOf(signInMethodName);
    }
    
    public static SessionManager getInstance()
    {
        if(instance == null)
        {
            instance = new SessionManager();
        }
        return instance;
    }
    
    public String getUsername()
    {
        // "username", "userId" and "email" are literal keys rather than constants; the setters and
        // logoutUser use the same literals.
        return preferences.getString("username", null);
    }
    
    public String getUserId()
    {
        return preferences.getString("userId", null);
    }
    
    public String getEmail()
    {
        return preferences.getString("email", null);
    }
    
    public String getPhoneNumber()
    {
        return preferences.getString(KEY_PHONE_NUMBER, null);
    }
    
    public int getVersionCode()
    {
        return preferences.getInt(KEY_VERSION_CODE, 0);
    }
    
    public boolean isFirstRun()
    {
        // Default true makes the first call return true and store false, so each later call
        // returns false; on a fresh install the first call gives true and the second gives false.
        final boolean firstRun = preferences.getBoolean(KEY_FIRST_RUN, true);
        if(firstRun)
        {
            editor.putBoolean(KEY_FIRST_RUN, false);
            editor.apply();
        }
        
        return firstRun;
    }
    
    public void setRegToken(String regToken)
    {
        editor.putString(KEY_REG_TOKEN, regToken);
        editor.apply();
    }
    
    public void setBearerToken(String token)
    {
        editor.putString(KEY_BEARER_TOKEN, token);
        editor.apply();
    }
    
    public String getBearerToken()
    {
        return preferences.getString(KEY_BEARER_TOKEN, null);
    }
    
    public void setVersionCode(int versionCode)
    {
        editor.putInt(KEY_VERSION_CODE, versionCode);
        editor.apply();
    }
    
    public String getRegToken()
    {
        return preferences.getString(KEY_REG_TOKEN, null);
    }
    
    public void setDeviceId(String deviceId)
    {
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.apply();
    }
    
    public String getDeviceId()
    {
        return preferences.getString(KEY_DEVICE_ID, null);
    }
    
    public void setUserId(String userId)
    {
        editor.putString("userId", userId);
        editor.apply();
    }
    
    public void setUsername(String username)
    {
        editor.putString("username", username);
        editor.apply();
    }
    
    public void setProfilePicture(String profilePictureUrl)
    {
        editor.putString(KEY_PROFILE_PICTURE_URL, profilePictureUrl);
        editor.apply();
    }
    
    public String getProfilePictureUrl()
    {
        return preferences.getString(KEY_PROFILE_PICTURE_URL, null);
    }
    
    public void setPhoneNumber(String phoneNumber)
    {
        editor.putString(KEY_PHONE_NUMBER, phoneNumber);
        editor.apply();
    }
    
    public void setEmail(String email)
    {
        editor.putString("email", email);
        editor.apply();
    }
    
    public void setPremiumStatus(boolean isPremium)
    {
        editor.putBoolean(KEY_IS_PREMIUM, isPremium);
        editor.apply();
    }
    
    public boolean isPremium()
    {
        return preferences.getBoolean(KEY_IS_PREMIUM, false);
    }
    
    public void logoutUser()
    {
        editor.remove(KEY_BEARER_TOKEN);
        editor.remove("userId");
        editor.remove("username");
        editor.remove("email");
        editor.remove(KEY_PHONE_NUMBER);
        editor.remove(KEY_PROFILE_PICTURE_URL);
        editor.remove(KEY_SIGN_IN_METHOD);
        // commit writes synchronously, unlike the apply used elsewhere. Removing the bearer token
        // makes isLoggedIn false; device id, unique key, registration token, premium flag, version
        // code, first-run flag and hint flags are kept.
        editor.commit();
    }
    
    public boolean isLoggedIn()
    {
        // Only the presence of a bearer token is checked, not its value.
        return getBearerToken() != null;
    }
}
