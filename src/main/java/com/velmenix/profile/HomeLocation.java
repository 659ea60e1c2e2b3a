/*
 * Sends one PUT to the user's locations endpoint with the given home location wrapped as {"myLoc":
 * ...}. On the main thread it then records in "Green Pool" whether that location has a city and
 * shows a Toast. The context comes from VelmeNix.getAppContext(), so no Activity is needed to run
 * it. The outcome passes from doInBackground to onPostExecute only through the status, code and
 * error fields, and their starting values ("", 0, "") mean failure.
 */
package com.velmenix.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velmenix.utilities.VelmeNix;

import java.io.IOException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Saves the user's home location (myLocName, latitude, longitude, areaName, city, state) to the backend as
// LocationInfo does (PUT .../locations with "myLoc"; the favourites are left as they are) and tells the user
// with a Toast. frmProfile: the change was made on the profile screen.
public class HomeLocation extends AsyncTask<Void, Void, Void> {
    String userId, status = "", error = "";
    JSONObject myLoc;
    boolean frmProfile;
    int code = 0;
    Context context;
    SharedPreferences sp;

    public HomeLocation(String userId, JSONObject myLoc, boolean frmProfile) {
        this.userId = userId;
        this.myLoc = myLoc;
        this.frmProfile = frmProfile;
        context = VelmeNix.getAppContext();
        sp = context.getSharedPreferences("Green Pool", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpParams httpParameters = new BasicHttpParams();
        // 8000 ms limits both connecting and each wait for response data; a timeout surfaces as an
        // IOException and is caught below, leaving the failure defaults.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
        HttpConnectionParams.setSoTimeout(httpParameters, 8000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/user/" + userId + "/locations");
        httpPut.setHeader("token", sp.getString("tokenId", null));
        httpPut.setHeader("mobile", "true");
        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Content-Type", "application/json");
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("myLoc", myLoc);
            httpPut.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
            String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
            JSONObject json = new JSONObject(resp);
            status = json.getString("status");
            // status is read before code, so a reply whose code is not numeric sets status to
            // "success" but leaves code at 0, and the save still counts as failed.
            code = Integer.parseInt(json.getString("code"));
            error = json.optString("error");
        } catch (IOException | JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Both checks must hold: a 200 code with any status other than "success" still shows the
        // error Toast.
        if (code == 200 && status.equals("success")) {
            // a home location counts when it has a city (as ProfileFrag reads it)
            sp.edit().putBoolean("homeLocation", !myLoc.optString("city").isEmpty()).commit();
            Toast.makeText(context, frmProfile ? "Home location updated" : "Home location saved", Toast.LENGTH_SHORT).show();
        } else {
            // The backend's error text is shown when present; an absent or empty "error" falls
            // back to the fixed message.
            Toast.makeText(context, error.isEmpty() ? "Home location not saved. Try again!" : error, Toast.LENGTH_LONG).show();
        }
    }
}
