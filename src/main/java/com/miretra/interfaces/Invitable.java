/*
 * Exposes the inviting Activity and a Facebook CallbackManager for invitations.
 */
package com.miretra.interfaces;

import android.app.Activity;

import com.facebook.CallbackManager;

public interface Invitable {
    Activity getInvitingActivity();
    CallbackManager getFacebookCallbackManager();
}
