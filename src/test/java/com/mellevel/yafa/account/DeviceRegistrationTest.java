package com.mellevel.yafa.account;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.helper.SessionManager;

import org.junit.Test;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Job 33: the push service's token registers the device, and a later token syncs the signed-in
 * user with it.
 */
public class DeviceRegistrationTest extends JobTestBase {

    @Test
    public void firstTokenRegistersTheDeviceAndALaterOneSyncsTheUser() throws Exception {
        SessionManager session = SessionManager.getInstance();
        Phone.deliverFirstToken();
        waitFor("the device id", () -> session.getDeviceId() != null);
        String deviceId = session.getDeviceId();
        assertNotNull(session.getRegToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), session.getRegToken());

        // Signed in here before a username was chosen, which the user then did on another phone.
        Account cook = signUp("09120000011", null);
        signInApp(cook);
        get(ACC + "SetUsername/?username=cook", cook.token);

        Phone.deliverFirstToken();
        waitFor("the user's username from the sync", () -> "cook".equals(session.getUsername()));
        assertEquals(deviceId, session.getDeviceId());
        assertEquals(cook.userId, session.getUserId());
    }
}
