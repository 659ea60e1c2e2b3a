/*
 * Builds its screen in code as a bare ListView. It fetches the transactions in an AsyncTask and
 * binds them when the task ends. rows is filled on the worker thread and read only in
 * onPostExecute on the main thread, so the two never touch it at once.
 */
package com.velmenix.accountsfrag;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The user's last ten wallet transactions, newest first, as the backend recorded them, in a plain list
public class LastTenTransaction extends AppCompatActivity {
    /**
     * Supplies userId for the request path and tokenId for the token header.
     */
    SharedPreferences sp;
    ListView list;
    /**
     * Each entry is one finished display line.
     */
    List<String> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("Green Pool", MODE_PRIVATE);
        list = new ListView(this);
        setContentView(list);
        // Runs once per onCreate, so a recreated activity fetches again.
        new GetTransactions().execute();
    }

    private class GetTransactions extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // 8000 ms to connect and 8000 ms to wait for data.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/" + sp.getString("userId", null) + "/lastTenTransactions");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(httpGet).getEntity()));
                // Rows are added only when status is "success" and code is 200; any other answer
                // leaves the list empty.
                if (json.getString("status").equals("success") && json.getInt("code") == 200) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject t = data.getJSONObject(i);
                        // An entry with date D, type credit and amount 50 becomes "D  credit
                        // ₹50", two spaces apart. Rows added before a JSON error stay in the list.
                        rows.add(t.getString("date") + "  " + t.getString("type") + "  \u20b9" + t.getString("amount"));
                    }
                }
            } catch (IOException | JSONException e) {
                // Network and parse failures are only logged, and the list shows whatever rows
                // were added, possibly none.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The adapter is set once, after the task ends, so every row appears at the same time.
            list.setAdapter(new ArrayAdapter<>(LastTenTransaction.this, android.R.layout.simple_list_item_1, rows));
        }
    }
}
