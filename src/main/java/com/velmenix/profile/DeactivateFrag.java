/*
 * Shows a screen that explains account deactivation and, after the user confirms in a custom
 * dialog, sends a deactivation request to the server. Clicking the deactivate button opens the
 * dialog. OKAY starts the background Deactivate task only when cd reports connectivity. The task
 * reads the user id and token from the shared preferences sp and records the numeric code from the
 * JSON reply. Back on the UI thread, it either flags a dashboard refresh and clears profile data
 * or shows a failure message.
 */
package com.velmenix.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.ProfileActivity;
import com.velmenix.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateFrag extends CommonFragment {

    TextView info, heading;
    Button deactivate;
    ProfileActivity pa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_deactivate, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // pa is a newly constructed ProfileActivity, not the hosting activity; onResume writes the
        // fragment's class name into it.
        pa = new ProfileActivity();
        // info must already be bound by init when this runs, because this line calls setText on it
        // directly.
        info.setText("By deactivating your RideMate account, all your trip schedules " +
                "and future trips will be deleted. Push notifications and sms alerts will be " +
                "disabled until you activate your account. For more information, use help icon in app or contact support@ridemate.example");
    }

    @Override
    public void init(View view) {
        // Binds the explanation text, heading and button, applies containerFont to all three, and
        // sends button clicks to this fragment's onClick.
        info = (TextView) view.findViewById(R.id.tTextAboutDeactivate);
        heading = (TextView) view.findViewById(R.id.tInfo);
        deactivate = (Button) view.findViewById(R.id.bDeactivate);

        info.setTypeface(containerFont);
        heading.setTypeface(containerFont);
        deactivate.setTypeface(containerFont);

        deactivate.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bDeactivate:

                // Only opens the confirmation; nothing is sent to the server until the user
                // presses OKAY in the dialog.
                confirmDialog();

                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so nameProfilefrag holds this fragment's class name whenever it
        // comes back to the foreground.
        pa.nameProfilefrag = getClass().getName();
    }

    /**
     * Reuses the dialog_save_route layout and relabels its bUpdate and bCancel buttons as OKAY and
     * CANCEL, with a yes/no question in t_info.
     */
    private void confirmDialog(){

        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, so only one of the two buttons can close it.
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_save_route, null));

        TextView info = (TextView) saveDialog.findViewById(R.id.t_info);
        info.setText("Are you sure to Deactivate your account ?");

        setGothicFont(saveDialog, new int[]{R.id.t_info, R.id.bUpdate, R.id.bCancel});

        Button yes = (Button) saveDialog.findViewById(R.id.bUpdate);
        yes.setText("OKAY");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(cd.isConnectingToInternet()){
                    new Deactivate().execute();
                }
                else
                {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                // The dialog is dismissed in both branches, so a user with no connection must
                // reopen it through the deactivate button to retry.
                saveDialog.dismiss();
            }
        });

        Button no = (Button) saveDialog.findViewById(R.id.bCancel);
        no.setText("CANCEL");
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
        saveDialog.show();

    }

    private class Deactivate extends AsyncTask< Void, Void, Void > {

        /**
         * code stays 0 unless a reply is fully parsed, so any exception during the request makes
         * onPostExecute take the failure branch.
         */
        int code = 0;
        String  status= "";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getContext());
            pd.setMessage("Deactivating your account...");
            pd.setIndeterminate(false);
            // The progress dialog cannot be cancelled, which blocks the screen until onPostExecute
            // dismisses it.
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpParams httpParameters = new BasicHttpParams();
            // Connection and read timeouts are both 8000 ms, so a stalled server ends the request
            // after about 8 seconds per phase.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The user id from sp is appended to the path, and the tokenId value goes in a "token"
            // header together with "mobile: true".
            HttpGet httpGet = new HttpGet( "https://api.ridemate.example/api/v1/deactivateUser/" + sp.getString("userId", null) );
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try
            {
                HttpResponse response = ((HttpClient) httpClient).execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);

                status = json.getString("status");
                // The server sends code as a JSON string, so it is parsed here; for example
                // {"status":"success","code":"200"} gives code 200.
                code = Integer.parseInt( json.getString("code") );

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException | SocketTimeoutException e) {

                // doInBackground runs off the UI thread, so the snackbar is posted through
                // runOnUiThread; code stays 0, so the failure message follows as well.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });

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

            if(pd.isShowing())
                pd.dismiss();

            // Only the parsed code decides success; status is read but not checked here.
            if(code == 200){

                //perform dashboard api call
                Constants.doDashboardCall = true;

                // clear data
                ProfileFrag pf = new ProfileFrag();
                // clearProfileData is called on a new ProfileFrag instance rather than on any
                // fragment currently on screen.
                pf.clearProfileData();

            }
            else
            {
                snackBarOnly("Failed to deactivate");
            }

        }
    }

}
