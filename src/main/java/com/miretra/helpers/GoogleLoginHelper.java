/*
 * Runs Google sign-in for one Android activity, either through the interactive sign-in intent or
 * through Smart Lock saved credentials followed by a silent sign-in, and then obtains an OAuth
 * token and reads a profile. The host activity must forward its onActivityResult calls here, where
 * they are routed on the four private request codes. A successful sign-in saves the account as a
 * Smart Lock credential, remembers its email and starts GetGoogleTokenTask with this helper.
 * setGoogleToken stores the token, starts a People API query on a background thread and hands the
 * token to the login manager. The flags isFromSmartLock and isProfileAuthorizationPending carry
 * state between these asynchronous steps and decide how failures and authorization results are
 * routed.
 */
package com.miretra.helpers;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;
import com.miretra.BaseApplication;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.events.SmartLockPassedEvent;
import com.miretra.tasks.GetGoogleTokenTask;
import com.miretra.utils.PreferencesManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GoogleLoginHelper {

    /**
     * Keys into PreferencesManager: the token key is written by setGoogleToken, and the rejection
     * flag is set when a Smart Lock read fails with a non-resolvable ApiException.
     */
    public static final String PREF_GOOGLE_TOKEN = "googleToken";
    public static final String PREF_GOOGLE_ID = "googleID";
    public static final String PREF_SMARTLOCK_WAS_REJECTED = "smartlockRejected";

    private static final String TAG = "GoogleLoginHelper";

    /**
     * Request codes given to startActivityForResult and startResolutionForResult; onActivityResult
     * routes on them, so they must not clash with other codes the host activity uses.
     */
    private static final int RC_SAVE = 2344;
    private static final int RC_READ = 33221;
    private static final int RC_SIGN_IN = 7654;
    private static final int REQUEST_AUTHORIZATION = 2000;

    private static final String SCOPE_BASE = "profile";
    /**
     * Scope string handed to GetGoogleTokenTask; the concatenation yields "oauth2:profile".
     */
    private static final String mScopes = "oauth2:" + SCOPE_BASE;
    /**
     * Email of the last account that signed in successfully, kept so that an approved
     * REQUEST_AUTHORIZATION result can rerun the token task for the same account.
     */
    private String mEmailAuthorization;
    /**
     * Set by callers before login; they only decide which funnel event handleSignInResult reports,
     * and both events fire if both flags are true.
     */
    private boolean isLoginFromPublisher = false;
    private boolean isLoginFromSendMessage = false;

    /**
     * Shared by every PeopleService built in retrievePersonsData.
     */
    private static HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    private CredentialsClient mCredentialsClient;
    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * True while a sign-in started from getCredentials is in progress; a failed sign-in then falls
     * back to interactive login instead of reporting failure. startLoginProcess clears it, and so
     * does the first failure.
     */
    private boolean isFromSmartLock = false;
    /**
     * Volatile because it is set on the AsyncTask thread in retrievePersonsData and read on the
     * main thread in onActivityResult. It tells a People API consent result apart from a
     * token-task consent result.
     */
    private volatile boolean isProfileAuthorizationPending = false;

    /**
     * Holds the activity for the helper's whole life. The sign-in client asks for email and
     * profile scopes, and the credentials client serves Smart Lock reads, saves and deletes.
     */
    public GoogleLoginHelper(Activity activity) {
        mActivity = activity;
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope(Scopes.EMAIL), new Scope(Scopes.PROFILE))
                .build());
        mCredentialsClient = Credentials.getClient(mActivity);
    }

    /**
     * Clears the Smart Lock flag so that a failure from this interactive attempt is reported to
     * the activity rather than retried. It then signs out the current Google session before
     * launching the sign-in intent under RC_SIGN_IN.
     */
    public void startLoginProcess() {
        isFromSmartLock = false;
        logOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The sign-out result is only logged. The listener is registered against the activity, so the
     * Task API drops it when that activity stops.
     */
    public void logOut() {
        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "user signed out");
            }
        });
    }

    /**
     * The host activity must pass its arguments through unchanged; codes not listed here are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The sign-in result is parsed whatever resultCode is, so a cancelled sign-in reaches
            // handleSignInResult as an ApiException.
            Task<GoogleSignInAccount> googleSignInAccount = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(googleSignInAccount);
        } else if (requestCode == RC_SAVE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Credentials save request completed OK");
            } else {
                Log.e(TAG, "Credentials save request: Canceled by user");
            }
        } else if (requestCode == RC_READ) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                onCredentialRetrieved(credential);
                // Both RC_READ branches post SmartLockPassedEvent, so listeners move on whether or
                // not the user picked a credential.
                EventBus.getDefault().post(new SmartLockPassedEvent());
            } else {
                Log.e(TAG, "Credential Read: NOT OK");
                EventBus.getDefault().post(new SmartLockPassedEvent());
            }
        } else if (requestCode == REQUEST_AUTHORIZATION) {
            Log.d("GoogleLoginHelper", "onActREQUEST_AUTHORIZATION");
            // REQUEST_AUTHORIZATION is shared by the People API consent and the token-task
            // consent; the pending flag, cleared here, decides which one to retry. The profile
            // retry needs RESULT_OK and a last signed-in account.
            if (isProfileAuthorizationPending) {
                isProfileAuthorizationPending = false;
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
                if (resultCode == Activity.RESULT_OK && account != null) {
                    retrievePersonsData(account);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // A token-task consent that was granted reruns the task for the remembered email;
                // a refusal reports a failed login to the activity.
                new GetGoogleTokenTask(mActivity, this, mEmailAuthorization, mScopes).execute();
            } else {
                if (mActivity instanceof MiretraLoginActivity) {
                    ((MiretraLoginActivity) mActivity).onFailLogin();
                }
            }
        }

    }

    /**
     * getResult(ApiException.class) throws when sign-in failed. On success it reports analytics,
     * saves the credential, remembers the email and starts the token task. The success event is
     * tracked before the null check on account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Map<String, String> attributes = new HashMap<>();
            attributes.put("result", "success");
            if (isLoginFromPublisher) {
                TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", attributes);
            }
            if (isLoginFromSendMessage) {
                TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", attributes);
            }
            if (account != null) {
                Log.d(TAG, "handleSignInResult - success: email: " + account.getEmail());
                saveCredentials(account);
                mEmailAuthorization = account.getEmail();
                new GetGoogleTokenTask(mActivity, this, mEmailAuthorization, mScopes).execute();
            }
        } catch (ApiException e) {
            Log.w(TAG, "handleSignInResult - error: " + e.getStatusCode());
            // A failed sign-in that came from Smart Lock gets exactly one interactive retry:
            // startLoginProcess clears isFromSmartLock, so a second failure takes the error
            // branch.
            if (isFromSmartLock) {
                isFromSmartLock = false;
                startLoginProcess();
            } else {
                Map<String, String> attributes = new HashMap<>();
                attributes.put("result", "error");
                // The status code is recorded as text; a status code of 10 becomes "details" =
                // "10" next to "result" = "error".
                attributes.put("details", String.valueOf(e.getStatusCode()));
                if (isLoginFromPublisher) {
                    TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", attributes);
                }
                if (isLoginFromSendMessage) {
                    TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", attributes);
                }
                if (mActivity instanceof MiretraLoginActivity) {
                    ((MiretraLoginActivity) mActivity).onFailLogin();
                }
            }
        }
    }

    /**
     * Builds a password-less Smart Lock credential keyed by the account email, with the Google
     * account type, name and photo. If the save needs the user's confirmation, the resolution is
     * launched under RC_SAVE, and onActivityResult only logs its outcome.
     */
    private void saveCredentials(GoogleSignInAccount account) {
        Credential credential = new Credential.Builder(account.getEmail())
                .setAccountType(IdentityProviders.GOOGLE)
                .setName(account.getDisplayName())
                .setProfilePictureUri(account.getPhotoUrl())
                .build();
        mCredentialsClient.save(credential).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Credentials save OK");
                        } else {
                            Exception e = task.getException();
                            if (e instanceof ResolvableApiException) {
                                // Try to resolve the save request. This will prompt the user if
                                // the credential is new.
                                ResolvableApiException rae = (ResolvableApiException) e;
                                try {
                                    rae.startResolutionForResult(mActivity, RC_SAVE);
                                } catch (IntentSender.SendIntentException exception) {
                                    // Could not resolve the request
                                    Log.e(TAG, "Credentials save: failed to send resolution.", exception);
                                }
                            } else {
                                // Request has no resolution
                                Log.w(TAG, "Credentials save FAILED");
                            }
                        }
                    }
                });
    }

    /**
     * Smart Lock entry point. It sets isFromSmartLock so that a failed silent sign-in falls back
     * to interactive login. Password logins are excluded, and Google and Facebook credentials are
     * requested.
     */
    public void getCredentials() {
        Log.d(TAG, "getCredentials");
        isFromSmartLock = true;
        logOut();
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(false)
                .setAccountTypes(IdentityProviders.GOOGLE, IdentityProviders.FACEBOOK)
                .build();
        mCredentialsClient.request(request).addOnCompleteListener(
                new OnCompleteListener<CredentialRequestResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                        Log.d(TAG, "getCredentials OK");
                        if (task.isSuccessful()) {
                            // onCredentialRetrieved acts only on Google credentials, so a Facebook
                            // credential posts SmartLockPassedEvent without any sign-in.
                            onCredentialRetrieved(task.getResult().getCredential());
                            EventBus.getDefault().post(new SmartLockPassedEvent());
                            return;
                        }
                        Exception e = task.getException();
                        if (e instanceof ResolvableApiException) {
                            // This is most likely the case where the user has multiple saved
                            // credentials and needs to pick one. This requires showing UI to
                            // resolve the read request.
                            ResolvableApiException rae = (ResolvableApiException) e;
                            Log.d(TAG, "getCredentials Excepción resoluble (selección de credenciales)");
                            // Shows the credential picker under RC_READ; SmartLockPassedEvent is
                            // then posted from onActivityResult instead of here.
                            resolveCredentialsResult(rae);
                        } else if (e instanceof ApiException) {
                            // The user must create an account or sign in manually.
                            Log.e(TAG, "getCredencials FAILED (statusCode: "
                                    + ((ApiException) e).getStatusCode() + ")", e);
                            // On this path, and for any exception that is not an ApiException, no
                            // SmartLockPassedEvent is posted.
                            PreferencesManager.INSTANCE.edit().putBoolean(PREF_SMARTLOCK_WAS_REJECTED, true).apply();
                        }
                    }
                });
    }

    /**
     * A credential with no account type is logged and dropped. For a Google credential, a separate
     * client pinned to the credential id signs in silently. Its result goes through
     * handleSignInResult like an interactive one, and isFromSmartLock, still set by
     * getCredentials, turns a failure into an interactive retry.
     */
    private void onCredentialRetrieved(Credential credential) {

        String accountType = credential.getAccountType();
        if (accountType == null) {
            Log.e(TAG, "getCredentials: ERROR, credencial nula");
            return;
        }
        if (accountType.equals(IdentityProviders.GOOGLE)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .setAccountName(credential.getId())
                    .build();

            GoogleSignInClient client = GoogleSignIn.getClient(mActivity, gso);
            client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    Log.d(TAG, "silentSignIn completed");
                    handleSignInResult(task);
                }
            });
        }

    }

    /**
     * If the resolution intent cannot be sent, the failure is only logged, and no
     * SmartLockPassedEvent follows.
     */
    private void resolveCredentialsResult(ResolvableApiException rae) {
        try {
            Log.d(TAG, "Resolving credentials...");
            rae.startResolutionForResult(mActivity, RC_READ);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Failed to send resolution.", e);
        }
    }

    private void deleteCredential(Credential credential) {
        mCredentialsClient.delete(credential).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Credential deleted");
                        } else {
                            Log.w(TAG, "Credential deletion failed", task.getException());
                        }
                    }
                });
    }

    public void setIsLoginFromPublisher(boolean isLoginFromPublisher) {
        this.isLoginFromPublisher = isLoginFromPublisher;
    }

    public void setIsLoginFromSendMessage(boolean isLoginFromSendMessage) {
        this.isLoginFromSendMessage = isLoginFromSendMessage;
    }

    /**
     * The profile fetch runs in the background and does not hold up the rest of this method.
     * commit writes the token synchronously, so it is stored before the login manager is called
     * with it.
     */
    public void setGoogleToken(String token, String email) {
        Log.d(this.getClass().getName(), "setToken");
        Log.e(TAG, "token guardado");

        // Get persons data if possible:
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account != null) {
            retrievePersonsData(account);
        }

        PreferencesManager.INSTANCE.edit().putString(PREF_GOOGLE_TOKEN, token).commit();
        BaseApplication.getApplication().getLoginManager().googleLogInAdoos(email, token, mActivity);
    }

    /**
     * The People API call blocks on the network, so it runs through AsyncTask.execute on a
     * background executor. The credential is built for the signed-in account's email with the
     * "com.google" account type.
     */
    private void retrievePersonsData(final GoogleSignInAccount account) {
        // Note: this code NEEDS to be executed in a new Thread:
        Runnable getUserDataRunnable = new Runnable() {
            @Override
            public void run() {

                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(
                                mActivity, Arrays.asList(SCOPE_BASE));

                credential.setSelectedAccount(new Account(account.getEmail(), "com.google"));

                PeopleService peopleService = new PeopleService.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setApplicationName("Miretra")
                        .build();

                try {
                    // "people/me" names the authenticated user, and only the genders and birthdays
                    // fields are requested.
                    Person person = peopleService.people().get("people/me")
                            .setPersonFields("genders,birthdays")
                            .execute();

                    updateProfile(person);
                } catch (UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                    // The flag is set before consent is launched so that onActivityResult sends
                    // the approved result back to retrievePersonsData rather than to the token
                    // task. Other IOExceptions are only printed.
                    isProfileAuthorizationPending = true;
                    mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        AsyncTask.execute(getUserDataRunnable);
    }

    /**
     * Takes the first gender value and the first birthday date, each null when missing or empty:
     * an empty genders list gives gender null. The values are only logged and nothing is stored.
     */
    private void updateProfile(Person profile) {
        List<Gender> genders = profile.getGenders();
        String gender = genders != null && genders.size() > 0 ? genders.get(0).getValue() : null;
        Log.d(TAG, "gender: " + gender);

        List<Birthday> bdays = profile.getBirthdays();
        String birthday = bdays != null && bdays.size() > 0 && bdays.get(0).getDate() != null
                ? bdays.get(0).getDate().toString() : null;
        Log.d(TAG, "birthday: " + birthday);
    }

    /**
     * Launches the consent intent under REQUEST_AUTHORIZATION. Unless a profile authorization is
     * pending, an approved result reruns the token task with mEmailAuthorization. A null activity
     * is ignored.
     */
    public void handleException(UserRecoverableAuthException e) {
        if (mActivity != null) {
            mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
        }
    }

}
