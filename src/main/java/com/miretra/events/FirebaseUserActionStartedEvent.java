/*
 * Carries one Firebase App Indexing Action in a public, mutable field.
 */
package com.miretra.events;

import com.google.firebase.appindexing.Action;

public class FirebaseUserActionStartedEvent {

    public Action userAction;


    public FirebaseUserActionStartedEvent(Action userAction) {
        this.userAction = userAction;
    }

}
