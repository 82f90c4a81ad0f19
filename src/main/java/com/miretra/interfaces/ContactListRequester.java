/*
 * Receives a contact list that may be null, and exposes a Context.
 */
package com.miretra.interfaces;

import android.content.Context;

import androidx.annotation.Nullable;

import com.miretra.models.Contact;

import java.util.List;

public interface ContactListRequester {
    void processContactList(@Nullable List<Contact> contacts);
    Context getContext();
}
