/*
 * Shows a sign-in screen as a dialog fragment with Facebook, Google and email buttons, and tracks
 * funnel events for each choice and each result. The screen is built in three steps:
 * onCreateDialog sizes the window, onCreateView inflates and adjusts the layout, and onViewCreated
 * registers the Facebook callback and the click listeners. For Facebook, a click opens a progress
 * dialog and starts the SDK login. The result comes back through onActivityResult into
 * fbCallbackManager, then the success callback requests Graph "me" fields and hands the JSON to
 * the application's login manager. Google login goes through the host activity's helper. Email and
 * phone login launch AccountKitActivity, and onActivityResult passes the returned authorization
 * code to MiretraLoginManager. Dismissing or cancelling the dialog finishes the host activity.
 */
package com.miretra.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.MiretraAlertDialog;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.UnitConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every argument read dereferences getArguments() directly, so arguments must be set. The dialog
 * reads four keys: showAsDialog selects the compact layout, message replaces the intro text, and
 * fromPublisher and fromSendMessage select which funnel events are tracked.
 */
public class LoginDialog extends AbstractLoginDialog {
  /**
   * Created lazily by the first Facebook or Google click and reused by later clicks.
   * closeLoadingDialog cancels it and sets it back to null, so the next click creates a new one.
   */
  private LoadingProgressDialog mConnectionProgressDialog;
  private View rootView;
  /**
   * Shared by both the email and the phone Account Kit launches. onActivityResult matches on this
   * code before it reads the Account Kit result extra.
   */
  private static int ACCOUNT_KIT_REQUEST_CODE = 99;
  // Creating a callback for the click over facebook login button
  private CallbackManager fbCallbackManager;
  // List of required permissions from Facebook
  private final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email",
      "user_birthday", "user_friends");

  /**
   * Width always fills the screen. Height wraps the content when showAsDialog is true and fills
   * the screen otherwise. The attributes are copied from the current window so that only these two
   * sizes change.
   */
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // requestFeature must be called before any content is set on the window, so it runs here,
    // before onCreateView inflates the layout.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
    wmlp.copyFrom(dialog.getWindow().getAttributes());

    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    if (this.getArguments().getBoolean("showAsDialog")) {
      wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    } else {
      wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
    }
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(true);
    // The dialog is shown before its window attributes are applied
    dialog.show();
    dialog.getWindow().setAttributes(wmlp);
    return dialog;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
          @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Stored for onViewCreated and initializeTexts, which look up their views on it, so this must
    // run before either of them.
    rootView = inflater.inflate(R.layout.dialog_login, container);
    // The compact form hides the logo and swaps the three button labels for other strings. It also
    // sets left margins of 50dp for Facebook and 20dp for Google and email. The casts require each
    // label's parent to be a FrameLayout.
    if (this.getArguments().getBoolean("showAsDialog")) {
      rootView.findViewById(R.id.logo).setVisibility(View.GONE);
      TextView facebookText = (TextView) rootView.findViewById(R.id.facebook_btn_text);
      facebookText.setText(R.string.M0RQFJ);
      ((FrameLayout.LayoutParams) facebookText.getLayoutParams()).setMargins(UnitConverter.dpToPx(50), 0, 0, 0);
      TextView googleText = (TextView) rootView.findViewById(R.id.google_btn_text);
      googleText.setText(R.string.MLVVT3);
      ((FrameLayout.LayoutParams) googleText.getLayoutParams()).setMargins(UnitConverter.dpToPx(20), 0, 0, 0);
      TextView emailText = (TextView) rootView.findViewById(R.id.email_btn_text);
      emailText.setText(R.string.MLZAHU);
      ((FrameLayout.LayoutParams) emailText.getLayoutParams()).setMargins(UnitConverter.dpToPx(20), 0, 0, 0);
    }
    // This uses containsKey, so a "message" key holding null still hides textView1 and shows
    // textView2.
    if (this.getArguments().containsKey("message")) {
      rootView.findViewById(R.id.textView1).setVisibility(View.GONE);
      rootView.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
      ((TextView) rootView.findViewById(R.id.textView2)).setText(this.getArguments().getString("message"));
    }
    return rootView;
  }

  /**
   * initializeTexts runs first because it needs rootView. The Facebook callback is registered
   * before the buttons get their listeners, so a login result always has a handler.
   */
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initializeTexts();

    // Creating the FacebookCallback
    fbCallbackManager = CallbackManager.Factory.create();
    // Registered on the LoginManager singleton. Results reach it only because onActivityResult
    // forwards every result to fbCallbackManager.
    LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        // Each of the three callbacks tracks a "result" of success, cancel or error. The two flags
        // are checked independently, so if both are true, both funnel events fire.
        Map<String, String> params = new HashMap<>();
        params.put("result", "success");
        if (LoginDialog.this.getArguments().getBoolean("fromPublisher", false)) {
          TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
        }
        if (LoginDialog.this.getArguments().getBoolean("fromSendMessage", false)) {
          TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
        }

        Log.d(MiretraLoginActivity.class.getSimpleName(), "onSuccess");

        /* Si no permitió el permiso de obtener el correo electrónico, se
         * muestra un mensaje informándole que se requiere ese permiso.
         */
        if (loginResult.getRecentlyDeniedPermissions().contains("email")) {
          // On this path loadFacebookData and closeLoadingDialog are not called. The flow stops at
          // the alert.
          TrackersManager.INSTANCE.trackEvent("FBEmailDenied", null);
          // The alert is built only while the fragment has an activity that is not finishing.
          if (LoginDialog.this.getActivity() != null && !LoginDialog.this.getActivity().isFinishing()) {
            MiretraAlertDialog miretraAlertDialog = new MiretraAlertDialog();
            miretraAlertDialog.createDialog(LoginDialog.this.getActivity(),
                    LoginDialog.this.getLayoutInflater(),
                    LoginDialog.this);
          }
        } else {
          // Runs only when email was granted, and continues the login with the Graph request.
          loadFacebookData();
        }
      }

      @Override
      public void onCancel() {
        Map<String, String> params = new HashMap<>();
        params.put("result", "cancel");
        if (LoginDialog.this.getArguments().getBoolean("fromPublisher", false)) {
          TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
        }
        if (LoginDialog.this.getArguments().getBoolean("fromSendMessage", false)) {
          TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
        }

        Log.d(MiretraLoginActivity.class.getSimpleName(), "onCancel");
        // Logging out clears the Facebook session, so the next click starts a fresh login.
        LoginManager.getInstance()
                .logOut();

        // Closes the progress dialog opened by the Facebook button click.
        LoginDialog.this.closeLoadingDialog();
      }

      @Override
      public void onError(FacebookException e) {
        Map<String, String> params = new HashMap<>();
        params.put("result", "error");
        // "details" is added only when the exception carries a message. "result" is always
        // "error".
        if (e != null && e.getMessage() != null) {
          params.put("details", e.getMessage());
        }
        if (LoginDialog.this.getArguments().getBoolean("fromPublisher", false)) {
          TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
        }
        if (LoginDialog.this.getArguments().getBoolean("fromSendMessage", false)) {
          TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
        }

        Log.d(MiretraLoginActivity.class.getSimpleName(), "onError");
        LoginManager.getInstance()
                .logOut();
        Toast.makeText(LoginDialog.this.getActivity(),
                R.string.MH396U,
                Toast.LENGTH_LONG)
                .show();
        Log.e(LoginDialog.this.getClass()
                .getName(), "Facebook login error");
        e.printStackTrace();
        LoginDialog.this.closeLoadingDialog();
      }
    });
    rootView.findViewById(R.id.adoos_facebook_signin)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The three sign-in buttons track the same choice event with a different "option"
                // value.
                Map<String, String> params = new HashMap<>();
                params.put("option", "facebook");
                if (LoginDialog.this.getArguments().getBoolean("fromPublisher", false)) {
                  TrackersManager.INSTANCE.trackEvent("postFunnel6bRegisterChoice", params);
                }
                if (LoginDialog.this.getArguments().getBoolean("fromSendMessage", false)) {
                  TrackersManager.INSTANCE.trackEvent("messageFunnel2bRegisterChoice", params);
                }

                // An existing progress dialog is reused, and its title is set again on each click.
                if (mConnectionProgressDialog == null) {
                  mConnectionProgressDialog = LoadingProgressDialog.show(getActivity(), null, null, true, false);
                }
                TextView titleView = (TextView) mConnectionProgressDialog.findViewById(R.id.login_progress_title);
                titleView.setText(getString(R.string.MOBI6I));
                // Passing this fragment makes the SDK's login activity report back to this
                // fragment's onActivityResult, which forwards the result to fbCallbackManager.
                LoginManager.getInstance()
                        .logInWithReadPermissions(LoginDialog.this, READ_PERMISSIONS);
              }
            });
    rootView.findViewById(R.id.adoos_gmail_signin)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("option", "google");
                if (LoginDialog.this.getArguments().getBoolean("fromPublisher", false)) {
                  TrackersManager.INSTANCE.trackEvent("postFunnel6bRegisterChoice", params);
                }
                if (LoginDialog.this.getArguments().getBoolean("fromSendMessage", false)) {
                  TrackersManager.INSTANCE.trackEvent("messageFunnel2bRegisterChoice", params);
                }

                // Same progress handling as Facebook. The cast below requires the host activity to
                // be a MiretraLoginActivity, and the Google result also arrives through
                // onActivityResult.
                if (mConnectionProgressDialog == null) {
                  mConnectionProgressDialog = LoadingProgressDialog.show(getActivity(), null, null, true, false);
                }
                TextView titleView = (TextView) mConnectionProgressDialog.findViewById(R.id.login_progress_title);
                titleView.setText(getString(R.string.MOBI6I));
                ((MiretraLoginActivity) LoginDialog.this.getActivity()).getGoogleHelper()
                        .startLoginProcess();
              }
            });
    // Unlike Facebook and Google, the email route opens no progress dialog.
    rootView.findViewById(R.id.email_button_account_kit)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("option", "email");
                if (LoginDialog.this.getArguments().getBoolean("fromPublisher", false)) {
                  TrackersManager.INSTANCE.trackEvent("postFunnel6bRegisterChoice", params);
                }
                if (LoginDialog.this.getArguments().getBoolean("fromSendMessage", false)) {
                  TrackersManager.INSTANCE.trackEvent("messageFunnel2bRegisterChoice", params);
                }
                onLoginEmail();
              }
            });
    // dismiss() leads to onDismiss, which finishes the host activity.
    rootView.findViewById(R.id.close_btn)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dismiss();
              }
            });
  }

  /**
   * Safe to call when no dialog is open. If cancel throws IllegalArgumentException, the stack
   * trace is printed and the field keeps its reference.
   */
  @Override
  public void closeLoadingDialog() {
    if (mConnectionProgressDialog != null) {
      try {
        mConnectionProgressDialog.cancel();
        mConnectionProgressDialog = null;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Verifica si el permiso de recibir mensajes de texto no ha sido otorgado
   * para desplegar un diálogo en el cual se pida el permiso. Si el permiso ya
   * fue otorgado se inicia el inicio de sesión por código SMS.
   */
  public void onLoginPhone() {
    // Si el permiso no ha sido otorgado se solicita
    if (ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {

      // Pressing OK asks for the permission, and onRequestPermissionsResult then starts phone
      // login. Cancelling the alert starts phone login directly, so both ways end in
      // startAccountKitPhoneActivity.
      AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setCancelable(true)
              .setTitle("Marketapp")
              .setMessage(R.string.MWBJ5J)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  requestVerificationPermissions();
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  startAccountKitPhoneActivity();
                }
              }).create();
      alertDialog.show();
    }
    // En caso contrario, en el que sea ha otorgado ese permiso se continua el inicio de sesión
    else {
      startAccountKitPhoneActivity();
    }
  }

  /**
   * Solicita el permiso de recibir mensajes de texto para la recuperación del código de verificación
   * del número de teléfono.
   */
  private void requestVerificationPermissions() {
    // 23452 is the request code passed along with the permission request.
    requestPermissions(
            new String[]{
                    Manifest.permission.RECEIVE_SMS
            },
            23452);
  }

  /**
   * Inicia la actividad de inicio de sesión de Account Kit por teléfono.
   */
  private void startAccountKitPhoneActivity() {
    // Built the same way as onLoginEmail except for LoginType.PHONE. ResponseType.CODE makes the
    // result carry an authorization code, which onActivityResult forwards.
    final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
    final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
            new AccountKitConfiguration.AccountKitConfigurationBuilder(
                    LoginType.PHONE,
                    AccountKitActivity.ResponseType.CODE);
    intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
    // Started from the fragment, so the result comes back to this fragment's onActivityResult
    // under ACCOUNT_KIT_REQUEST_CODE.
    startActivityForResult(intent, ACCOUNT_KIT_REQUEST_CODE);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
          @NonNull int[] grantResults) {
    // Phone login starts whatever the request code or grant results, so a denied permission still
    // continues to Account Kit.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Tras la respuesta a la solicitud de permisos se continúa con el inicio de sesión por teléfono
    startAccountKitPhoneActivity();
  }

  /**
   * Inicia la actividad de inicio de sesión de Account Kit por correo.
   */
  private void onLoginEmail() {
    final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
    final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
            new AccountKitConfiguration.AccountKitConfigurationBuilder(
                    LoginType.EMAIL,
                    AccountKitActivity.ResponseType.CODE);
    intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
    startActivityForResult(intent, ACCOUNT_KIT_REQUEST_CODE);
  }

  /**
   * Reemplaza los marcadores del texto de acuerdo por enlaces a los términos y a la privacidad,
   * y hace que los enlaces respondan al pulsarlos.
   */
  private void initializeTexts() {
    // The string must hold the markers :1 to :4. :1 and :2 wrap the terms link and :3 and :4 wrap
    // the privacy link. For example, "Accept :1terms:2 and :3privacy:4" becomes two anchors. Any
    // other ":1" to ":4" in the text would be replaced too.
    String messageText = this.getString(R.string.MW3CEC).replace(":1", "<a href=\"" + "https://app.marketapp.example/terms" + "\">")
            .replace(":2", "</a>")
            .replace(":3", "<a href=\"" + "https://app.marketapp.example/privacy" + "\">")
            .replace(":4", "</a>");
    // Se asignan los textos correspondientes a sus etiquetas
    TextView agreementTextView = rootView.findViewById(R.id.agreement_text);
    // The two-argument fromHtml exists from API 24. Older devices use the one-argument form, which
    // parses in the same legacy mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      agreementTextView.setText(Html.fromHtml(messageText, Html.FROM_HTML_MODE_LEGACY));
    } else {
      // noinspection deprecation
      agreementTextView.setText(Html.fromHtml(messageText));
    }
    // Without LinkMovementMethod the anchors render but do not respond to taps.
    agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Se cargan los datos dados de permiso por Facebook del usuario.
   */
  private void loadFacebookData() {
    Log.i(MiretraLoginActivity.class.getSimpleName(), "Sesión de FB abierta");
    // This expects a current access token to exist, as it does right after a successful Facebook
    // login.
    Log.e(MiretraLoginActivity.class.getSimpleName(), "Permisos: " + AccessToken.getCurrentAccessToken()
            .getPermissions());
    // Se requiere que exista una conexión a internet antes de continuar
    if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
      // Shows the no-connection message and closes the progress dialog. Unlike the cancel and
      // error paths, there is no logOut here.
      Toast toast = Toast.makeText(this.getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
              Toast.LENGTH_SHORT);
      toast.show();
      TrackersManager.INSTANCE.trackEvent("noConnectionForFBDataLoading", null);
      closeLoadingDialog();
    }
    // Como si existe conexión, siguen cargando los datos del usuario
    else {
      // The request runs asynchronously, and the callback later either signs in or closes the
      // progress dialog.
      GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
              new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                  // A null object means the "me" data did not arrive. It is tracked as an error
                  // and the progress dialog is closed.
                  if (object != null) {
                    // The sign-in is handed off before the success event is tracked.
                    signInWithFacebook(object);
                    Map<String, String> params = new HashMap<>();
                    params.put("result", "success");
                    TrackersManager.INSTANCE.trackEvent("FBMeDataRequest", params);
                    Log.d(MiretraLoginActivity.class.getSimpleName(), "Datos guardados");
                  } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("result", "error: null user");
                    TrackersManager.INSTANCE.trackEvent("FBMeDataRequest", params);
                    closeLoadingDialog();
                    Log.d(MiretraLoginActivity.class.getSimpleName(), "Usuario nulo, no se guardaron datos");
                  }
                }
              });
      Bundle parameters = new Bundle();
      // A comma-separated list of the profile fields requested. The JSON passed to
      // signInWithFacebook holds those the granted permissions allow.
      parameters.putString("fields", "id, first_name, last_name, email, gender, birthday, location");
      request.setParameters(parameters);
      request.executeAsync();
    }
  }

  /**
   * Passes the profile JSON and the activity to the application's login manager. It then closes
   * the progress dialog as soon as that call returns.
   */
  private void signInWithFacebook(JSONObject object) {
    BaseApplication.getApplication()
            .getLoginManager()
            .facebookLogInAdoos(object, getActivity());
    closeLoadingDialog();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Cierra la actividad en la cual se muestra este diálogo.
   */
  @Override
  public void onDismiss(@NonNull final DialogInterface dialog) {
    // Any dismissal, including the close button, finishes the host activity.
    finishParentActivity();
  }

  /**
   * Cierra la actividad en la cual se muestra este diálogo.
   */
  @Override
  public void onCancel(@NonNull final DialogInterface dialog) {
    // Fires when the user touches outside the dialog, and also finishes the host activity.
    finishParentActivity();
  }

  /**
   * Se asegura de cerrar la actividad en la cual se está lanzando este dialogo.
   */
  private void finishParentActivity() {
    // getActivity() returns null once the fragment is detached. The resulting NullPointerException
    // is caught and printed.
    try {
      this.getActivity()
              .finish();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // If a user is already logged in when the fragment resumes, the host activity finishes, so the
    // login screen is not shown again.
    if (BaseApplication.getApplication()
            .getLoginManager()
            .isUserLogged()) {
      this.getActivity()
              .finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    /* Envía los resultados recibidos al callback manager de Facebook y al
     * ayudante de inicio de sesión de Google.
     */
    Log.d("ILoginDialog", "reqCode: " + requestCode + " resCode" + resultCode);
    // Every result goes to both the Facebook callback manager and the Google helper, whatever the
    // request code. The cast assumes the host activity is a MiretraLoginActivity.
    fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    ((MiretraLoginActivity) getActivity()).getGoogleHelper()
            .onActivityResult(requestCode, resultCode, data);

    /* Si el resultado viene de Account Kit, se registra el resultado y, en
     * caso de éxito, se envía el código de autorización obtenido.
     */
    if (requestCode == ACCOUNT_KIT_REQUEST_CODE && data != null) {
      // The result is read from the "account_kit_log_in_result" extra and is used without a null
      // check.
      final AccountKitLoginResult result = data.getParcelableExtra("account_kit_log_in_result");
      Map<String, String> params = new HashMap<>();

      // The three branches are checked in order: error, then cancelled, then success. For example,
      // backing out of Account Kit gives no error and wasCancelled true, so params becomes
      // {result: cancel}. An error also shows its type's message in a toast.
      if (result.getError() != null) {
        params.put("result", "error");
        if (result.getError().getUserFacingMessage() != null) {
          params.put("details", result.getError().getUserFacingMessage());
        }

        // Se muestra el error directamente al usuario
        String message = result.getError()
                .getErrorType()
                .getMessage();
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                .show();
      } else if (result.wasCancelled()) {
        params.put("result", "cancel");
      } else {
        params.put("result", "success");
        // Account Kit success goes through MiretraLoginManager.getInstance(), while Facebook goes
        // through BaseApplication's login manager.
        MiretraLoginManager.getInstance()
                .accountKitLoginAdoos(result.getAuthorizationCode(),
                        getActivity());
      }

      // Tracking runs after the branch, so error, cancel and success share the same funnel events.
      if (this.getArguments().getBoolean("fromPublisher", false)) {
        TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
      }
      if (this.getArguments().getBoolean("fromSendMessage", false)) {
        TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
      }
    }
  }

  /**
   * Supplies the transparent theme style to the base class through this override.
   */
  @Override
  public int getActivityTheme() {
    return R.style.Theme_Transparent;
  }
}
