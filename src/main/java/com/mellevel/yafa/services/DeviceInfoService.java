/*
 * Background service that brings the server's record of this device up to date. It refreshes the
 * device info first. Then it picks one of three calls from session state: register the device if
 * no device id is stored, sync device and user if a bearer token exists, otherwise sync the device
 * alone. Successful responses update the session; errors are ignored by empty listeners.
 */
package com.mellevel.yafa.services;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.UserLoginReturn;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.DeviceInfo;

public class DeviceInfoService extends IntentService {


    public DeviceInfoService() {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs.
        super("SimpleIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final UserRequest request = new UserRequest();
        final SessionManager session = SessionManager.getInstance();

        // Refreshed before branching so that every call sends current values.
        DeviceInfo.refreshDeviceInfo();

        if (session.getDeviceId() == null) {
            request.registerDevice(DeviceInfo.getDeviceInfo(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The response body is the new device id. Once it is stored, later
                            // runs take one of the sync branches instead of registering again.
                            session.setDeviceId(response);
                        }
                    }, new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(RefinedError errorDetail) {
                        }
                    });

        } else if (session.getBearerToken() != null)
            request.syncUserAndDevice(session.getDeviceId(), DeviceInfo.getDeviceInfo()
                    ,new Response.Listener<UserLoginReturn>() {
                @Override
                public void onResponse(UserLoginReturn ulr) {

                    // Copies the user profile returned by the server into the session.
                    session.setUserId(ulr.getUserId());
                    session.setUsername(ulr.getUsername());
                    session.setEmail(ulr.getEmail());
                    session.setPhoneNumber(ulr.getPhoneNumber());
                    session.setProfilePicture(ulr.getProfilePictureUrl());
                    session.setProfilePicture(ulr.getProfilePictureUrl());

                }
            },new ErrorListenerImpl.CustomErrorListener() {
                @Override
                public void onError(RefinedError errorDetail) {

                }
            });
        else
            request.syncUnsignedDevice(session.getDeviceId(), DeviceInfo.getDeviceInfo(),new EmptyResponseImpl.OnEmptyResponseListener() {
                @Override
                public void onEmptyResponse() {
                }
            },new ErrorListenerImpl.CustomErrorListener() {
                @Override
                public void onError(RefinedError errorDetail) {

                }
            });
    }
}
