/*
 * Stand-in for Facebook Account Kit's AccountKitLoginResult (not served in a usable form): what
 * the AccountKitActivity stand-in hands back under RESULT_KEY. On success the authorization code
 * is "ak:" followed by the phone number (without spaces, dashes, dots or brackets) or the
 * lower-cased e-mail address that was typed; the local API stand-in accepts it at user/login.
 */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of one sign-in: an authorization code, an error, or a cancellation.
 */
public final class AccountKitLoginResult implements Parcelable {

    /** Intent extra under which the result comes back. */
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final String authorizationCode;
    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(String authorizationCode, AccountKitError error, boolean cancelled) {
        this.authorizationCode = authorizationCode;
        this.error = error;
        this.cancelled = cancelled;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorizationCode);
        dest.writeString(error == null ? null : error.getErrorType().name());
        dest.writeString(error == null ? null : error.getUserFacingMessage());
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel source) {
            String code = source.readString();
            String errorType = source.readString();
            String errorMessage = source.readString();
            boolean cancelled = source.readInt() == 1;
            AccountKitError error = errorType == null ? null
                    : new AccountKitError(AccountKitError.Type.valueOf(errorType), errorMessage);
            return new AccountKitLoginResult(code, error, cancelled);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
