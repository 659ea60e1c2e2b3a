/*
 * Runs the account screen: a first-run coach dialog, the wallet balance, four preset load amounts,
 * a custom load field and separate withdraw and fuel inputs. When Constants.doAccountCall is set,
 * onResume starts the GetBalance task, which fetches the balance and limits off the main thread.
 * onPostExecute then stores them under preference keys and pushes them into the views. init fills
 * the same views from those stored keys, so a recreated screen shows the last fetched values
 * before any new request finishes. Click handling checks each amount against the stored limits and
 * only then starts the payment, withdraw/fuel or history activity.
 */
package com.velmenix.accountsfrag;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccFragFirst extends CommonFragment {

    /**
     * Text for the coach dialog; showCoach copies each string into its matching view.
     */
    final String heading = "Maintain Accounts !";
    final String info = "Accounts helps you to pay for the Ride using Credit Card, Debit Card and Paytm a/c";
    final String benefits_h = "Benefits of Accounts";
    static final String benefits1 = "* Shows the Current Balance of your Wallet";
    final String benefits2 = "* Shows the Recent 10 Transactions";
    final String benefits3 = "* Helps You to make Money Transaction";
    final String benefits4 = "* Helps You to Load Money from Paytm wallet";
    final String benefits5 = "* You can make Fuel Transaction";
    final String benefits6 = "* Cashless Transactions";

    ProgressBar bProgress;
    Button bWithdraw, bAdd, bTrans;

    LinearLayout LL_layout;
    TextView e_curr_bal;

    /**
     * Static, so every instance of this fragment sees the same task: init reads its status to
     * decide whether the spinner shows, and onResume starts a new request only when no task is
     * pending or running.
     */
    static AsyncTask<Void, Void, Void> balanceCheck;

    TextView t1, t2, t3, t4, tAmtAvail, t_load_money, t_trans_money, t_last_10_trips, t_trans_fuel, tFuelAvail;
    TextInputEditText eAmount, eWithdraw, eFuel;
    TextInputLayout lAmount, lWithdraw, lFuel;
    /**
     * Amount string from the last load click, taken from a preset tag or the custom field and
     * handed to callPaytmActivity.
     */
    String loadAmount;
    /**
     * status and code are written by doInBackground from the parsed response and read by
     * onPostExecute to choose between the success branch and the 404 branch.
     */
    String status = "", curr_amount;
    /**
     * These start at the same values used as fallbacks when the keys are read. availableAmt starts
     * at 0, so the available amount reads as zero until a fetch succeeds.
     */
    Integer code = 0, availableAmt = 0, minLoad = 30, maxLoad = 10000, minBalance = 100, amount1 = 60, amount2 = 200, amount3 = 500, amount4 = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means no container layout params are applied to the root of
        // frag_accounts_first.
        View view = inflater.inflate(R.layout.frag_accounts_first, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set to true only by the OK button in the coach dialog. Closing the
        // cancelable dialog any other way leaves it false, so the coach appears again on the next
        // view creation.
        Boolean firstRun = sp.getBoolean("coachAccounts", false);
        if (!firstRun) {
            showCoach();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void showCoach() {
        // The translucent full-screen theme makes the coach overlay the screen. requestFeature has
        // to run before setContentView, because Android rejects window features once content has
        // been added.
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_dashboard, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        TextView heading_t = (TextView) hintDialog.findViewById(R.id.t_heading);
        ImageView infoImage = (ImageView) hintDialog.findViewById(R.id.i_main);
        TextView info_t = (TextView) hintDialog.findViewById(R.id.t_info);

        TextView h_benefit = (TextView) hintDialog.findViewById(R.id.t_benefit_heading);
        TextView benefit1_t = (TextView) hintDialog.findViewById(R.id.t_beneift1);
        TextView benefit2_t = (TextView) hintDialog.findViewById(R.id.t_beneift2);
        TextView benefit3_t = (TextView) hintDialog.findViewById(R.id.t_beneift3);
        TextView benefit4_t = (TextView) hintDialog.findViewById(R.id.t_beneift4);
        TextView benefit5_t = (TextView) hintDialog.findViewById(R.id.t_beneift5);
        TextView benefit6_t = (TextView) hintDialog.findViewById(R.id.t_beneift6);

        // Applies the font to every text view in the dialog and to the OK button, by id.
        setGothicFont(hintDialog, new int[]{
                R.id.t_heading, R.id.t_info,
                R.id.t_benefit_heading, R.id.t_beneift1, R.id.t_beneift2, R.id.t_beneift3, R.id.t_beneift4, R.id.t_beneift5,
                R.id.t_beneift6, R.id.b_ok
        });


        Button ok = (Button) hintDialog.findViewById(R.id.b_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the flag synchronously, so a view created right afterwards already
                // skips the coach.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("coachAccounts", true);
                editor.commit();
                hintDialog.dismiss();
            }
        });

        // The texts are filled in after the views and listener are set up, and show() comes last
        // so the dialog appears fully populated.
        heading_t.setText(heading);
        infoImage.setImageResource(R.drawable.accounts);
        info_t.setText(info);
        h_benefit.setText(benefits_h);
        benefit1_t.setText(benefits1);
        benefit2_t.setText(benefits2);
        benefit3_t.setText(benefits3);
        benefit4_t.setText(benefits4);
        benefit5_t.setText(benefits5);
        benefit6_t.setText(benefits6);
        hintDialog.show();
    }

    /**
     * Binds the views, sets the spinner state, fonts and click listeners, and fills the balance,
     * presets and available amounts from stored keys. Before any successful fetch these fall back
     * to a balance of 0, presets of 60, 200, 500 and 1000, and an available amount of 0.
     */
    @Override
    public void init(View view) {
        t_last_10_trips = (TextView) view.findViewById(R.id.t_last_10_trips);
        t_load_money = (TextView) view.findViewById(R.id.t_load_money);
        t1 = (TextView) view.findViewById(R.id.b1);
        t2 = (TextView) view.findViewById(R.id.b2);
        t3 = (TextView) view.findViewById(R.id.b3);
        t4 = (TextView) view.findViewById(R.id.b4);
        bProgress = (ProgressBar) view.findViewById(R.id.balanceProgressBar);
        eAmount = (TextInputEditText) view.findViewById(R.id.e_amount);
        eWithdraw = (TextInputEditText) view.findViewById(R.id.e_withdraw_amt);
        eFuel = (TextInputEditText) view.findViewById(R.id.e_con_amt);
        lWithdraw = (TextInputLayout) view.findViewById(R.id.withdrawTextLayout);
        lAmount = (TextInputLayout) view.findViewById(R.id.amountTextLayout);
        lFuel = (TextInputLayout) view.findViewById(R.id.amtTextLayout);
        bTrans = (Button) view.findViewById(R.id.b_transaction_history);
        bWithdraw = (Button) view.findViewById(R.id.b_withdraw);
        bAdd = (Button) view.findViewById(R.id.b_add);
        t_trans_money = (TextView) view.findViewById(R.id.t_trans_money);
        tAmtAvail = (TextView) view.findViewById(R.id.t_avail_amount);
        tFuelAvail = (TextView) view.findViewById(R.id.t_avail_fuel);
        t_trans_fuel = (TextView) view.findViewById(R.id.t_trans_fuel);

        e_curr_bal = (TextView) view.findViewById(R.id.e_curr_bal);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        // the spinner stays visible until a balance request has finished
        if (balanceCheck != null && balanceCheck.getStatus() != AsyncTask.Status.RUNNING && balanceCheck.getStatus() != AsyncTask.Status.PENDING)
            bProgress.setVisibility(View.INVISIBLE);
        else
            bProgress.setVisibility(View.VISIBLE);

        setGothicFont(view, new int[]{
                R.id.t_last_10_trips, R.id.amountTextLayout, R.id.withdrawTextLayout, R.id.t_avail_amount, R.id.e_amount, R.id.e_withdraw_amt, R.id.b_withdraw,
                R.id.t_trans_fuel, R.id.t_avail_fuel, R.id.amtTextLayout, R.id.e_con_amt, R.id.b_fuel,
                R.id.textView6, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b_add,
                R.id.amountTextLayout, R.id.t_load_money, R.id.b_transaction_history, R.id.t_trans_money, R.id.t_trans_fuel, R.id.e_curr_bal
        });

        // The four preset views, the add, withdraw and history buttons and b_fuel all go to this
        // fragment's onClick, which tells them apart by view id.
        t1.setOnClickListener(this);
        t2.setOnClickListener(this);
        bWithdraw.setOnClickListener(this);
        t3.setOnClickListener(this);
        t4.setOnClickListener(this);
        bAdd.setOnClickListener(this);
        bTrans.setOnClickListener(this);
        view.findViewById(R.id.b_fuel).setOnClickListener(this);

        // greenMoney holds the last balance saved by GetBalance; it shows 0 before any fetch.
        e_curr_bal.setText("\u20b9 " + sp.getInt("greenMoney", 0));
        // The tag holds the bare integer that onClick later turns into the amount string, while
        // the text adds the rupee sign for display. For example, a stored 200 gives tag 200 and
        // text "₹200".
        t1.setTag(sp.getInt("paytm1", 60));
        t2.setTag(sp.getInt("paytm2", 200));
        t3.setTag(sp.getInt("paytm3", 500));
        t4.setTag(sp.getInt("paytm4", 1000));

        t1.setText("\u20b9" + String.valueOf(sp.getInt("paytm1", 60)));
        t2.setText("\u20b9" + String.valueOf(sp.getInt("paytm2", 200)));
        t3.setText("\u20b9" + String.valueOf(sp.getInt("paytm3", 500)));
        t4.setText("\u20b9" + String.valueOf(sp.getInt("paytm4", 1000)));

        // Withdraw and fuel both show the same maxBalance value, which GetBalance computes as the
        // balance above the minimum balance.
        tAmtAvail.setText("Available amt \u20b9" + sp.getInt("maxBalance", availableAmt));
        tFuelAvail.setText("Available amt \u20b9" + sp.getInt("maxBalance", availableAmt));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the custom load field and its error each time the screen comes back, for example
        // after returning from a started activity.
        setTextInputLayoutError(lAmount, null, false);
        eAmount.setText("");

        // A fetch runs only while the flag is set. The success branch of onPostExecute clears it,
        // so later resumes rely on stored values until the flag is set true again.
        if (Constants.doAccountCall) {
            // Skips starting a task when one is already pending or running, so rapid resumes do
            // not launch parallel balance requests.
            if (balanceCheck == null || (balanceCheck.getStatus() != AsyncTask.Status.RUNNING && balanceCheck.getStatus() != AsyncTask.Status.PENDING)) {
                if (cd.isConnectingToInternet()) {
                    balanceCheck = new GetBalance();
                    balanceCheck.execute();
                } else {
                    // Nothing is fetched on this path and the spinner state is left as init set
                    // it.
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        }

        // The root view has to be focusable and focused, or the key listener below would never
        // receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back finishes the whole host activity instead of leaving only this fragment;
                // returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b1:
                // The tag is an Integer, so toString yields plain digits, for example "500", which
                // pass the numeric check in callPaytmActivity.
                loadAmount = t1.getTag().toString();
                callPaytmActivity(loadAmount);
                break;
            case R.id.b2:
                loadAmount = t2.getTag().toString();
                callPaytmActivity(loadAmount);
                break;
            case R.id.b3:
                loadAmount = t3.getTag().toString();
                callPaytmActivity(loadAmount);
                break;
            case R.id.b4:
                loadAmount = t4.getTag().toString();
                callPaytmActivity(loadAmount);
                break;
            case R.id.b_add:
                loadAmount = eAmount.getText().toString();
                callPaytmActivity(loadAmount);
                break;
            case R.id.b_transaction_history:
                startActivity(new Intent(getActivity(), LastTenTransaction.class));
                break;
            case R.id.b_withdraw:
                // Withdraw and fuel text is trimmed before checking, while the custom load text is
                // passed untrimmed.
                callWithdrawAndFuelActivity(eWithdraw.getText().toString().trim(), true, lWithdraw);
                break;
            case R.id.b_fuel:
                callWithdrawAndFuelActivity(eFuel.getText().toString().trim(), false, lFuel);
                break;
        }
    }

    /**
     * Checks in order: an empty amount, then an amount of zero, then a stored available amount of
     * zero, then an amount above the available amount. Each failure puts its own message on the
     * given input layout. With 150 available, "200" fails the last check and "150" passes, because
     * the comparison is <=.
     */
    private void callWithdrawAndFuelActivity(String amt, boolean fromWithdraw, TextInputLayout inputLayout) {
        if (amt.isEmpty()) {
            setTextInputLayoutError(inputLayout, "Enter valid amount", true);
        } else {
            // parseInt runs on the trimmed text, so an input such as " 50 " is read as 50.
            if (Integer.parseInt(amt) != 0) {
                if (sp.getInt("maxBalance", availableAmt) != 0) {
                    if (Integer.parseInt(amt) <= sp.getInt("maxBalance", availableAmt)) {

                        setTextInputLayoutError(inputLayout, null, false);
                        Bundle b = new Bundle();
                        b.putString("amt", amt);
                        // fromWithdraw is true for the withdraw button and false for the fuel
                        // button; the amount goes along as the entered string.
                        b.putBoolean("fromWithdraw", fromWithdraw);
                        Intent i = new Intent(getActivity(), WithdrawAndFuel.class);
                        i.putExtras(b);
                        startActivity(i);
                    } else {
                        setTextInputLayoutError(inputLayout, "please enter available amt or lesser ", true);
                    }
                } else {
                    setTextInputLayoutError(inputLayout, "available amt is \u20b90", true);
                }
            } else {
                setTextInputLayoutError(inputLayout, "please enter valid amount", true);
            }
        }
    }

    /**
     * Accepts amounts with minLoad <= amount < maxLoad, using the stored limits. With the defaults
     * of 30 and 10000, 30 and 9999 pass, 29 gives the min-limit error and 10000 gives the
     * max-limit error. Errors always appear on the custom-amount layout, even when a preset was
     * tapped.
     */
    private void callPaytmActivity(String amount) {
        if (!amount.isEmpty()) {
            if (isNumeric(amount)) {
                final int amountValue = Integer.parseInt(amount);
                if (amountValue >= sp.getInt("minLoad", 30)) {
                    if (amountValue < sp.getInt("maxLoad", 10000)) {
                        setTextInputLayoutError(lAmount, null, false);
                        // The order id joins the stored userId, a dash and the current epoch
                        // milliseconds. A user id of 42 gives "42-<millis>", unique per user as
                        // long as two orders are not created in the same millisecond.
                        String orderId = sp.getString("userId", "") + "-" + String.valueOf(Calendar.getInstance().getTimeInMillis());
                        Bundle b = new Bundle();
                        // The amount is passed on as the original string, not the parsed int.
                        b.putString("amount", amount);
                        b.putString("orderId", orderId);

                        Intent i = new Intent(getActivity(), PaytmActivity.class);
                        i.putExtras(b);
                        startActivity(i);

                    } else {
                        setTextInputLayoutError(lAmount, "Max limit \u20b9 " + sp.getInt("maxLoad", 10000), true);
                    }
                } else {
                    setTextInputLayoutError(lAmount, "Min limit \u20b9 " + sp.getInt("minLoad", 30), true);
                }
            } else {
                setTextInputLayoutError(lAmount, "Please enter valid amount", true);
            }
        } else {
            setTextInputLayoutError(lAmount, "Please enter valid amount", true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Fetches the balance and limits off the main thread: onPreExecute shows the spinner,
     * doInBackground fills the fragment's fields from the response, and onPostExecute persists
     * those fields and refreshes the views.
     */
    private class GetBalance extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connection and the socket read time out after 8000 ms, which leads to the
            // timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The stored user id is placed in the request path and the stored token is sent as a
            // header.
            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/" + sp.getString("userId", null) + "/greenMoneyBalance");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");

            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                String apiResponse = EntityUtils.toString(entity);
                Log.d("Resp of Acc1", apiResponse);

                JSONObject json = new JSONObject(apiResponse);
                // code arrives as a string and is parsed. Success needs both code 200 and status
                // "success"; otherwise the balance fields stay unchanged.
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    JSONObject obj = json.getJSONObject("data");

                    // If "balance" is absent, bal stays 0, and optInt also returns 0 when the
                    // inner key is missing.
                    int bal = 0;
                    JSONObject balance = obj.optJSONObject("balance");
                    if (balance != null) {
                        bal = balance.optInt("balance");
                    }
                    curr_amount = String.valueOf(bal);

                    JSONObject balanceMaintenance = obj.optJSONObject("balanceMaintenance");
                    if (balanceMaintenance != null) {
                        // Missing limit keys read as 0. The available amount is whatever exceeds
                        // the minimum balance: a balance of 350 with a minBalance of 100 gives
                        // 250, and a balance of 80 gives 0.
                        minBalance = balanceMaintenance.optInt("minBalance");
                        maxLoad = balanceMaintenance.optInt("maxLoad");
                        minLoad = balanceMaintenance.optInt("minLoad");
                        if (bal > minBalance)
                            availableAmt = bal - minBalance;
                        else
                            availableAmt = 0;

                        // Presets are replaced only when paytmLoad is present, and any missing
                        // amountN inside it becomes 0.
                        JSONObject paytmLoad = balanceMaintenance.optJSONObject("paytmLoad");
                        if (paytmLoad != null) {
                            amount1 = paytmLoad.optInt("amount1");
                            amount2 = paytmLoad.optInt("amount2");
                            amount3 = paytmLoad.optInt("amount3");
                            amount4 = paytmLoad.optInt("amount4");
                        }
                    }
                }

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Timeouts are reported only while the fragment is still attached, and the message
                // is posted to the UI thread because this code runs in the background.
                if (getActivity() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                        }
                    });
                }
            } catch (IOException e) {
                // Other network and parse failures are only logged; onPostExecute then decides
                // from whatever code and status hold.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The spinner is hidden whatever the outcome.
            bProgress.setVisibility(View.INVISIBLE);

            // Values are committed before the views read them back, and views are refreshed only
            // when visible. A hidden fragment picks up the stored values in init instead. Clearing
            // doAccountCall here stops further fetches on resume.
            if (code == 200 && status.equals("success")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("greenMoney", Integer.parseInt(curr_amount));
                editor.putInt("minLoad", minLoad);
                editor.putInt("maxLoad", maxLoad);
                editor.putInt("maxBalance", availableAmt);
                editor.putInt("paytm1", amount1);
                editor.putInt("paytm2", amount2);
                editor.putInt("paytm3", amount3);
                editor.putInt("paytm4", amount4);
                editor.commit();
                if (isVisible()) {
                    e_curr_bal.setText("\u20b9 " + Integer.parseInt(curr_amount));
                    t1.setTag(sp.getInt("paytm1", 60));
                    t2.setTag(sp.getInt("paytm2", 200));
                    t3.setTag(sp.getInt("paytm3", 500));
                    t4.setTag(sp.getInt("paytm4", 1000));
                    t1.setText(String.valueOf("\u20b9" + sp.getInt("paytm1", 60)));
                    t2.setText(String.valueOf("\u20b9" + sp.getInt("paytm2", 200)));
                    t3.setText(String.valueOf("\u20b9" + sp.getInt("paytm3", 500)));
                    t4.setText(String.valueOf("\u20b9" + sp.getInt("paytm4", 1000)));
                    tAmtAvail.setText("Available amt \u20b9" + String.valueOf(sp.getInt("maxBalance", availableAmt)));
                    tFuelAvail.setText("Available amt \u20b9" + String.valueOf(sp.getInt("maxBalance", availableAmt)));
                }
                Constants.doAccountCall = false;
            } else if (code == 404) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("greenMoney", 0);
                editor.apply();
                // The visible views are refilled from the stored presets and available amount.
                if (isVisible()) {
                    t1.setTag(sp.getInt("paytm1", 60));
                    t2.setTag(sp.getInt("paytm2", 200));
                    t3.setTag(sp.getInt("paytm3", 500));
                    t4.setTag(sp.getInt("paytm4", 1000));
                    t1.setText(String.valueOf("\u20b9" + sp.getInt("paytm1", 60)));
                    t2.setText(String.valueOf("\u20b9" + sp.getInt("paytm2", 200)));
                    t3.setText(String.valueOf("\u20b9" + sp.getInt("paytm3", 500)));
                    t4.setText(String.valueOf("\u20b9" + sp.getInt("paytm4", 1000)));
                    tAmtAvail.setText("Available amt \u20b9" + String.valueOf(sp.getInt("maxBalance", availableAmt)));
                    tFuelAvail.setText("Available amt \u20b9" + String.valueOf(sp.getInt("maxBalance", availableAmt)));
                }
            }
        }
    }
}
