/*
 * Times sign-in, message sending and posting with Firebase Performance traces. Each start method
 * creates and starts a new named trace and keeps it in a field, and the matching stop method ends
 * that stored trace, so stop relies on its start having run first. One instance is created lazily
 * and kept in the inherited _instance field.
 */
package com.miretra.helpers;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

public class FirebaseTraceHelper extends BaseFirebaseTraceHelper {

    private Trace signInTrace;
    private Trace sendMessageTrace;
    private Trace PostTrace;

    /**
     * Creates the instance only on the first call; later calls return the object already held in
     * _instance.
     */
    public static BaseFirebaseTraceHelper getInstance() {
        if(_instance == null) {
            _instance = new FirebaseTraceHelper();
        }
        return _instance;
    }

    @Override
    public void startSignInTrace(){
        // Each call builds a new trace, so every sign-in attempt is timed on its own.
        signInTrace = FirebasePerformance.getInstance().newTrace("signInTrace");
        signInTrace.start();
    }

    @Override
    public void stopSignInTrace(){
        signInTrace.stop();
    }

    @Override
    public void startSendMessageTrace(){
        sendMessageTrace = FirebasePerformance.getInstance().newTrace("sendMessageTrace");
        sendMessageTrace.start();
    }

    @Override
    public void stopSendMessageTrace(){
        sendMessageTrace.stop();
    }

    @Override
    public void startPostTrace(){
        PostTrace = FirebasePerformance.getInstance().newTrace("postTrace");
        PostTrace.start();
    }

    @Override
    public void stopPostTrace(){
        PostTrace.stop();
    }
}
