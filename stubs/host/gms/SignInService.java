/*
 * Stands in for Google Play services' sign-in service on the phone (package com.google.android.gms,
 * bound with the action com.google.android.gms.auth.api.signin.service.START): its service broker
 * hands the sign-in service to the GoogleApiClient of play-services-auth 16.0.1, and the sign-in
 * service answers a sign-out with success. Nothing else of the service is played.
 */
package gms;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

/**
 * The sign-in service: binding gives its broker, whose getService answers with the sign-in
 * service binder.
 */
public class SignInService extends Service {

    /** The sign-in service's interface, as the library's proxy writes it. */
    static final String SIGN_IN_SERVICE = "com.google.android.gms.auth.api.signin.internal.ISignInService";
    /** The interface of the callbacks the library passes with a call. */
    static final String SIGN_IN_CALLBACKS = "com.google.android.gms.auth.api.signin.internal.ISignInCallbacks";
    /** Sign-out: the service's call and the callbacks' answer carry the same code. */
    static final int SIGN_OUT = 102;

    /**
     * The sign-in service binder. Only sign-out is answered: Status success on the callbacks'
     * sign-out answer, written as the library's callbacks stub reads it (a present flag, then the
     * Status).
     */
    private final IBinder signIn = new Binder() {
        @Override
        public String getInterfaceDescriptor() {
            return SIGN_IN_SERVICE;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != SIGN_OUT)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(SIGN_IN_SERVICE);
            IBinder callbacks = data.readStrongBinder();
            Parcel answer = Parcel.obtain();
            Parcel answerReply = Parcel.obtain();
            try {
                answer.writeInterfaceToken(SIGN_IN_CALLBACKS);
                answer.writeInt(1);
                Status.RESULT_SUCCESS.writeToParcel(answer, 0);
                callbacks.transact(SIGN_OUT, answer, answerReply, 0);
                answerReply.readException();
            } finally {
                answerReply.recycle();
                answer.recycle();
            }
            reply.writeNoException();
            return true;
        }
    };

    /** The service broker: any service asked for is the sign-in service, ready at once. */
    private final IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
        @Override
        public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
            callbacks.onPostInitComplete(ConnectionResult.SUCCESS, signIn, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return broker;
    }
}
