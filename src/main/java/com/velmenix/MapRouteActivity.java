package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

// Shows a saved route without a map: its name, where it starts and ends and its points, as text.
// RouteEdit passes "name" and "lineString", the route's points as a JSON array of [longitude, latitude].
public class MapRouteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_route);
        TextView tName = (TextView) findViewById(R.id.tMapRouteName);
        TextView tSource = (TextView) findViewById(R.id.tMapRouteSource);
        TextView tDest = (TextView) findViewById(R.id.tMapRouteDest);
        TextView tPoints = (TextView) findViewById(R.id.tMapRoutePoints);

        String name = getIntent().getStringExtra("name");
        tName.setText(name == null ? "Route" : name);
        String lineString = getIntent().getStringExtra("lineString");
        try {
            // A missing lineString becomes "", which fails to parse, so the screen shows "No route
            // points". The same happens for malformed text or a point that is not at least two
            // numbers. A failure partway through the loop leaves From and To unchanged.
            JSONArray line = new JSONArray(lineString == null ? "" : lineString);
            StringBuilder points = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                if (i > 0)
                    points.append("\n");
                points.append(i + 1).append(". ").append(point(line.getJSONArray(i)));
            }
            // An empty array shows "0 points" and leaves From and To as the layout has them.
            if (line.length() > 0) {
                tSource.setText("From: " + point(line.getJSONArray(0)));
                tDest.setText("To: " + point(line.getJSONArray(line.length() - 1)));
            }
            tPoints.setText(line.length() + " points\n" + points);
        } catch (JSONException e) {
            tPoints.setText("No route points");
        }
    }

    // [longitude, latitude] -> "latitude, longitude"
    private String point(JSONArray lngLat) throws JSONException {
        // For example, [77.59, 12.97] gives "12.97, 77.59".
        return lngLat.getDouble(1) + ", " + lngLat.getDouble(0);
    }
}
