/*
 * Registers itself for location updates once when first started and keeps them until onDestroy;
 * START_STICKY asks the system to recreate the service if it is killed. Each accepted fix starts a
 * SendPosition request that PUTs a one-point trackRoute to the trip of the driverId held in "Green
 * Pool", with the stored token. onLocationChanged lets through at most one fix per UPDATE_INTERVAL
 * however many providers report, and each send's outcome is only logged.
 */
package com.velmenix.utilities;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Runs while the driver drives (DrivingFrag starts it, DrivingFrag/TollFrag stop it): it listens to the
// GPS and network providers and sends the driver's position, at most every UPDATE_INTERVAL, to the
// driver's trip as a point of its trackRoute ([longitude, latitude], as the trip's start and close do).
// Without the location permission it listens to nothing and says so in "permDeniedWhileRunning",
// so that DrivingFrag restarts it once the permission is given.
public class LocationService extends Service implements LocationListener {
    /**
     * 30 × 1000 = 30000 ms, used both as the providers' minimum update time and as the gap
     * onLocationChanged keeps between sends.
     */
    private static final long UPDATE_INTERVAL = 30 * 1000;
    /**
     * Minimum movement in metres passed with each provider request.
     */
    private static final float MIN_DISTANCE = 20;

    private SharedPreferences sp;
    private LocationManager locationManager;
    /**
     * Keeps a repeated startService call on a running service from registering the same listener
     * again; only onDestroy resets it.
     */
    private boolean listening = false;
    /**
     * Zero lets the first fix after creation go out at once.
     */
    private long lastSent = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = getSharedPreferences("Green Pool", Context.MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!listening)
            startListening();
        return START_STICKY;
    }

    private void startListening() {
        if (locationManager == null)
            return;
        // Only ACCESS_FINE_LOCATION is checked; without it, listening stays false, so a later
        // start command tries again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionDenied(true);
            return;
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, MIN_DISTANCE, this, Looper.getMainLooper());
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, MIN_DISTANCE, this, Looper.getMainLooper());
            // listening becomes true even when neither provider is on, so later start commands
            // register nothing new until the service is destroyed and created again.
            listening = true;
            permissionDenied(false);
        } catch (SecurityException e) {
            permissionDenied(true);
        }
    }

    private void permissionDenied(boolean denied) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("permDeniedWhileRunning", denied);
        // commit writes the value to storage before returning, on the calling thread.
        editor.commit();
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        // Both providers feed this method, so fixes are dropped by time: after a send at 0 s, a
        // fix at 12 s is ignored and one at 31 s is sent.
        if (now - lastSent < UPDATE_INTERVAL)
            return;
        lastSent = now;
        // THREAD_POOL_EXECUTOR lets sends run side by side instead of queuing behind other
        // AsyncTasks on the default serial executor; longitude goes first, matching the point
        // order.
        new SendPosition(location.getLongitude(), location.getLatitude()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SendPosition extends AsyncTask<Void, Void, Void> {
        double longitude, latitude;

        SendPosition(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String driverId = sp.getString("driverId", null);
            // Without a stored driverId the fix is dropped, and since lastSent has already moved,
            // the next send waits another full interval.
            if (driverId == null)
                return null;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPut httpPut = new HttpPut("https://in.carshare.example/api/v1/trip/driver/" + driverId);
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONArray point = new JSONArray();
                point.put(longitude);
                point.put(latitude);
                JSONArray trackRoute = new JSONArray();
                trackRoute.put(point);
                JSONObject jobj = new JSONObject();
                jobj.put("trackRoute", trackRoute);
                httpPut.setEntity(new StringEntity(jobj.toString()));
                HttpResponse httpResponse = httpClient.execute(httpPut);
                // The reply is only logged; a failed or rejected send is not retried, and the next
                // accepted fix carries the newer position.
                Log.d("LocationService", EntityUtils.toString(httpResponse.getEntity()));
            } catch (Exception e) {
                Log.d("LocationService", "position not sent: " + e);
            }
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // removeUpdates runs only after a registration succeeded, because listening is set after
        // the requests.
        if (locationManager != null && listening) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.d("LocationService", "no location permission: " + e);
            }
        }
        listening = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
