/*
 * Shows the user's saved bank accounts for a withdrawal, lets the user add or delete one, and
 * sends a withdrawal of the amount passed in the fragment arguments. GetBanks loads the list from
 * the server into bankList, and createRadioLayout then turns each entry into a card with a radio
 * button. Picking a card opens a confirmation dialog, and agreeing starts Withdraw. The add form
 * is checked by validData, which stores the trimmed inputs in fields that AddBank later reads.
 * After a successful add, the list is reloaded. Each network task runs on an AsyncTask and turns
 * the server's JSON "code" field into the UI outcome.
 */
package com.velmenix.accountsfrag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.beanclass.Bank;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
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

/**
 * Fields are assigned in init and shared with the nested AsyncTasks, which read and write
 * bankList, radioList and the input strings.
 */
public class WithdrawFrag extends CommonFragment {
    FloatingActionButton add;
    TextView tadd;
    CardView cardAdd;
    TextInputEditText accNo,ifscCode,bankName,holderName;
    TextInputLayout accNoLayout,ifscLayout,bankLayout,holderNameLayout;
    Button cancel,submit;
    /**
     * Trimmed form values written by validData and read by AddBank when it builds the request
     * body; amt comes from the "amt" argument.
     */
    String accNum,ifsc,bank,name,amt;
    ViewGroup containers;
    ScrollView scroll;
    /**
     * Centre of the add card, computed in onViewCreated from its current bounds.
     */
    int cardCenterX, cardCenterY;
    LinearLayout lBankLayout;
    LayoutInflater layoutInflater;
    View addView;
    ProgressBar getBanksProgress;
    /**
     * Static, so one listing task reference is shared across instances of this fragment; each
     * onViewCreated cancels whatever it holds before starting anew.
     */
    static AsyncTask<Void ,Void,Void> getBanks;

    /**
     * Filled by GetBanks off the UI thread and read in onPostExecute; the index of each bank
     * matches its radio in radioList and its child in lBankLayout.
     */
    ArrayList<Bank> bankList = new ArrayList<>();
    /**
     * One radio per rendered bank card, in creation order, so cardClicked can index it by
     * position.
     */
    ArrayList<RadioButton> radioList = new ArrayList<>();

