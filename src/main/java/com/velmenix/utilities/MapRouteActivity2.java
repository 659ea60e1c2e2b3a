/*
 * Shows a local HTML map page in a WebView, hands it source and destination coordinates from the
 * launching intent through a JavaScript bridge, and gets the drawn route back as coordinate
 * strings. If the intent carried a "name", both ends of the route are reverse-geocoded and the
 * route is built as JSON and posted to the server by a background task. Without a name, the raw
 * strings go straight back to the caller as the activity result. The fields routes, name and pd
 * are set on the UI thread before the task starts, and the task hands its outcome back through
 * status and code, which onPostExecute reads.
 */
package com.velmenix.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velmenix.R;
import com.velmenix.drivefrag.DriveNowFrag;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.profile.RouteEdit;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class MapRouteActivity2 extends Activity {
    EditText src, dst;
    Button show;
    String srcText, dstText;
    String srclng, dstlat, dstlng, pol;
    Double [][] srclat;

    JSONArray mjsonArray, points;
    JSONArray lineString;
    private WebView wv1;
    ConnectionDetector cd;
    String name;
    SharedPreferences sp;
    ProgressDialog pd;

    JSONObject dat;
    /**
     * status and code start empty and zero, so a request that fails before parsing a response
     * leaves them failing the success check in onPostExecute.
     */
    JSONArray routes = new JSONArray();
    String status = "";
    Integer code = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maproute);

        // This preferences file supplies userId and tokenId to the upload task and receives the
        // "route" flag after a successful upload.
        sp = getSharedPreferences("Green Pool", MODE_PRIVATE);
        cd = new ConnectionDetector(this);
        Bundle d = getIntent().getExtras();
        mjsonArray = new JSONArray();
        // Whether a name is present decides later whether the route is uploaded or returned to the
        // caller.
        if(d.containsKey("name")){
            name = d.getString("name");
        }else{
            name = null;
        }

        // Bundle.getDouble yields 0.0 for an absent key; values become strings because the bridge
        // getters return strings, e.g. 12.97 becomes "12.97".
        pol = String.valueOf(d.getDouble("homelat"));
        srclng = String.valueOf(d.getDouble("homelon"));
        dstlat = String.valueOf(d.getDouble("destlat"));
        dstlng = String.valueOf(d.getDouble("destlng"));

        wv1 = (WebView) findViewById(R.id.myWebview);
        wv1.setWebViewClient(new MyBrowser());
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        wv1.getSettings().setLoadsImagesAutomatically(true);
        wv1.getSettings().setJavaScriptEnabled(true);

        // The page reaches this object as the JavaScript global "Android", calling the getters and
        // then setRouteCoords.
        wv1.addJavascriptInterface(new JavaScriptInterface(getApplicationContext()), "Android");

        wv1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The page is loaded after the interface is added so its script can see the bridge.
        wv1.loadUrl("file:///android_asset/map2.html");
    }

    /**
     * Bridge methods are called on a WebView thread rather than the UI thread; the getters only
     * read fields fixed in onCreate.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getSourceLat(){
            return pol;
        }

        @JavascriptInterface
        public String getSourceLng(){
            return srclng;
        }

        @JavascriptInterface
        public String getDestinationLat(){
            return dstlat;
        }

        @JavascriptInterface
        public String getDestinationLng(){
            return dstlng;
        }
        @JavascriptInterface
        public void setRouteCoords(String[] coords) throws JSONException {
            // The array is wrapped here and handed to the UI thread because moveBackToActivity
            // shows a dialog and may finish the activity.
            final JSONArray mJSONArray = new JSONArray(Arrays.asList(coords));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        moveBackToActivity(mJSONArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Opens a non-cancelable dialog that each branch closes, either directly or later in the
     * upload task's onPostExecute.
     */
    public void moveBackToActivity(JSONArray jArray) throws JSONException{
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        String[] route = new String[jArray.length()];
        for (int j = 0; j < jArray.length(); j++) {
           route[j]= jArray.getString(j);
        }
        //A named route is uploaded to the server; otherwise the coordinates are returned to the caller
        if(name !=null){
            try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());

            ArrayList<String> point = new ArrayList<String>();
            for (String s : route) {
                // Each entry is read as a bracketed "lng,lat" pair, e.g. "[77.59,12.97]" becomes
                // "77.59,12.97", giving lng 77.59 and lat 12.97.
                point.add(s.replaceAll("\\[","").replaceAll("\\]",""));
            }
            double[] lng = new double[point.size()];
            double[] lat = new double[point.size()];

            for(int n=0;n<point.size(); n++){
                String[] coord = point.get(n).split(",");
                lng[n] = Double.parseDouble(coord[0]);
                lat[n] = Double.parseDouble(coord[1]);
            }
                // Only the first and last points are geocoded, with one result each; a null
                // sub-locality leaves that key out, since org.json put with null removes the
                // mapping.
                addresses = geocoder.getFromLocation(lat[0], lng[0], 1);
                List<Address> address2 = geocoder.getFromLocation(lat[point.size()-1], lng[point.size()-1], 1);
                String startLoc = (addresses != null && !addresses.isEmpty()) ? addresses.get(0).getSubLocality() : null;
                String destLoc = (address2 != null && !address2.isEmpty()) ? address2.get(0).getSubLocality() : null;

                dat = new JSONObject();
                lineString = new JSONArray();
                // Rebuilds the points as numeric [lng, lat] pairs, keeping longitude first as in
                // the input.
                for(int x=0;x<lat.length;x++){
                    points = new JSONArray();
                    points.put(lng[x]);
                    points.put(lat[x]);
                    lineString.put(points);
                }
                dat.put("name",name);
                dat.put("type","preference");
                dat.put("primary",true);
                dat.put("local",false);
                dat.put("sourceName",startLoc);
                dat.put("destinationName",destLoc);
                dat.put("userRoute",lineString);
                if(dat.length()!=0){
                    // routes is replaced with a one-element array, so the upload carries only this
                    // route; dat is reset for the next call.
                    routes = new JSONArray();
                    routes.put(dat);
                    dat = new JSONObject();
                    // Without connectivity the task is never started, so the dialog is dismissed
                    // here.
                    if (cd.isConnectingToInternet()) {
                        new route().execute();
                    } else {
                        pd.dismiss();
                        Toast.makeText(getBaseContext(),"Please check your internet connection",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    pd.dismiss();
                    Toast.makeText(getBaseContext(), "route not selected", Toast.LENGTH_SHORT).show();
                }

        } catch (JSONException e) {
                // A geocoder IOException or a JSON error closes the dialog with no message shown.
                pd.dismiss();
            e.printStackTrace();
        } catch (IOException e) {
                pd.dismiss();
            e.printStackTrace();
        }

        }else{
            // The unnamed path returns the strings unchanged, brackets included, under "lines".
            Intent i = new Intent();
            i.putExtra("lines", route);
            pd.dismiss();
            setResult(RESULT_OK, i);
            finish();
        }

    }
        /**
         * Keeps any link the map page follows inside this WebView instead of opening another app.
         */
        private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * Posts the prepared routes array; the result is passed to onPostExecute through the status
     * and code fields rather than the return value.
     */
    private class route extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {

            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read timeouts are both 8000 ms; exceeding either throws an exception
            // that the first catch turns into a toast.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // The path embeds the stored userId and the token header carries tokenId; the body is
            // {"routes": [ ... ]}.
            HttpPost httpPost = new HttpPost("https://api.carpool.example/api/v1/user/" + sp.getString("userId", null) + "/routes");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("routes", routes);

                StringEntity se;
                se = new StringEntity(jobj.toString(), "UTF-8");
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity httpEntity = response.getEntity();
                String resp = EntityUtils.toString(httpEntity);
                JSONObject json = new JSONObject(resp);

                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));


            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // The toast is posted to the UI thread because doInBackground runs off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "This takes longer than usual time. Connection Timeout !", Toast.LENGTH_SHORT).show();

                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The dialog is closed first so it disappears whether or not the upload succeeded.
            pd.dismiss();
            // Success needs both code 200 and status "success"; after any caught failure the
            // defaults 0 and "" lead to the resubmit toast.
            if(code == 200 && status.equals("success")){

                // Clears route and profile data held by the profile, route-edit and drive screens,
                // including the static RouteEdit.routes list.
                ProfileFrag pf = new ProfileFrag();
                pf.clearProfileData();

                RouteEdit re = new RouteEdit();
                RouteEdit.routes.clear();

                DriveNowFrag dnf = new DriveNowFrag();
                dnf.clearRoutes();

                SharedPreferences.Editor editor = sp.edit();
                // commit writes the "route" flag synchronously before the activity finishes.
                editor.putBoolean("route", true);
                editor.commit();

                // The caller receives the route name as its result.
                setResult(RESULT_OK, new Intent().putExtra("name", name));
                finish();
            }else{
                Toast.makeText(getBaseContext(),"Please resubmit your route.",Toast.LENGTH_SHORT).show();
            }

        }
    }
}
