/*
 * Lets the user change and verify the profile mobile number with a one-time password (OTP) sent by
 * SMS. Tapping the submit button runs GenerateOtp, which posts the number to the sendOtp endpoint.
 * Once the OTP field holds six characters, ChangeNumber posts the number and OTP to verifyOtp. On
 * success it stores mobileStatus and locks the field. If the SMS permissions are granted, or the
 * user confirms the denial dialog, initialize() registers a receiver that copies the digits of a
 * matching SMS into the OTP field, which starts verification on its own.
 */
package com.velmenix.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.ProfileActivity;
import com.velmenix.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileEdit extends CommonFragment {

    ImageView iverify,iEdit;
    EditText emobile;
    Button bsubmit;
    LinearLayout LL_layout;
    /**
     * Static, so every instance of this fragment shares one OTP field and the SMS receiver always
     * writes into the field bound most recently by init.
     */
    static EditText eotp;
    ProfileActivity pa;
    /**
     * Becomes true only after initialize() registers incomingSms, so onDestroy knows whether there
     * is a receiver to unregister.
     */
    Boolean reg = false;
    String number = "";
    String image = "wrong";
    /**
     * Static handle to the running verification task; afterTextChanged starts a new ChangeNumber
     * only when this is null or neither RUNNING nor PENDING, so one OTP is never verified twice at
     * once.
     */
    static AsyncTask<Void, Void, Void> verifyCall;
    /**
     * Background of the number field captured in init, used to undo the red error stroke once a
     * value passes validation.
     */
    Drawable oldBackground ;
    /**
     * status and error are written by ChangeNumber on a worker thread and read in its
     * onPostExecute; status2 belongs to GenerateOtp the same way.
     */
    String status = "", error,status2 = "";
    Integer code = 0;
    Boolean mobileStatus = false;
    Boolean acceptedPermissions = false;
    Integer code2 = 0;
    /**
     * Editor for the store that keeps the smsPermDenied flag, created in onCreate and reused by
     * onRequestPermissionsResult.
     */
    SharedPreferences.Editor  editor2;
    private BroadcastReceiver incomingSms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_mobile_edit, null);
        Bundle bundle = getArguments();
        // getArguments() must carry mobileNumberStatus and number; without arguments the bundle is
        // null and this line throws.
        mobileStatus = bundle.getBoolean("mobileNumberStatus");
        number = bundle.getString("number");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pa = new ProfileActivity();
        // Depends on init(View) having already bound emobile, iverify, eotp and bsubmit; this
        // method only fills them in.
        emobile.setText(number);
        // A number that is already verified gets the verified icon and no OTP input; otherwise the
        // OTP field and submit button are shown so verification can start.
        if (mobileStatus) {
            image = "tick";
            iverify.setImageResource(R.drawable.verified);
            eotp.setVisibility(View.GONE);
            bsubmit.setVisibility(View.GONE);
        } else {
            image = "wrong";
            iverify.setImageResource(R.drawable.notverified);
            eotp.setVisibility(View.VISIBLE);
            bsubmit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor2 = sp2.edit();
        if(getActivity()!=null){
            // Registers the SMS receiver only when RECEIVE_SMS is already granted; otherwise it
            // either explains the denial or asks for the permission.
            if ( ContextCompat.checkSelfPermission( getActivity(), android.Manifest.permission.RECEIVE_SMS ) != PackageManager.PERMISSION_GRANTED )
            {
                // A rationale is offered only after an earlier denial, so this branch records
                // smsPermDenied and shows the shared explanation dialog instead of asking again.
                if ( ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), android.Manifest.permission.RECEIVE_SMS ) )
                {
                    editor2.putBoolean("smsPermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("SMS Permission Denied",this,new String[]{android.Manifest.permission.RECEIVE_SMS,android.Manifest.permission.READ_SMS},1,"Without this permission the app is unable to verify mobile number automatically. You have to enter OTP manually. Are you sure you want to deny this permission?");
                }
                else
                {
                    // Asks only while smsPermDenied is unset, so once the user has denied it,
                    // later visits no longer show the system prompt from here.
                    if(!sp2.getBoolean("smsPermDenied",false)) requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS,android.Manifest.permission.READ_SMS}, 1);
                }
            }
            else{
                initialize();
            }

        }


    }

    /**
     * Builds and registers the SMS_RECEIVED receiver. It is called from onCreate when permission
     * is granted, from onRequestPermissionsResult after a grant, and from the "I'M SURE" button of
     * the denial dialog.
     */
    void initialize(){
        incomingSms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if(bundle == null) {
                    return;
                }
                try {
                /* retrieve the sms received */
                    Object[] pdusObj = (Object[]) bundle.get("pdus");

                    // A long SMS arrives as several PDUs; each one is decoded and checked on its
                    // own, so each matching part is passed to receivedSms separately.
                    for (int i = 0; i < pdusObj.length; i++) {
                        // convert the SMS protocol data units to a sms
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                        String senderNum = phoneNumber;
                        String message = currentMessage.getDisplayMessageBody();
                        try {
                            // Only messages whose sender address ends in the expected
                            // six-character tag are used; an address shorter than six characters
                            // makes substring throw, and the empty catch skips that message.
                            if (senderNum.substring(senderNum.length() - 6).equals("CRPOOL")) {
                                receivedSms(message); }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // Registered on the activity, not the fragment, so it must be unregistered from the same
        // activity in onDestroy.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(incomingSms, intentFilter);
        reg = true;
    }
    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which the reg flag prevents.
        if(reg)getActivity().unregisterReceiver(incomingSms);
        super.onDestroy();
    }

    @Override
    public void init(View view) {
        emobile = view.findViewById(R.id.emobile);
        eotp = view.findViewById(R.id.eOtp);
        bsubmit = view.findViewById(R.id.bChange);
        iverify = view.findViewById(R.id.iCheckMob);
        iEdit = view.findViewById(R.id.iEdit);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        LL_layout = view.findViewById(R.id.LL_layout);
        // The number starts read-only; only the edit icon in onClick makes it editable again.
        emobile.setClickable(false);
        emobile.setFocusable(false);
        emobile.setFocusableInTouchMode(false);
        emobile.setLongClickable(false);
        oldBackground = emobile.getBackground();

        eotp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Six characters is the trigger: typing or pasting the sixth character, or an SMS
                // setting the text, starts verification without a button press.
                if(eotp.getText().toString().length()==6){
                    eotp.setBackgroundDrawable(oldBackground);
                    // Guards against starting a second request when the text changes again while a
                    // verification is still in flight.
                    if(verifyCall == null || (verifyCall.getStatus() != AsyncTask.Status.RUNNING &&  verifyCall.getStatus() != AsyncTask.Status.PENDING)) {
                        if (cd.isConnectingToInternet()) {
                            verifyCall = new ChangeNumber();
                            verifyCall.execute();
                        } else {
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                    }
                }
            }
        });
        iverify.setOnClickListener(this);
        iEdit.setOnClickListener(this);
        bsubmit.setOnClickListener(this);

        setGothicFont(view, new int[]{R.id.emobile, R.id.eOtp, R.id.bChange, R.id.tRequest1});


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iEdit:
                // Unlocks the number for editing and marks it unverified, so the user must request
                // and enter a new OTP.
                emobile.setEnabled(true);
                emobile.setClickable(true);
                emobile.setFocusableInTouchMode(true);
                emobile.setCursorVisible(true);
                bsubmit.setVisibility(View.VISIBLE);
                iverify.setImageResource(R.drawable.notverified);
                break;

            case R.id.iCheckMob:
                // Compares the icon's current ConstantState with the verified and notverified
                // drawables to choose which message to show.
                if(iverify.getDrawable().getConstantState() == getDrawable(R.drawable.verified)) {
                    snackBarOnly("Mobile number is already verified");
                }
                else if(iverify.getDrawable().getConstantState() == getDrawable(R.drawable.notverified)) {
                    snackBarOnly("Please validate new mobile number to increase your trust meter");
                }
                break;

            case R.id.bChange:
                // Clears any old OTP first, so afterTextChanged cannot fire for a code that
                // belongs to the previous number.
                eotp.setText("");
                eotp.setVisibility(View.VISIBLE);
                // Accepts exactly ten characters; for example "98765 43210" is 11 characters with
                // its space, so it is rejected and the field gets a red stroke.
                if( emobile.getText().toString().length() == 10 ) {
                    emobile.setBackgroundDrawable(oldBackground);
                    if (cd.isConnectingToInternet()) {
                        new GenerateOtp().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                else {
                    emobile.setBackgroundResource(R.drawable.red_stroke);
                    snackBarOnly("Invalid mobile number");
                }

                break;
        }
    }
    public void receivedSms(String message) {
        try {
            // Keeps only the digits, so a message such as "Your OTP is 482913." becomes "482913".
            // Six characters then trigger verification through the OTP field's TextWatcher.
            String numberOnly= message.replaceAll("[^0-9]", "");
            eotp.setText(numberOnly);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Verifies the entered OTP: it shows a modal progress dialog, posts the number and OTP off the
     * UI thread, and updates the UI from the parsed code and status.
     */
    private class ChangeNumber extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Verifying OTP");
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and read timeouts are 8000 ms, so a stalled server ends in the
            // timeout catch after about eight seconds per phase.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The user id and token come from stored preferences and go into the path and the
            // token header.
            HttpPost httpPost = new HttpPost("https://in.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/verifyOtp");

            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                // Reads the view text from the background thread; the body is a JSON object with
                // mobileNumber and otp fields.
                jobj.put("mobileNumber", emobile.getText().toString());
                jobj.put("otp",eotp.getText().toString());
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject response = new JSONObject(resp);
                code = response.getInt("code");
                status = response.getString("status");

                // The server's error text is read only for a failure reply with code 400 or 404;
                // otherwise error keeps its previous value.
                if ((code == 400 || code == 404) && status.equals("failure")) {
                    error = response.getString("error");
                }

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // UI calls must run on the main thread, and the activity check avoids touching
                // views after the fragment has detached.
                if(getActivity()!=null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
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
            // A success reply clears the cached profile data, saves mobileStatus as true and locks
            // the number field, matching the verified state set up in onViewCreated.
            if (code == 200 && status.equals("success")) {
                ProfileFrag pf = new ProfileFrag();
                pf.clearProfileData();
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("mobileStatus", true);
                editor.commit();
                image = "tick";
                emobile.setEnabled(false);
                emobile.setClickable(false);
                emobile.setLongClickable(false);
                emobile.clearFocus();
                emobile.setCursorVisible(false);
                iverify.setImageResource(R.drawable.verified);
                eotp.setVisibility(View.GONE);
                bsubmit.setVisibility(View.GONE);
            }
            else if(code == 400 && status.equals("failure")){
                // Only a 400 failure is reported to the user; the OTP is cleared so the next six
                // characters entered start a fresh attempt.
                snackBarOnly(error);
                eotp.setText("");
                iverify.setImageResource(R.drawable.notverified);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, it stores its class name in nameProfilefrag on pa.
        pa.nameProfilefrag = this.getClass().getName();
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request code 1 is the one used both in onCreate and by the RE-TRY button of the denial
        // dialog.
        if ( requestCode == 1 )
        {
            if ( ContextCompat.checkSelfPermission( getActivity(), android.Manifest.permission.RECEIVE_SMS ) != PackageManager.PERMISSION_GRANTED )
            {
                // Still denied but with a rationale allowed: the flag is set again and this
                // fragment's own dialog is shown. A denial without a rationale leaves the receiver
                // unregistered and shows nothing.
                if ( ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), android.Manifest.permission.RECEIVE_SMS ) )
                {
                    editor2.putBoolean("smsPermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialogHere("SMS Permission Denied",this,new String[]{android.Manifest.permission.RECEIVE_SMS,android.Manifest.permission.READ_SMS},1,"Without this permission the app is unable to verify mobile number automatically. You have to enter OTP manually. Are you sure you want to deny this permission?");
                }
            } else{
                // Granted after the prompt, so the automatic OTP reader is set up now instead of
                // in onCreate.
                initialize();
            }
        }
    }
    /**
     * Local version of the denial dialog. "I'M SURE" closes it and calls initialize(), while
     * "RE-TRY" requests the permissions again with callbackCode, which leads back to
     * onRequestPermissionsResult.
     */
    public void showPermissionDetailsDialogHere(String title, Fragment frag, String[] permissions, Integer callbackCode, String info){
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_permission_denied, null));
        setGothicFont(saveDialog,new int[]{R.id.t_info,R.id.bUpdate,R.id.bCancel,R.id.t_info1});

        TextView info1=(TextView)saveDialog.findViewById(R.id.t_info);
        TextView tv_title=(TextView)saveDialog.findViewById(R.id.t_info1);
        tv_title.setText(title);
        info1.setText(info);

        Button ok=(Button)saveDialog.findViewById(R.id.bUpdate);
        // The layout's buttons are relabelled here, so the same dialog layout serves this
        // confirm-or-retry choice.
        ok.setText("I'M SURE");
        Button cancel=(Button)saveDialog.findViewById(R.id.bCancel);
        cancel.setText("RE-TRY");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                // Goes through the passed fragment so that its onRequestPermissionsResult receives
                // the result under callbackCode.
                frag.requestPermissions(permissions, callbackCode);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDialog.dismiss();
                initialize();
            }
        });
        saveDialog.show();
    }


    /**
     * Asks the server to send an OTP to the number in the field and tells the user whether the
     * request was accepted.
     */
    public class GenerateOtp extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("please wait...");
            pd.show();
            // Resets the shared result fields before each request, so a timeout or parse error
            // leaves code2 at 0 and reports "Can't send OTP".
            code2 = 0;
            status2 = "";

        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://in.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/sendOtp");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mobileNumber", emobile.getText().toString());
                StringEntity stringEntity = new StringEntity(jsonObject.toString());
                httpPost.setEntity(stringEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                code2 = json.getInt("code");
                status2 = json.getString("status");
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                if(getActivity()!=null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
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
            // Both conditions must hold: a reply with code 200 but another status, or any failed
            // request, shows the retry message.
            if (status2.equals("success") && code2 == 200) {
                snackBarOnly("You will receive OTP shortly. Please wait");
            } else {
                snackBarOnly("Can't send OTP. Try again!");
            }
        }
    }
}
