/*
 * Provides a lazily created shared instance whose sign-in, post and send-message trace start and
 * stop methods all do nothing; because _instance is protected, a subclass can assign a different
 * instance there.
 */
package com.miretra.helpers;

public class BaseFirebaseTraceHelper {
    protected static BaseFirebaseTraceHelper _instance;

    public static BaseFirebaseTraceHelper getInstance() {
        if (_instance == null) {
            _instance = new BaseFirebaseTraceHelper();
        }
        return _instance;
    }

    public void startSignInTrace() {}
    public void stopSignInTrace() {}

    public void startPostTrace() {}
    public void stopPostTrace() {}

    public void startSendMessageTrace() {}
    public void stopSendMessageTrace() {}
}
