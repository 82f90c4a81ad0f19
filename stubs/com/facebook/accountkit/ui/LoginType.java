/*
 * Stand-in for Facebook Account Kit's LoginType (not served in a usable form): whether the
 * AccountKitActivity stand-in asks for a phone number or an e-mail address.
 */
package com.facebook.accountkit.ui;

/**
 * What the user signs in with.
 */
public enum LoginType {
    PHONE,
    EMAIL
}
