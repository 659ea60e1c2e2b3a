/*
 * Lets the user enter a place by hand and returns it through setResult. The coordinate fields
 * start from the caller's latitude and longitude extras, and Done checks the fields before any
 * result is set.
 */
package com.velmenix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

// Picks a place: its name, city, state and coordinates (starting from the ones it is given)
// and hands them back as latitude, longitude, areaName, city and state. No map is drawn here.
public class MapActivity extends AppCompatActivity {
    /**
     * Bound once in onCreate and read by the Done click handler each time it runs.
     */
    EditText eAreaName, eCity, eState, eLatitude, eLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        eAreaName = (EditText) findViewById(R.id.eAreaName);
        eCity = (EditText) findViewById(R.id.eCity);
        eState = (EditText) findViewById(R.id.eState);
        eLatitude = (EditText) findViewById(R.id.eLatitude);
        eLongitude = (EditText) findViewById(R.id.eLongitude);
        // A missing extra shows as "0.0", and a passed 12.97 shows as "12.97".
        eLatitude.setText(String.valueOf(getIntent().getDoubleExtra("latitude", 0)));
        eLongitude.setText(String.valueOf(getIntent().getDoubleExtra("longitude", 0)));
        findViewById(R.id.bDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String area = eAreaName.getText().toString().trim();
                // A blank area name stops here, so no result is set and the activity stays open.
                if (area.isEmpty()) {
                    eAreaName.setError("Enter the area name");
                    return;
                }
                Intent result = new Intent();
                double latitude, longitude;
                // field follows the parse. If latitude parses but longitude is "abc", field is
                // already eLongitude, so the error lands on the box that failed.
                EditText field = eLatitude;
                try {
                    latitude = Double.parseDouble(eLatitude.getText().toString());
                    field = eLongitude;
                    longitude = Double.parseDouble(eLongitude.getText().toString());
                } catch (NumberFormatException e) {
                    field.setError("Enter a number");
                    return;
                }
                result.putExtra("latitude", latitude);
                result.putExtra("longitude", longitude);
                result.putExtra("areaName", area);
                // City and state may be empty strings; only the area name and the two numbers are
                // checked.
                result.putExtra("city", eCity.getText().toString().trim());
                result.putExtra("state", eState.getText().toString().trim());
                // RESULT_OK is set only on this path, so leaving by back gives the caller the
                // default cancelled result.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
