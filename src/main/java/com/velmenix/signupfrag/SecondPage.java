/*
 * Runs the social sign-up step: the user picks Facebook (through the Facebook SDK LoginManager) or
 * LinkedIn or Google+ (through the SocialAuth adapter), and the provider's name, id and email are
 * collected into this fragment's fields. Once an email is known, Checkmailid posts it with the
 * provider id to the email-exist check. Its onPostExecute calls replaceFragWithArguments, which
 * routes on the stored code and status. A known account either gets the blocked dialog, fetches
 * routes through Getroutes for car owners, or opens Dashboard. A 404 passes the collected data to
 * ThirdPage. The three provider icons are made unclickable when a login starts, and the callbacks
 * that end the login make them clickable again.
 */
package com.velmenix.signupfrag;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.Dashboard;
import com.velmenix.R;
import com.velmenix.SignUpActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the provider icons and as the Google API client's connection
 * callbacks. Login callbacks, the Graph request and the two AsyncTasks talk to each other only
 * through the mutable fields below, so the order in which those fields are written matters.
 */
public class SecondPage extends CommonFragment implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    public int flag = 0;
    /**
     * mail and the id fields start empty, so the isEmpty checks can tell whether a provider has
     * supplied a value. status starts as "fail" so that replaceFragWithArguments takes no success
     * branch before any server reply has arrived.
     */
    String firstName, lastName, facebookId, mail = "", token_id = "", user_id = "", linkedinId = "", facebookLink = "",status="fail";
    /**
     * Set by Checkmailid when the server reports a blocked user, and read in
     * replaceFragWithArguments to choose the block dialog over logging in.
     */
    private boolean blocked = false;
    ImageView mLinkedIn, mFacebook, mGooglePlus;
    SocialAuthAdapter adapter;
    TextView tLogin;
    /**
     * Receives the result of a Facebook login started in fbGetProfileInfo or from the email
     * dialog. Every branch makes the icons clickable again. Fetching the profile is left to the
     * ProfileTracker, so a successful login only has to check whether email was refused.
     */
    FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            if (loginResult.getAccessToken() != null) {
                // Kept in a field so that a later tap with a still-valid token can go straight to
                // the email dialog in fbGetProfileInfo without logging in again.
                deniedPermissions = loginResult.getRecentlyDeniedPermissions();
                if (deniedPermissions.contains("email")) {
                    mLinkedIn.setClickable(true);
                    mGooglePlus.setClickable(true);
                    mFacebook.setClickable(true);
                    showDialogForEmail(false);
                } else {
                    mLinkedIn.setClickable(true);
                    mGooglePlus.setClickable(true);
                    mFacebook.setClickable(true);
                }
            } else {
                mLinkedIn.setClickable(true);
                mGooglePlus.setClickable(true);
                mFacebook.setClickable(true);
            }
        }

        @Override
        public void onCancel() {
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);
            snackBarOnly("Login Cancelled");
        }

        @Override
        public void onError(FacebookException error) {
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);
            snackBarOnly("Login Error");
        }
    };
    /**
     * pd is shared by Getroutes and Checkmailid; each task creates it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    ProgressDialog pd, pd1;
    /**
     * Holds the numeric code parsed from the last server reply. It starts at 0, which matches
     * neither 200 nor 404, so replaceFragWithArguments does nothing but re-enable the icons until
     * a reply has been parsed.
     */
    Integer code = 0;
    /**
     * Request code passed to startResolutionForResult when a Google connection error has a
     * resolution.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * While true, a Google resolution activity is running, and onConnectionFailed does not
     * overwrite mConnectionResult.
     */
    private boolean mIntentInProgress;

    ConnectionResult mConnectionResult;
    ProgressDialog mProgressDialog;
    GoogleSignInOptions gso;
    LinearLayout LL_layout;
    GoogleApiClient mGoogleApiClient;
    private boolean mSignInClicked;
    Typeface font;
    Set<Scope> deniedScopes;
    Set<String> deniedPermissions;
    Uri profilePicUri;

    /**
     * Parsed with Html.fromHtml in showCoach, so the bold and underline tags render in the dialog
     * heading.
     */
    final String coachHead = "<b><u>Social Network Authentication</u></b>";
    final String coachInfo = "You will be able to login into VelmeNix using Fb/LinkedIn/Google+." + "<br> VelmeNix will never post, share friends/network contact details to anyone";

    /**
     * Requested on a fresh Facebook login; the email dialog later asks for "email" alone.
     */
    List<String> read_permissions = Arrays.asList("public_profile", "email", "user_friends");
    ProfileTracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment machinery.
        View view = inflater.inflate(R.layout.frag_signup2, null);
        // Loaded here so that showCoach, which runs from onViewCreated, can apply it to the text
        // views it creates.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/robotocondensedregular.ttf");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The body runs only when viewCoach is 0 and then raises it to 1, so the coach dialog
        // appears once and not again while that counter keeps its value.
        while(viewCoach == 0) {
            showCoach();
            viewCoach++;
        }
        // Registers the Facebook callback and creates a new ProfileTracker each time the view is
        // created; onDestroyView stops that tracker.
        fbIntegration();
    }

    /**
     * Shows a translucent, cancelable hint dialog explaining social login, built from the
     * coach_facebook layout with two text views added at run time.
     */
    private void showCoach() {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        // requestFeature must come before setContentView, or the window rejects the feature
        // request.
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);        //hide title of dialog
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_facebook, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        LinearLayout infoLayout = (LinearLayout) hintDialog.findViewById(R.id.LL_info);
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        ImageView infoImage = (ImageView) hintDialog.findViewById(R.id.i_info_image);

        int[] ids = new int[]{R.id.header, R.id.info, R.id.okButton};
        // Applies the shared font to the heading, info text and OK button by their ids.
        setGothicFont(hintDialog, ids);
        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hintDialog.dismiss();
            }
        });

        infoImage.setImageResource(R.drawable.facebook);

        final TextView tv1 = new TextView(getActivity());
        final TextView tv2 = new TextView(getActivity());
        tv1.setText("You will be able to login into VelmeNix using Fb/LinkedIn/Google+.");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(15);
        tv1.setGravity(Gravity.START);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTypeface(font);
        tv2.setText("VelmeNix will never post, share friends/network contact details to anyone");
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setTextSize(15);
        tv2.setGravity(Gravity.START);
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTypeface(font);
        infoLayout.addView(tv1);
        infoLayout.addView(tv2);

        heading.setText(Html.fromHtml(coachHead));
        hintDialog.show();
    }

    private void fbIntegration() {
        LoginManager.getInstance().registerCallback(SignUpActivity.callbackManager, loginCallback);

        // The Facebook SDK ProfileTracker starts tracking when it is constructed. After a fresh
        // login the current profile changes to non-null, and getInfoFromFb runs; this is the path
        // from a new Facebook login to the email check.
        tracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (currentProfile != null) {
                    getInfoFromFb();
                    mLinkedIn.setClickable(true);
                    mGooglePlus.setClickable(true);
                    mFacebook.setClickable(true);
                }
            }
        };
    }

    /**
     * googlePlus picks which provider the message names. The dialog cannot be dismissed by an
     * outside touch, so the user must press a button, and both buttons make the icons clickable
     * again.
     */
    private void showDialogForEmail(Boolean googlePlus) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        if (googlePlus) {
            tInfo.setText("Social network mailId is mandatory to use this application. If you don't want to provide google plus mailId, Please use other social network login below.");
        } else {
            tInfo.setText("Social network mailId is mandatory to use this application. If you don't want to provide Facebook mailId, Please use other social network login below.");
        }
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        update.setText("ADD MAIL ID");
        update.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        tInfo.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
                mLinkedIn.setClickable(true);
                mGooglePlus.setClickable(true);
                mFacebook.setClickable(true);
            }
        });

        // A final copy is needed so the anonymous click listener can capture the flag.
        final Boolean finalGooglePlus = googlePlus;
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
                if (!finalGooglePlus) {
                    mLinkedIn.setClickable(true);
                    mGooglePlus.setClickable(true);
                    mFacebook.setClickable(true);
                    // For Facebook, only the email permission is requested again; the result comes
                    // back through loginCallback, and a profile change through the tracker.
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
                } else {
                    mLinkedIn.setClickable(true);
                    mGooglePlus.setClickable(true);
                    mFacebook.setClickable(true);
                }
            }
        });
        info.show();
    }


    /**
     * Copies name, id and profile link from the current Facebook profile. If no email is known
     * yet, it fetches one with an asynchronous Graph "me" request limited to the email field;
     * otherwise it goes straight to Checkmailid. The icons are made clickable at the end, before
     * the Graph request completes.
     */
    private void getInfoFromFb() {
        if (Profile.getCurrentProfile() != null) {
            firstName = Profile.getCurrentProfile().getFirstName();
            lastName = Profile.getCurrentProfile().getLastName();
            facebookId = Profile.getCurrentProfile().getId();
            facebookLink = Profile.getCurrentProfile().getLinkUri().toString();
            if (mail.isEmpty()) {
                // The request needs an Activity for the progress dialog, so nothing is fetched
                // when the fragment is detached.
                if (getActivity() != null) {
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setCancelable(false);
                    pd.setMessage("Loading...");
                    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // Dismissed first so the dialog closes whichever way the
                                    // callback then ends.
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                    try {
                                        // A null JSON body means the Graph request failed, so no
                                        // email can be read.
                                        if (response.getJSONObject() == null) {
                                            snackBarOnly("Login Error");
                                            return;
                                        }
                                        JSONObject object1 = new JSONObject(response.getJSONObject().toString());
                                        // optString returns an empty string when the user did not
                                        // grant email. For example, a reply of {"id":"…"} leaves
                                        // mail empty and leads to the email dialog.
                                        mail = object1.optString("email");
                                        if (!mail.isEmpty()) {
                                            if (cd.isConnectingToInternet()) {
                                                new Checkmailid().execute();
                                            } else {
                                                snackBarWithButton("No Internet connection", "TRY AGAIN");
                                            }
                                        } else {
                                            // The dialog is only offered while Facebook is the
                                            // active provider, so a late Graph reply after
                                            // switching providers does not prompt.
                                            if (Constants.isFacebook)
                                                showDialogForEmail(false);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email");
                    request.setParameters(parameters);
                    request.executeAsync();
                    // Shown after the request is queued; the callback dismisses it only if it is
                    // still showing.
                    pd.show();
                }
            } else {
                if (cd.isConnectingToInternet()) {
                    new Checkmailid().execute();
                } else {
                    snackBarWithButton("No Internet connection", "TRY AGAIN");
                }
            }
        }
        mLinkedIn.setClickable(true);
        mGooglePlus.setClickable(true);
        mFacebook.setClickable(true);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter delivers LinkedIn and Google+ authorization results to ResponseListener,
        // which then fetches the profile.
        adapter = new SocialAuthAdapter(new ResponseListener());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads mConnectionResult, which only onConnectionFailed assigns. A resolvable error launches
     * the resolution activity with RC_SIGN_IN. If the intent cannot be sent, the flag is cleared
     * and the client reconnects so a fresh ConnectionResult can arrive.
     */
    private void resolveSignInError() {
        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(getActivity(), RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Builds the Google client only on the first call and reuses it afterwards, registering this
     * fragment for connection callbacks and failures.
     */
    private void googleLogin() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }


    @Override
    public void onDestroyView() {
        // Stops profile callbacks once the view is gone, since the tracker's callback touches the
        // icon views.
        if (tracker != null) {
            tracker.stopTracking();
        }
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Acts on the code and status stored by the last server reply. For example, code 200 with
     * status "success", blocked false and isCarOwner "true" while online runs Getroutes. Code 404
     * opens ThirdPage. Any other code only makes the icons clickable again.
     */
    public void replaceFragWithArguments() {
        mLinkedIn.setClickable(true);
        mGooglePlus.setClickable(true);
        mFacebook.setClickable(true);

        if(code == 200 && status.equals("success")) {
            if (blocked) {
                blockDialog("Your VelmeNix account with this mail id has been blocked. To know more details contact support@ridehub.example");
            } else {
                snackBarOnly("Email already registered");

                // Reads the value Checkmailid committed to preferences just before this call.
                if (sp.getString("isCarOwner", "false").equals("true")) {
                    if (cd.isConnectingToInternet()) {
                        new Getroutes().execute();
                    } else {
                        snackBarWithButton("No Internet connection", "TRY AGAIN");
                    }
                } else {
                    startActivity(new Intent(getActivity(), Dashboard.class));
                    getActivity().finish();
                }
            }
        }else if(code == 404){
            // ThirdPage receives the name, email and provider id under "validateId". The id comes
            // from facebookId for Facebook and from linkedinId otherwise, which the Google paths
            // also fill. Only Facebook sends a profile link; other providers send the literal
            // "null".
            Bundle name = new Bundle();
            name.putString("firstName", firstName);
            name.putString("lastName", lastName);
            if (Constants.isFacebook) {
                name.putString("validateId", facebookId);
                name.putString("Uri", facebookLink);
            } else {
                name.putString("validateId", linkedinId);
                name.putString("Uri", "null");
            }
            name.putString("mail", mail);

            ThirdPage tp = new ThirdPage();
            tp.setArguments(name);
            replaceFragment(tp, true);
        }
    }

    /**
     * Modal dialog that only closes through its OK button and leaves the user on this page.
     */
    private void blockDialog(String information) {
        final Dialog info = new Dialog(getContext());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);        //hide title of dialog
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        tInfo.setTypeface(containerFont);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        cancel.setText("OK");
        info.setCancelable(false);
        info.setCanceledOnTouchOutside(false);
        cancel.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                info.dismiss();
            }
        });
        info.show();
    }

    /**
     * Looks up the views, makes this fragment the icons' click listener and resets the global
     * provider flags.
     */
    @Override
    public void init(View view) {
        mLinkedIn = (ImageView) view.findViewById(R.id.linkedInInt);
        mFacebook = (ImageView) view.findViewById(R.id.facebookInt);
        mGooglePlus = (ImageView) view.findViewById(R.id.googleInt);
        tLogin = (TextView) view.findViewById(R.id.tLogin);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        mLinkedIn.setOnClickListener(this);
        mFacebook.setOnClickListener(this);
        mGooglePlus.setOnClickListener(this);
        mLinkedIn.setClickable(true);
        mFacebook.setClickable(true);
        mGooglePlus.setClickable(true);
        tLogin.setTypeface(containerFont);

        // Cleared so a flag left from an earlier screen cannot decide which id Checkmailid sends
        // or which bundle ThirdPage receives.
        Constants.isCarOwner = false;
        Constants.isFacebook = false;
    }

    /**
     * Each provider tap, when online, sets the global provider flags, clears any earlier email and
     * starts that provider's login. All three icons are then disabled until a callback re-enables
     * them, which prevents a second login from starting in parallel.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebookInt:
                if (cd.isConnectingToInternet()) {
                    Constants.isFacebook = true;
                    Constants.isGoogle = false;
                    provider = "facebook";
                    // Clearing mail makes getInfoFromFb fetch the email again rather than reuse
                    // one from another provider.
                    mail = "";
                    fbGetProfileInfo();
                    mLinkedIn.setClickable(false);
                    mGooglePlus.setClickable(false);
                    mFacebook.setClickable(false);
                } else {
                    String network = "No internet connection!";
                    snackBarWithButton(network, "TRY AGAIN");
                }
                break;

            case R.id.linkedInInt:
                if (cd.isConnectingToInternet()) {
                    Constants.isFacebook = false;
                    Constants.isGoogle = false;
                    provider = "linkedin";
                    mail = "";
                    // SocialAuth opens its authorization dialog; the outcome arrives in
                    // ResponseListener.
                    adapter.authorize(mLinkedIn.getContext(), SocialAuthAdapter.Provider.LINKEDIN);
                    mLinkedIn.setClickable(false);
                    mGooglePlus.setClickable(false);
                    mFacebook.setClickable(false);
                } else {
                    String network = "No internet connection!";
                    snackBarWithButton(network, "TRY AGAIN");
                }
                break;

            case R.id.googleInt:
                if (cd.isConnectingToInternet()) {
                    mail = "";
                    Constants.isFacebook = false;
                    Constants.isGoogle = true;
                    provider = "googleplus";
                    adapter.authorize(mGooglePlus.getContext(), SocialAuthAdapter.Provider.GOOGLEPLUS);
                    mLinkedIn.setClickable(false);
                    mGooglePlus.setClickable(false);
                    mFacebook.setClickable(false);
                } else {
                    String network = "No internet connection!";
                    snackBarWithButton(network, "TRY AGAIN");
                }
                break;
        }
    }

    /**
     * Creates the dialog once and reuses it on later calls.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // hide rather than dismiss keeps the dialog instance for the next showProgressDialog
            // call.
            mProgressDialog.hide();
        }
    }

    /**
     * On success, the display name goes to firstName and the account id to linkedinId, which
     * Checkmailid sends as validatedId for any non-Facebook provider. The granted scopes decide
     * between asking for email and checking it. On failure, it tries to resolve the connection
     * error and reports a login error.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            firstName = acct.getDisplayName();
            lastName = "";
            linkedinId = acct.getId();

            // Holds the scopes the account granted, despite the field's name.
            deniedScopes = acct.getGrantedScopes();
            if (!deniedScopes.contains("EMAIL")) {
                showDialogForEmail(true);
            } else {
                mail = acct.getEmail();
                new Checkmailid().execute();
            }
        } else {
            resolveSignInError();
            snackBarOnly("Login Error");
        }
    }

    /**
     * Without a usable token, it starts a Facebook login with read_permissions, and the rest
     * follows through loginCallback and the ProfileTracker. With a valid token, it skips the
     * login. It shows the email dialog if email was refused in the last login, and otherwise reads
     * the profile directly.
     */
    private void fbGetProfileInfo() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), read_permissions);
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.SUPPRESS_SSO);
        } else {
            if(deniedPermissions!=null) {
                if (deniedPermissions.contains("email")) {
                    showDialogForEmail(false);
                } else {
                    getInfoFromFb();
                }
            }else{
                getInfoFromFb();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Clears the sign-in request once connected, so a later failure is only stored and no
        // resolution is started.
        mSignInClicked = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once whenever the connection is suspended.
        mGoogleApiClient.connect();
    }

    /**
     * An error without a resolution shows Google Play services' own error dialog. A resolvable
     * error is stored unless a resolution is already running, and is resolved right away only if
     * the user asked to sign in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!connectionResult.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
            return;
        }
        if (!mIntentInProgress) {
            mConnectionResult = connectionResult;
            if (mSignInClicked) {
                resolveSignInError();
            }
        }
    }

    /**
     * Receives the SocialAuth profile for both LinkedIn and Google+. The provider's validated id
     * is stored in linkedinId for either provider. A null email becomes an empty string so that
     * the isEmpty check works. A missing email then leads to the email dialog for Google and to a
     * short message for LinkedIn.
     */
    private final class ProfileDataListener implements SocialAuthListener<org.brickred.socialauth.Profile> {
        @Override
        public void onExecute(String s, org.brickred.socialauth.Profile t) {
            org.brickred.socialauth.Profile profileMap = t;
            firstName = profileMap.getFirstName();
            lastName = profileMap.getLastName();
            linkedinId = profileMap.getValidatedId();
            mail = profileMap.getEmail() != null ? profileMap.getEmail() : "";

            if (!mail.isEmpty()) {
                if (cd.isConnectingToInternet()) {
                    new Checkmailid().execute();
                } else {
                    snackBarWithButton("No Internet connection", "TRY AGAIN");
                }
            } else {
                if (Constants.isGoogle) {
                    showDialogForEmail(true);
                } else {
                    shortToast("need mail id for linkedIn");
                }
            }
            // Made clickable regardless of outcome, since Checkmailid keeps its own non-cancelable
            // progress dialog up while it runs.
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);

        }

        @Override
        public void onError(SocialAuthError socialAuthError) {
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);
            snackBarOnly("Error while getting info");
        }
    }

    /**
     * A completed SocialAuth authorization triggers an asynchronous profile fetch handled by
     * ProfileDataListener. Error, cancel and back only make the icons clickable again.
     */
    private final class ResponseListener implements DialogListener {
        @Override
        public void onComplete(Bundle values) {

            adapter.getUserProfileAsync(new ProfileDataListener());

        }

        @Override
        public void onError(SocialAuthError socialAuthError) {
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);
        }

        @Override
        public void onCancel() {
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);

        }

        @Override
        public void onBack() {
            mLinkedIn.setClickable(true);
            mGooglePlus.setClickable(true);
            mFacebook.setClickable(true);

        }
    }

    //get the routes by using userId and token key
    private class Getroutes extends AsyncTask<Void, Void, Void> {
        /**
         * Shows a non-cancelable dialog for the duration of the route lookup, which is reached
         * only for a known car-owner account.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Recovering your account");
            pd.setCancelable(false);
            pd.show();


        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.ridehub.example/api/v1/user/" + sp.getString("userId", null) + "/routeList");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The code arrives as a string field and is parsed here, and it overwrites the
                // code that Checkmailid stored.
                code = Integer.parseInt(json.getString("code"));
                if(code ==200 && status.equals("success")){
                    JSONArray data = json.getJSONArray("data");
                    if(data.length()>0){
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("route", true);
                        editor.commit();
                    }else{
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("route", false);
                        editor.commit();
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs off the UI thread, so the snackbar and the layout change are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            startActivity(new Intent(getActivity(), Dashboard.class));
            getActivity().finish();

        }
    }


    /**
     * Checks whether the collected email already has an account. Its result reaches the rest of
     * the fragment only through the code, status, blocked and preference values it writes before
     * onPostExecute calls replaceFragWithArguments.
     */
    private class Checkmailid extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run replaces pd with a new dialog, which onPostExecute dismisses.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Checking mailId");
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.ridehub.example/api/v1/emailExistCheck");
            httpPost.setHeader("token", "YOUR_API_TOKEN");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("email", mail);
                if (Constants.isFacebook) {
                    jobj.put("validatedId", facebookId);
                } else {
                    jobj.put("validatedId", linkedinId);
                }
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                Boolean exit = false;
                // status and code are stored before any branch, so a 404 reply such as
                // {"status":"fail","code":"404"} still reaches replaceFragWithArguments as code
                // 404 and opens ThirdPage.
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                if(code==200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    // When userStatus is present, only the block flag is decided and no
                    // credentials are stored. A "Blocked" value matches in any letter case.
                    if (data.has("userStatus")) {
                        if (data.getString("userStatus").equalsIgnoreCase("Blocked")) {
                            blocked = true;
                        }
                    } else {
                        blocked = false;
                        user_id = data.getString("userId");
                        token_id = data.getString("token");
                        isCarOwner = data.getString("isCarOwner");
                        // getBoolean throws when isCorpUser is missing; the JSONException handler
                        // below then skips the preference write entirely.
                        Boolean isCorpUser=data.getBoolean("isCorpUser");
                        // Check the result
                        if (isEmpty(user_id) || isEmpty(token_id) || isEmpty(isCarOwner)) {

                        } else {
                            // Credentials are written only when the user id, token and car-owner
                            // value are all non-empty. loggedIn is set in the same commit, so
                            // these values are stored together or not at all.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("userId", user_id);
                            editor.putString("tokenId", token_id);
                            // Stored as a string because replaceFragWithArguments compares it with
                            // "true".
                            editor.putString("isCarOwner", isCarOwner);
                            editor.putBoolean("loggedIn", true);
                            editor.putBoolean("corpUser",isCorpUser);
                            editor.commit();
                        }
                    }
                }

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Posted to the UI thread because the snackbar cannot be shown from the background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // After any caught failure, code and status keep their earlier values. On a first
            // attempt these are 0 and "fail", so replaceFragWithArguments only makes the icons
            // clickable again.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            // Called only after the dialog is dismissed, so routing to Getroutes, Dashboard or
            // ThirdPage happens with the progress dialog already closed.
            replaceFragWithArguments();
        }
    }

}
