/*
 * onCreate copies the caller's saved place names into usedNames and fills the latitude and
 * longitude fields from the extras, showing 0.0 when they are absent; view mode hides the name,
 * area and save controls and locks the coordinates. Otherwise save() validates the form and starts
 * SaveLocation, which PUTs one favourite built from the form and a count of usedNames. On success
 * it updates preferences and the static place lists, returns the values with RESULT_OK and
 * finishes; a 409 or any other failure keeps the screen open with an error.
 */
package com.velmenix.utilities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velmenix.R;
import com.velmenix.profile.LocationEdit;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.ridefrag.RideFirstFrag;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Adds a new saved place without a map: its name, area and coordinates are typed in. A name already in "locs"
// (the caller's saved places) is refused. The place is saved here (PUT favouriteLocations), the place lists the
// screens keep are dropped so they load again, and the result holds locationName, latitude, longitude, areaName.
// With "view" it only shows the coordinates it is given.
public class MapToAddLocation extends AppCompatActivity {
    /**
     * A reserved name: isUsed refuses it in any letter case, and favouriteNumber does not count
     * it.
     */
    static final String ADD_NEW = "Add New Location";
    EditText eName, eArea, eLatitude, eLongitude;
    Button bSave;
    ArrayList<String> usedNames = new ArrayList<>();
    SharedPreferences sp;
    ConnectionDetector cd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_to_add_location);
        sp = getSharedPreferences("Green Pool", MODE_PRIVATE);
        cd = new ConnectionDetector(this);
        TextView heading = (TextView) findViewById(R.id.tAddLocHeading);
        eName = (EditText) findViewById(R.id.eAddLocName);
        eArea = (EditText) findViewById(R.id.eAddLocArea);
        eLatitude = (EditText) findViewById(R.id.eAddLocLatitude);
        eLongitude = (EditText) findViewById(R.id.eAddLocLongitude);
        bSave = (Button) findViewById(R.id.bAddLocSave);

        Bundle b = getIntent().getExtras();
        // With no extras an empty Bundle is used, so there is no name list, the coordinates read 0
        // and the screen opens in add mode.
        if (b == null)
            b = new Bundle();
        // a copy: the callers pass their own live lists
        ArrayList<String> locs = b.getStringArrayList("locs");
        if (locs != null)
            usedNames.addAll(locs);
        // getDouble's default of 0 appears as "0.0" in the field.
        eLatitude.setText(String.valueOf(b.getDouble("latitude", 0)));
        eLongitude.setText(String.valueOf(b.getDouble("longitude", 0)));

        // Returning before the click listener is set leaves view mode with no path to save().
        if (b.getBoolean("view", false)) {
            heading.setText("Saved location");
            eName.setVisibility(View.GONE);
            eArea.setVisibility(View.GONE);
            eLatitude.setEnabled(false);
            eLongitude.setEnabled(false);
            bSave.setVisibility(View.GONE);
            return;
        }
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Checks run in order: name present, name unused, area present, then both coordinates parse.
     * The first failure stops with its own message, so an empty area is reported only once a
     * duplicate name is corrected.
     */
    private void save() {
        String name = eName.getText().toString().trim();
        String area = eArea.getText().toString().trim();
        if (name.isEmpty()) {
            eName.setError("Enter the location name");
            return;
        }
        if (isUsed(name)) {
            eName.setError("Name already used");
            Toast.makeText(this, "Location name already exists. Please give a different name", Toast.LENGTH_LONG).show();
            return;
        }
        if (area.isEmpty()) {
            eArea.setError("Enter the area name");
            return;
        }
        double lat, lng;
        try {
            // parseDouble accepts forms such as "12.97" or "-77" and fails on empty text, which
            // brings up the Toast below.
            lat = Double.parseDouble(eLatitude.getText().toString().trim());
            lng = Double.parseDouble(eLongitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter a valid latitude and longitude", Toast.LENGTH_SHORT).show();
            return;
        }
        // The network is checked only when the save starts; losing it later shows up as a failed
        // reply.
        if (cd.isConnectingToInternet())
            new SaveLocation(name, area, lat, lng).execute();
        else
            Toast.makeText(this, "No internet connection!", Toast.LENGTH_SHORT).show();
    }

    private boolean isUsed(String name) {
        // Both comparisons ignore case and stored names are trimmed, so a stored "Home " blocks
        // "home"; null entries are skipped.
        if (name.equalsIgnoreCase(ADD_NEW))
            return true;
        for (String used : usedNames)
            if (used != null && used.trim().equalsIgnoreCase(name))
                return true;
        return false;
    }

    // the saved places other than "Add New Location" (the home among them) tell the favourite's number
    private int favouriteNumber() {
        // Counts non-null names not exactly equal to ADD_NEW, a case-sensitive check unlike
        // isUsed, with a floor of 1: Home, Work and Add New Location give 2, so the label is
        // "favouritePlace_2", and an empty list gives 1.
        int n = 0;
        for (String used : usedNames)
            if (used != null && !used.equals(ADD_NEW))
                n++;
        return Math.max(n, 1);
    }

    private class SaveLocation extends AsyncTask<Void, Void, Void> {
        String name, area, status = "", error = "";
        double lat, lng;
        int code = 0;
        ProgressDialog pd;

        SaveLocation(String name, String area, double lat, double lng) {
            this.name = name;
            this.area = area;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(MapToAddLocation.this);
            pd.setMessage("Saving location...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // userId and tokenId are read from preferences when the request runs; a missing userId
            // puts "null" in the path.
            HttpPut httpPut = new HttpPut("https://api.ridemate.example/api/v1/user/" + sp.getString("userId", null) + "/favouriteLocations");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-Type", "application/json");
            try {
                JSONObject fav = new JSONObject();
                fav.put("label", "favouritePlace_" + favouriteNumber());
                fav.put("myFavLocName", name);
                fav.put("latitude", lat);
                fav.put("longitude", lng);
                fav.put("areaName", area);
                JSONObject jobj = new JSONObject();
                // The body wraps a single favourite in the myFavLoc array: {"myFavLoc":[{label,
                // myFavLocName, latitude, longitude, areaName}]}.
                jobj.put("myFavLoc", new JSONArray().put(fav));
                httpPut.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // status is set before code is parsed, and a failure anywhere leaves code at 0,
                // which falls through to the generic message.
                code = Integer.parseInt(json.getString("code"));
                error = json.optString("error");
            } catch (IOException | JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (pd.isShowing())
                pd.dismiss();
            // Only code 200 together with status "success" counts as saved.
            if (code == 200 && status.equals("success")) {
                sp.edit().putBoolean("location", true).commit();
                // new lists, not cleared ones: fragments may still hold the old ones
                RideFirstFrag.locList = new ArrayList<>();
                RideFirstFrag.locNameList = new ArrayList<>();
                LocationEdit.locs = new ArrayList<>();
                LocationEdit.locNameList = new ArrayList<>();
                new ProfileFrag().clearProfileData();
                Toast.makeText(MapToAddLocation.this, "Location saved", Toast.LENGTH_SHORT).show();
                // The result extras carry the form values as they were saved, with the coordinates
                // as doubles, for the caller's onActivityResult.
                Intent data = new Intent();
                data.putExtra("locationName", name);
                data.putExtra("latitude", lat);
                data.putExtra("longitude", lng);
                data.putExtra("areaName", area);
                setResult(RESULT_OK, data);
                finish();
            } else if (code == 409) {
                // A 409 is treated as a duplicate name: the screen stays open so the name can be
                // changed, and usedNames is not updated, so the same name would reach the backend
                // again.
                eName.setError("Name already used");
                Toast.makeText(MapToAddLocation.this, "Location name already exists. Please give a different name", Toast.LENGTH_LONG).show();
            } else {
                // Any other result shows the backend's error text when present, or a fixed message
                // otherwise; the form keeps its values for a retry.
                Toast.makeText(MapToAddLocation.this, error.isEmpty() ? "Location not saved. Try again!" : error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
