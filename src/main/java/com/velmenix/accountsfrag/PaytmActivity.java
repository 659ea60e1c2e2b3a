/*
 * Works in two stages. onCreate hands the order to Paytm's production payment service with this
 * activity as the callback. On success, onTransactionResponse starts LoadMoney, which posts the
 * same amount and orderId to the backend. Every outcome ends in finish, and a successful load also
 * sets Constants.doAccountCall.
 */
package com.velmenix.accountsfrag;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.velmenix.Constants;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Loads money into the wallet: pays the "amount" of the order "orderId" with Paytm and, once Paytm answers paid,
// has the backend load it
public class PaytmActivity extends AppCompatActivity implements PaytmPaymentTransactionCallback {
    SharedPreferences sp;
    /**
     * Kept as strings from the intent and passed unchanged to both Paytm and the backend, so both
     * see the same order.
     */
    String amount, orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("Green Pool", MODE_PRIVATE);
        amount = getIntent().getStringExtra("amount");
        orderId = getIntent().getStringExtra("orderId");
        HashMap<String, String> params = new HashMap<>();
        params.put("ORDER_ID", orderId);
        // Falls back to an empty customer id when no userId is stored.
        params.put("CUST_ID", sp.getString("userId", ""));
        params.put("TXN_AMOUNT", amount);
        PaytmPGService service = PaytmPGService.getProductionService();
        // initialize has to come before startPaymentTransaction, which reads the order set here.
        service.initialize(new PaytmOrder(params), null);
        service.startPaymentTransaction(this, true, true, this);
    }

    @Override
    public void onTransactionResponse(Bundle inResponse) {
        // Only a STATUS of exactly "TXN_SUCCESS" loads money. A missing STATUS counts as failure
        // and closes the activity.
        if ("TXN_SUCCESS".equals(inResponse.getString("STATUS"))) {
            // The backend call runs off the main thread.
            new LoadMoney().execute();
        } else {
            Toast.makeText(this, "Payment failed", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private class LoadMoney extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.carpool.example/api/v1/" + sp.getString("userId", null) + "/loadMoney");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject load = new JSONObject();
                load.put("amount", amount);
                load.put("orderId", orderId);
                // With amount "100" and orderId "O1" the body is a JSON object holding those two
                // string values.
                httpPost.setEntity(new StringEntity(load.toString()));
                JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(httpPost).getEntity()));
                // True only when status is "success" and code is 200.
                return json.getString("status").equals("success") && json.getInt("code") == 200;
            } catch (IOException | JSONException e) {
                // Failures are logged and fall through to false, which shows the retry toast.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // The flag is set only after the backend confirms the load.
            if (loaded)
                Constants.doAccountCall = true;
            Toast.makeText(PaytmActivity.this, loaded ? "Money loaded successfully" : "Error ! Try again", Toast.LENGTH_SHORT).show();
            // The activity finishes on both outcomes, so a retry has to start a new payment from
            // the caller.
            finish();
        }
    }
}