    /**
     * Keeps the parent container and inflates the withdrawal layout without attaching it, leaving
     * attachment to the fragment framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containers = container;
        return inflater.inflate(R.layout.frag_withdraw_amount, container, false);
    }

    /**
     * Reads the withdrawal amount, hides the add form and starts a fresh bank listing. It reads
     * cardAdd and getBanksProgress, so init must already have set those fields by the time this
     * runs. If getArguments() has no "amt" entry, amt stays null and the confirmation text and
     * request body carry that null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        amt = getArguments().getString("amt");
        cardCenterX = (cardAdd.getLeft() + cardAdd.getRight()) / 2;
        cardCenterY = (cardAdd.getTop() + cardAdd.getBottom()) / 2;
        Log.d("cardX", "" + cardCenterX);
        Log.d("cardY", "" + cardCenterY);
        // The add form starts hidden until the floating button is pressed.
        cardAdd.setVisibility(View.GONE);
        // Any earlier listing task, including one started by another instance through the static
        // field, is cancelled so its result cannot redraw this view.
        if (getBanks != null) {
            getBanks.cancel(true);
            getBanks = null;
        }
        // After the reset above, getBanks is null here, so a new listing starts whenever the
        // device reports a connection; otherwise a snackbar is shown instead.
        if (getBanks == null || (getBanks.getStatus() != AsyncTask.Status.RUNNING && getBanks.getStatus()!= AsyncTask.Status.PENDING)){
            if(cd.isConnectingToInternet()){
                getBanks = new GetBanks();
                getBanks.execute();
            }else {
                snackBarWithButton("No internet connection!","TRY AGAIN");
            }
        }
        // The spinner is shown only while a listing task is pending or running, so in the offline
        // branch it stays hidden.
        if (getBanks == null || (getBanks.getStatus() != AsyncTask.Status.RUNNING && getBanks.getStatus()!= AsyncTask.Status.PENDING))
        {
            getBanksProgress.setVisibility(View.GONE);
        }
        else {
            getBanksProgress.setVisibility(View.VISIBLE);

        }
        }

    /**
     * Looks up every view the fragment uses and routes clicks on the floating button, cancel and
     * submit to onClick. The four edit texts are taken from their TextInputLayouts, so their ids
     * are read at runtime for the font list.
     */
    @Override
    public void init(View view) {
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);
        scroll = (ScrollView)view.findViewById(R.id.scrollView);
        add = (FloatingActionButton) view.findViewById(R.id.floatingAdd);
        tadd = (TextView) view.findViewById(R.id.tAdd);
        cardAdd = (CardView) view.findViewById(R.id.cardAdd);
        cancel = (Button) cardAdd.findViewById(R.id.b_cancel);
        submit = (Button) cardAdd.findViewById(R.id.b_submit);
        lBankLayout = (LinearLayout)scroll.findViewById(R.id.container);
        getBanksProgress =(ProgressBar)scroll.findViewById(R.id.progressBar);
        accNoLayout = (TextInputLayout)cardAdd.findViewById(R.id.accountTextLayout);
        bankLayout = (TextInputLayout)cardAdd.findViewById(R.id.bankTextLayout);
        ifscLayout = (TextInputLayout)cardAdd.findViewById(R.id.codeTextLayout);
        holderNameLayout = (TextInputLayout)cardAdd.findViewById(R.id.nameTextLayout);
        accNo= (TextInputEditText)accNoLayout.getEditText();
        bankName = (TextInputEditText)bankLayout.getEditText();
        ifscCode = (TextInputEditText)ifscLayout.getEditText();
        holderName = (TextInputEditText)holderNameLayout.getEditText();
        // Kept for createRadioLayout, which inflates one bank card per entry.
        layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        add.setOnClickListener(this);
        cancel.setOnClickListener(this);
        submit.setOnClickListener(this);
        // Views that setGothicFont should restyle, mixing layout ids with the ids read from the
        // edit texts.
        int ids[] = {R.id.tAdd, R.id.accountTextLayout,R.id.bankTextLayout,R.id.codeTextLayout,R.id.nameTextLayout,
                accNo.getId(), bankName.getId(),ifscCode.getId(),holderName.getId(),R.id.b_cancel,R.id.b_submit,R.id.tList};
        setGothicFont(view, ids );
    }

    /**
     * Toggles the add-bank form. Submit only sends once validData passes and a connection is
     * present. Cancel hides the form and brings back the floating button without clearing what was
     * typed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.floatingAdd:
                add.hide();
                // Scrolls back so the newly shown form is in view.
                scroll.smoothScrollTo(0, scroll.getTop());
                tadd.setVisibility(View.VISIBLE);
                cardAdd.setVisibility(View.VISIBLE);
                break;
            case R.id.b_cancel:
                tadd.setVisibility(View.GONE);
                cardAdd.setVisibility(View.GONE);
                add.show();
                break;
            case R.id.b_submit:
                if(validData()) {
                    if (cd.isConnectingToInternet()){
                        new AddBank().execute();
                    }else {
                        snackBarWithButton("No internet connection!","TRY AGAIN");
                    }

                }
                break;
        }
    }

    /**
     * Checks every field in turn rather than stopping at the first failure, so all errors appear
     * together. Each valid field has its error cleared. It returns false if any check failed, and
     * it also stores the trimmed values that AddBank sends, so it must run before that task.
     */
    private boolean validData() {
        accNum = accNo.getText().toString().trim();
        name = holderName.getText().toString().trim();
        ifsc = ifscCode.getText().toString().trim();
        bank = bankName.getText().toString().trim();
        Boolean have = true;
        if(accNum.isEmpty()){
            setTextInputLayoutError(accNoLayout, "Mandatory field", true);
            have = false;
        }else {
            setTextInputLayoutError(accNoLayout, null, false);
        }	if(name.isEmpty()){
            setTextInputLayoutError(holderNameLayout, "Mandatory field", true);
            have = false;
        }else {
            setTextInputLayoutError(holderNameLayout, null, false);
        }	if(ifsc.isEmpty()){
            setTextInputLayoutError(ifscLayout, "Mandatory field", true);
            have = false;
        }else if(isValidIFSC(ifsc)){
            setTextInputLayoutError(ifscLayout, null, false);
        }else {
            setTextInputLayoutError(ifscLayout, "Invalid IFSC code", true);
            have = false;
        }	if(bank.isEmpty()){
            setTextInputLayoutError(bankLayout, "Mandatory field", true);
            have = false;
        }else if(isTextOnly(bank))
        {
            setTextInputLayoutError(bankLayout, null, false);
        }else {
            setTextInputLayoutError(bankLayout, "Invalid bank name", true);
            have = false;
        }
        return have;
    }

    /**
     * The pattern must match the whole string. The string needs at least two letters and must end
     * in a letter. For example, "SBI" passes, while "HDFC1" fails because its last character is a
     * digit, and "A" fails because the pattern needs two letters.
     */
    private boolean isTextOnly(String bank)
    {
        Pattern p = Pattern.compile(".*[a-zA-Z]+.*[a-zA-Z]");
        Matcher m = p.matcher(bank);
        return (m.matches());

    }

    // Four letters, a zero, then six letters or digits
    private boolean isValidIFSC(String ifscCode)
    {
        // matches() anchors the pattern at both ends. For example, "ABCD0EF1234" passes, while
        // "ABCD1EF1234" fails at the fifth character, which must be zero.
        Pattern p = Pattern.compile("[A-Za-z]{4}[0][A-Za-z0-9]{6}$");
        Matcher m = p.matcher(ifscCode);
        // The pattern fixes the length at 11 too, so the length test only adds a quick reject
        // before matching.
        return (ifscCode.length() == 11 && m.matches());

    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {}

    /**
     * Shrinks a circular clip on v from initialRadius down to zero around the given centre over
     * 350 ms. When the animation ends, v is set to GONE and the floating button is shown again.
     * The method is marked for Lollipop, where ViewAnimationUtils.createCircularReveal is
     * available.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideRevealEffect(final View v, int centerX, int centerY, int initialRadius) {

        // The view must be visible for the reveal clip to be drawn while it shrinks.
        v.setVisibility(View.VISIBLE);
        final Animator anim = ViewAnimationUtils.createCircularReveal(v, centerX, centerY, initialRadius, 0);
        anim.setDuration(350);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
                add.show();
            }
        });
        anim.start();
    }

    /**
     * Grows a circular clip on v from radius zero to the view's height around the given centre
     * over 350 ms, hiding the floating button as the animation starts. The listener attached is
     * the anonymous one built here.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRevealEffect(final View v, int centerX, int centerY, Animator.AnimatorListener lis) {
        v.setVisibility(View.VISIBLE);
        Animator anim = ViewAnimationUtils.createCircularReveal(v, centerX, centerY, 0f, v.getHeight());
        anim.setDuration(350);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                add.hide();
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();

    }





    /**
     * Inflates one bank card and fills it from b. It registers the card's radio in radioList, then
     * appends the card to lBankLayout, so position must equal the current number of cards for
     * indices to stay aligned. Tapping the radio or the card body selects that bank, and the
     * delete icon opens the delete dialog for that card.
     */
    private void createRadioLayout(final Bank b, final Integer position){
        // Inflated with a null parent, so the card takes its layout parameters from lBankLayout
        // when it is added at the end.
        addView = layoutInflater.inflate(R.layout.bank_list_item,null);
        CardView card = (CardView)addView.findViewById(R.id.cardBank);
        TextView tBank = (TextView)addView.findViewById(R.id.bankName);
        TextView tAccNum = (TextView)addView.findViewById(R.id.accNum);
        TextView tIfsc = (TextView)addView.findViewById(R.id.ifsc);
        RadioButton rb = (RadioButton)addView.findViewById(R.id.radioButton);
        ImageView delete = (ImageView)addView.findViewById(R.id.delete);
        radioList.add(rb);
        tBank.setTypeface(containerFont);
        tAccNum.setTypeface(containerFont);
        tIfsc.setTypeface(containerFont);
        tAccNum.setText("Acc num" + " - "+b.getAccNum());
        tBank.setText(b.getBankName());
        tIfsc.setText("IFSC" + " - "+ b.getIFSCCode());
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClicked(b,position);
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClicked(b,position);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleted cards are only hidden, never removed, so the child at position still
                // belongs to this bank until the next full rebuild.
                final View v = lBankLayout.getChildAt(position);
                showDeleteDialog(v,b);
            }
        });
        lBankLayout.addView(addView);

    }

    /**
     * Makes the radios behave as a single choice by checking only the one at position and clearing
     * the rest. It then asks to confirm the withdrawal to b. For example, with three cards and
     * position 1, radios 0 and 2 are cleared and radio 1 is checked.
     */
    private void cardClicked(final Bank b, Integer position) {
        for (int i = 0;i<radioList.size();i++){
            if(i==position){
                radioList.get(i).setChecked(true);
            }else {
                radioList.get(i).setChecked(false);
            }
        }
        showConfirmDialog(radioList.get(position),amt, b);
    }

    /**
     * Asks before deleting b. The dialog ignores back presses and outside touches, so only its two
     * buttons close it. On agree, the card v is hidden at once and DeleteBank runs, and that task
     * shows v again if the server does not return code 200.
     */
    private void showDeleteDialog(final View v, final Bank b) {
        final Dialog info = new Dialog(getContext());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCancelable(false);
        info.setCanceledOnTouchOutside(false);
        // Reuses the withdrawal confirmation layout, overriding the title and button text for
        // deletion.
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_withdraw, null));
        TextView tInfo = (TextView)info.findViewById(R.id.info);
        TextView title = (TextView)info.findViewById(R.id.title);
        title.setText("Delete Bank");
        tInfo.setText("Do you want to delete this bank details ?");
        tInfo.setTypeface(containerFont);
        title.setTypeface(containerFont);
        Button cancel = (Button)info.findViewById(R.id.b_cancel);
        Button agree = (Button)info.findViewById(R.id.b_submit);
        agree.setText("DELETE");
        cancel.setTypeface(containerFont);
        agree.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
                if(cd.isConnectingToInternet()){
                    v.setVisibility(View.GONE);
                    new DeleteBank(b,v).execute();
                }else {
                    snackBarOnly("No internet connection");
                }
            }
        });
        info.show();
    }

    /**
     * Shows the amount and the account number and asks for agreement. Both buttons uncheck the
     * radio, so no bank stays selected after the dialog. Agreeing sends a Withdraw for amt to b's
     * server id, but only when online.
     */
    private void showConfirmDialog(final RadioButton radioButton, final String amt, final Bank b) {
        final Dialog info = new Dialog(getContext());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCancelable(false);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_withdraw, null));
        TextView tInfo = (TextView)info.findViewById(R.id.info);
        TextView title = (TextView)info.findViewById(R.id.title);
        // For example, with amt "500" the message begins "₹ 500 will be transferred", followed by
        // the account number from b.
        tInfo.setText("₹ " + amt + " will be transferred to this account number(" + b.getAccNum()+") within 3 business days. Do you agree?");
        tInfo.setTypeface(containerFont);
        title.setTypeface(containerFont);
        Button cancel = (Button)info.findViewById(R.id.b_cancel);
        Button agree = (Button)info.findViewById(R.id.b_submit);
        cancel.setTypeface(containerFont);
        agree.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                radioButton.setChecked(false);
            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
                radioButton.setChecked(false);
                if (cd.isConnectingToInternet()) {
                    new Withdraw(amt, b.getId()).execute();
                } else {
                    snackBarOnly("No Internet Connection");
                }
            }
        });
        info.show();
    }





    /**
     * Fetches the user's saved banks with the stored user id and token and rebuilds the card list.
     * status and code keep their defaults of "" and 0 unless a response is parsed, so any failure
     * skips the rebuild.
     */
    private class GetBanks extends AsyncTask<Void,Void,Void>{
        String status = "";
        int code = 0;
        @Override
        protected void onPreExecute() {
            getBanksProgress.setVisibility(View.VISIBLE);
            // bankList is cleared on the UI thread before doInBackground refills it.
            bankList.clear();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connection and socket timeouts are both 8000 ms; a timeout falls into the first
            // catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            String resp = null;
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.example/api/v1/userBank/"+sp.getString("userId",null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);
                resp = EntityUtils.toString(response.getEntity());
                Log.d("Resp",resp);
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                // Both the JSON code must be 200 and the status must be "success" before the list
                // is parsed. Each element of data.bank becomes one Bank built from holderName,
                // bankName, IFSC, accountNumber and _id.
                if(code==200&&status.equals("success")){
                    JSONObject resObj = json.getJSONObject("data");
                    JSONArray data2 = resObj.getJSONArray("bank");
                    for (int i=0;i<data2.length();i++){
                        JSONObject set = data2.getJSONObject(i);
                        Bank b = new Bank(set.getString("holderName"),set.getString("bankName"),set.getString("IFSC"),set.getString("accountNumber"),set.getString("_id"));
                        bankList.add(b);
                    }

                }
            } catch (ConnectTimeoutException|SocketTimeoutException e){
                // doInBackground runs off the main thread, so the snackbar is handed to
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        snackBarWithButton("Connection Timeout !","OOPS !");
                    }
                });

            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            getBanksProgress.setVisibility(View.GONE);
            // The view is rebuilt only for code 200 and only while the fragment is visible.
            // Clearing radioList together with the views keeps the index of every radio equal to
            // its child index.
            if(code==200&&isVisible()){
                radioList.clear();
                lBankLayout.removeAllViews();
                for (int i = 0;i<bankList.size();i++){
                    createRadioLayout(bankList.get(i),i);
                }
            }
        }
    }

    /**
     * Sends the validated form as one bank entry. When code is 200 it closes the form and reloads
     * the list. Code 400 shows an error snackbar. Any other code, including 0 after an exception,
     * leaves only whatever snackbar the timeout branch showed.
     */
    private class AddBank extends  AsyncTask<Void,Void,Void>{
        ProgressDialog pd;
        String status = "";
        int code = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is not cancellable, so the user waits until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage("Adding bank details");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPut httpPut = new HttpPut("https://api.example/api/v1/addBank/"+sp.getString("userId",null));
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                // The body has the form {"bank":[{holderName, accountNumber, IFSC, bankName}]} and
                // uses the values stored by validData.
                JSONObject bankObj = new JSONObject();
                JSONArray jArr = new JSONArray();
                JSONObject jObj = new JSONObject();
                jObj.put("holderName",name);
                jObj.put("accountNumber",accNum);
                jObj.put("IFSC",ifsc);
                jObj.put("bankName",bank);
                jArr.put(jObj);
                bankObj.put("bank",jArr);
                StringEntity se = new StringEntity(bankObj.toString());
                httpPut.setEntity(se);
                HttpResponse response = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json =new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException|SocketTimeoutException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        snackBarWithButton("Connection Timeout !","OOPS !");
                    }
                });

            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(pd.isShowing()){
                pd.dismiss();
            }
            if(code==200){
                tadd.setVisibility(View.GONE);
                cardAdd.setVisibility(View.GONE);
                scroll.smoothScrollTo(0, scroll.getTop());
                add.show();
                // A reload starts only if no listing task is pending or running, so two refreshes
                // never overlap through the shared static field.
                if (getBanks == null || (getBanks.getStatus() != AsyncTask.Status.RUNNING && getBanks.getStatus()!= AsyncTask.Status.PENDING)){
                    if(cd.isConnectingToInternet()){
                        getBanks = new GetBanks();
                        getBanks.execute();
                    }else {
                        snackBarWithButton("No internet connection!","TRY AGAIN");
                    }
                }


            }else if (code==400){
               snackBarOnly("Error ! Try again");
            }
        }
    }


    /**
     * Asks the server to withdraw amt to the bank with the given id for the stored user. The
     * amount is sent as the same string it arrived as in the fragment arguments.
     */
    private class Withdraw extends AsyncTask<Void,Void,Void>{
        ProgressDialog pd;
        String status = "";
        String amt = "";
        String id = "";
        int code = 0;

        public Withdraw(String amt,String id)
        {
            this.amt = amt;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage("processing withdraw...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.example/api/v1/withdrawal");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject bankObj = new JSONObject();
                // The body carries bankId, userId and amount; userId is read from the same
                // preferences as the token header.
                bankObj.put("bankId",id);
                bankObj.put("userId",sp.getString("userId",null));
                bankObj.put("amount",amt);
                Log.d("Json to be sent",bankObj.toString());
                StringEntity se = new StringEntity(bankObj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json =new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

            } catch (ConnectTimeoutException|SocketTimeoutException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                    }
                });
            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(pd.isShowing()){
                pd.dismiss();
            }
            // On code 200 it sets Constants.doAccountCall and finishes the hosting activity, and
            // the toast is shown after finish is requested. Any other code, including 0 when the
            // request failed, shows the error snackbar.
            if(code==200){
                Constants.doAccountCall = true;
                getActivity().finish();
                shortToast("Withdraw initiated successfully");
            }
            else{
                snackBarOnly("Error ! Try again");
            }
        }
    }

    /**
     * Deletes one saved bank on the server. It takes the bank and its card view through the
     * constructor, so execute() is called with no arguments and the banks varargs goes unused. The
     * code field stays 0 unless a response is parsed.
     */
    private class DeleteBank extends AsyncTask<Bank,Void,Void>{
        String status;
        int code;
        Bank b;
        View v;
        public DeleteBank(Bank b, View v) {
            this.b = b;
            this.v = v;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Bank... banks) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The path joins the stored user id and the bank's server id, for example
            // /user/{userId}/removeBank/{bankId}.
            HttpDelete httpDelete = new HttpDelete("https://api.example/api/v1/user/"+sp.getString("userId",null)+"/removeBank/"+b.getId());
            httpDelete.setHeader("token", sp.getString("tokenId", null));
            httpDelete.setHeader("mobile", "true");
            httpDelete.setHeader("Accept", "application/json");
            httpDelete.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpDelete);
                String resp = EntityUtils.toString(response.getEntity());
                Log.d("Resp",resp);
                JSONObject json =new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

            } catch (ConnectTimeoutException|SocketTimeoutException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                    }
                });
            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The card was hidden before the request; a confirmation is shown on success, and on
            // any other code the card is restored. Both happen only while the fragment is visible.
            if(code==200){
                if (isVisible()){
                    snackBarOnly("Bank deleted");
                }
            }
            else{
                if (isVisible()){
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }




}
