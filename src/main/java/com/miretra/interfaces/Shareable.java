/*
 * Supplies share text for each channel: generic, Facebook, Twitter, WhatsApp, Messenger, and email
 * body and subject. It also supplies the Activity and the Facebook CallbackManager used to share.
 * Every channel method except the generic one takes a qr string that may be null.
 */
package com.miretra.interfaces;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.facebook.CallbackManager;

public interface Shareable {
    String getShareMessage();
    String getFacebookShareMessage(@Nullable String qr);
    String getTwitterShareMessage(@Nullable String qr);
    String getWhatsappShareMessage(@Nullable String qr);
    String getMessengerShareMessage(@Nullable String qr);
    String getEmailShareMessageBody(@Nullable String qr);
    String getEmailShareMessageSubject(@Nullable String qr);

    Activity getSharingActivity();
    CallbackManager getFacebookCallbackManager();
}
