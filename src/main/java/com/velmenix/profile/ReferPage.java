/*
 * Shows the user's referral code, taken from the fragment arguments, and lets the refer button
 * share it as plain text through an ACTION_SEND intent. The email field is hidden, but isValid can
 * check one typed address and put it into the email array. ReferFriends posts that array to the
 * user's referFriends endpoint using the stored user id and token. The code, status and data
 * fields are shared: the background step writes them and onPostExecute reads them on the UI thread
 * to decide whether to show the server message.
 */
package com.velmenix.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.ProfileActivity;
import com.velmenix.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferPage extends CommonFragment {

    TextView request1, request2, trefCode;
    EditText email1;
    Button referButton;
    ProgressDialog pg;
    Drawable oldbackground;
    /**
     * Written by the background task and read in onPostExecute. Starting at 0 and empty means the
     * success check fails until a successful response is parsed.
     */
    Integer code = 0;
    private String data = "";
    private String status = "";
    LinearLayout LL_layout;
    String mailId;
    /**
     * Built by isValid and sent as the emails value of the request body.
     */
    JSONArray email;
    ProfileActivity pa;
    /**
     * Defaults to empty and is replaced by the myCode argument when arguments exist. The share
     * text embeds it in quotes.
     */
    String myCode = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_refer, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            myCode = b.getString("myCode");
            // Relies on init having already bound trefCode, since setText is called on that field
            // here.
            if (myCode != null) {
                trefCode.setText(myCode);
            }
        }

        pa = new ProfileActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void init(View view) {

        request1 = (TextView) view.findViewById(R.id.tRequest1);
        request2 = (TextView) view.findViewById(R.id.tRequest2);
        trefCode = (TextView) view.findViewById(R.id.refCode);
        email1 = (EditText) view.findViewById(R.id.eEmail1);
        referButton = (Button) view.findViewById(R.id.referButton);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        referButton.setOnClickListener(this);

        // Kept so isValid can restore the normal look after a red error stroke.
        oldbackground = email1.getBackground();

        request1.setTypeface(containerFont);
        trefCode.setTypeface(containerFont);
        request2.setTypeface(containerFont);
        email1.setTypeface(containerFont);
        email1.setHintTextColor(Color.LTGRAY);
        // Hidden because the share flow only needs the referral code.
        email1.setVisibility(View.GONE);
        referButton.setTypeface(containerFont);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume records this fragment's class name in pa's nameProfilefrag field.
        pa.nameProfilefrag = ReferPage.this.getClass().getName();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.referButton :
                // Any app that handles plain-text ACTION_SEND can take the message. The message
                // carries myCode at the moment of the click.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, VelmeNix is very helpful. I am travelling 10 kms for just 30rs. If you have a car, get 15 rs per km. VelmeNix is setting a new carpool trend. Install VelmeNix using my referral code \"" + myCode + "\" and get offers.\nFor Android:\n https://play.google.com/store/apps/details?id=com.velmenix\n For iOS:\nhttps://itunes.apple.com/in/app/velmenix-on-demand-peer-to/id1077698647?mt=8" );
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
        }
    }

    private boolean isValid() {
        boolean result = false;
        String emailId1 = email1.getText().toString().trim();
        email = new JSONArray();

        if (!emailId1.isEmpty()) {
            if (isValidEmail(getActivity(), emailId1)) {
                email1.setBackgroundDrawable(oldbackground);
                email.put(emailId1);
                result = true;
            } else {
                email1.setBackgroundResource(R.drawable.red_stroke);
            }
        } else {
            snackBarOnly("Please enter email id");
        }

        return result;
    }

    // Sends the collected email addresses to the referral endpoint.
    private class ReferFriends extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pg = new ProgressDialog(getActivity());
            pg.setIndeterminate(false);
            pg.setMessage("Inviting your friends");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read limits are both 8000 ms. Exceeding either one ends up in the
            // timeout catch.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The path and the token header come from the stored userId and tokenId.
            HttpPost httpPost = new HttpPost("https://api.carshare.example/api/v1/user/" + sp.getString("userId", null) + "/referFriends");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {

                JSONObject jobj = new JSONObject();
                // The request body has the shape {"emails":[...]}, using the array filled by
                // isValid.
                jobj.put("emails", email);

                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);

                // If either key is missing, getInt or getString throws JSONException. The shared
                // fields then keep the values they already held.
                code = json.getInt("code");
                status = json.getString("status");
                if (code == 200 && status.equals("success")) {
                    // data is only replaced on a 200 code with a "success" status, and it is the
                    // text that onPostExecute shows.
                    data = json.getString("data");
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // View changes must run on the main thread. On a timeout the layout is hidden and
                // a snackbar is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (JSONException e) {
                // Other failures are only logged. Because code and status stay unchanged,
                // onPostExecute shows no message.
                e.printStackTrace();
            } catch (ClientProtocolException e) {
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
            // The dialog is closed before the success check. The server's data text appears only
            // when both code 200 and "success" were parsed.
            pg.dismiss();
            if (code == 200 && status.equals("success")) {
                snackBarOnly(data);
            }
        }
    }
}
