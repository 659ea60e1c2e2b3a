/*
 * Runs the first sign-up step, in which the user either picks a segment, a company in it and an
 * email suffix or Employee ID, or picks "Others" and skips the corporate details. The corp
 * Runnable fills the static entityList and mainList from the corporate entity list response.
 * Choosing a segment in onItemClick then filters entityList into hcorpListSuffix and
 * hcorpListCode, and the company and suffix choices build on those lists. The cloudUser button
 * checks the inputs, looks up the entity code, saves it through storeValues and replaces this
 * fragment with SecondPage. isCorp and isOption record which list dialog is open, so item clicks
 * and post-fetch reopening go to the right place.
 */
package com.velmenix.signupfrag;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.beanclass.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstPage2 extends CommonFragment {
    /**
     * Distinct email suffixes of the company now chosen, rebuilt on each company pick; an
     * "Employee ID" entry is appended after the real suffixes.
     */
    public static List<String> emaillist = new ArrayList<String>();
    /**
     * Distinct company names of the current segment, sorted, used both as the company dialog's
     * items and to resolve the tapped position.
     */
    public static List<String> corplist = new ArrayList<String>();
    /**
     * Every entity from the last successful response; static, so it outlives this fragment
     * instance and is filtered again on each segment pick.
     */
    static ArrayList<Entity> entityList = new ArrayList<>();
    /**
     * Distinct segCode/segName pairs, sorted by segCode; an empty list is the signal to fetch
     * again.
     */
    static ArrayList<HashMap<String, String>> mainList = new ArrayList<HashMap<String, String>>();
    /**
     * Segment names copied from mainList in the same order, so a tapped position in the segment
     * dialog matches this list.
     */
    public static List<String> option = new ArrayList<String>();
    /**
     * Rows of entityName and emailSuffix for the chosen segment only; an entity with empIdFlag
     * gets a second row whose suffix is "Employee ID".
     */
    public static ArrayList<HashMap<String, String>> hcorpListSuffix = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> hParkListSuffix = new ArrayList<>();
    /**
     * Rows of emailSuffix and entityCode for the chosen segment, searched by suffix when the user
     * continues.
     */
    public static ArrayList<HashMap<String, String>> hcorpListCode = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> hParkListCode = new ArrayList<>();
    Button mCloudUser, mCorpUser;
    EditText eCorpEmailID;
    TextView tCorpList, tOption, tCorpDomain, tWhy, twhycom, tUserType, twhynotList;
    View afterCorp;
    ImageView iCorp, iEmail, iOption;
    String selectedCorpSuffix = "";
    LinearLayout LLCorp, email;
    Integer positi;
    /**
     * suffix mirrors tCorpDomain's text through the TextWatcher and picks email mode (leading "@")
     * or employee ID mode.
     */
    String suffix = "", segmentCode;
    /**
     * corporate decides whether the button checks the company fields; set is raised by storeValues
     * when an entity code was found.
     */
    Boolean corporate = false, set = false, isOption = false, isCorp = false;


    /**
     * Inflating with a null parent means layout params on the layout's root are not applied
     * against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_signup1, null);
        return view;
    }

    /**
     * Goes straight to SecondPage when the arguments carry "recover" true; otherwise starts the
     * entity list fetch if none is cached, and with no connection shows a retry snackbar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            if (b.getBoolean("recover"))
                replaceFragment(new SecondPage(), true);
            else {
                // A cached mainList from an earlier instance skips the request, because the lists
                // are static.
                if (mainList.size() <= 0)
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://api.ridehub.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

            }
        } else {


            if (mainList.size() <= 0)
                if (cd.isConnectingToInternet())
                    parseJson(null, null, "https://api.ridehub.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
        }
        // These resets run after the fetch has only been started, so the page always opens in
        // non-corporate mode whatever was chosen before.
        corporate = false;
        viewCoach = 0;
        setEmptyAll();
    }

    /**
     * Binds the views, hides the company, email and divider rows until a segment other than
     * "Others" is picked, and routes every click here to onClick.
     */
    @Override
    public void init(View view) {
        mCloudUser = (Button) view.findViewById(R.id.cloudUser);
        tUserType = (TextView) view.findViewById(R.id.tUserType);
        tCorpDomain = (TextView) view.findViewById(R.id.tCorpDomain);
        tCorpList = (TextView) view.findViewById(R.id.tCorpList);
        tOption = (TextView) view.findViewById(R.id.tOption);
        afterCorp = (View) view.findViewById(R.id.view_after_corp);
        twhynotList = (TextView) view.findViewById(R.id.whynotList);
        twhycom = (TextView) view.findViewById(R.id.t_whycom);
        eCorpEmailID = (EditText) view.findViewById(R.id.eCorpEmailID);
        iCorp = (ImageView) view.findViewById(R.id.icorp);
        iOption = (ImageView) view.findViewById(R.id.iOption);
        iEmail = (ImageView) view.findViewById(R.id.iemail);
        email = (LinearLayout) view.findViewById(R.id.LL_mail);
        LLCorp = (LinearLayout) view.findViewById(R.id.LL_corp);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        email.setVisibility(View.GONE);
        LLCorp.setVisibility(View.GONE);
        afterCorp.setVisibility(View.GONE);
        mCloudUser.setOnClickListener(this);
        twhycom.setOnClickListener(this);
        twhynotList.setOnClickListener(this);
        email.setOnClickListener(this);
        tCorpDomain.setOnClickListener(this);
        tCorpList.setOnClickListener(this);
        iCorp.setOnClickListener(this);
        iEmail.setOnClickListener(this);
        iOption.setOnClickListener(this);
        tOption.setOnClickListener(this);

        // Only afterTextChanged acts: tCorpDomain is set by code from the list dialogs, and each
        // change switches the input between email prefix and employee ID.
        tCorpDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                suffix = tCorpDomain.getText().toString();
                // Empty text leaves the previous hint and gravity in place.
                if (!suffix.isEmpty()) {
                    if (suffix.startsWith("@")) {
                        eCorpEmailID.setHint("Email ID");
                        // Right gravity keeps the typed prefix next to the domain shown beside it,
                        // e.g. "jdoe" before "@acme.com".
                        eCorpEmailID.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else {
                        eCorpEmailID.setHint("Enter Employee ID");
                        eCorpEmailID.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                }
            }
        });
        mCloudUser.setTypeface(containerFont);
        tUserType.setTypeface(containerFont);
        tOption.setTypeface(containerFont);
        tCorpDomain.setTypeface(containerFont);
        tCorpList.setTypeface(containerFont);
        twhynotList.setTypeface(containerFont);
        eCorpEmailID.setTypeface(containerFont);
        twhycom.setTypeface(containerFont);
        // Clears the sign-up flags so a fresh pass through this page starts unset; the button sets
        // isCorporateUser again.
        Constants.isCorporateUser = false;
        Constants.isCarOwner = false;
        Constants.isFacebook = false;
    }

    /**
     * Each list opener records which dialog it opens in isCorp and isOption before showing it or
     * fetching, because onItemClick and the corp Runnable read those flags.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tOption:
                isCorp = false;
                isOption = true;
                // With no segments yet the fetch is made instead, and the corp Runnable opens the
                // segment dialog once data arrives because isOption is now true.
                if (mainList.size() <= 0)
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://api.ridehub.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                else {
                    showOption();
                }
                break;
            case R.id.iOption:
                isCorp = false;
                isOption = true;
                if (mainList.size() <= 0)
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://api.ridehub.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                else {
                    showOption();
                }
                break;
            case R.id.tCorpList:
                isCorp = true;
                isOption = false;
                // Company names come from hcorpListSuffix, which is filled only after a segment is
                // picked, so an empty list leads to a fetch.
                if (hcorpListSuffix.size() <= 0)
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://api.ridehub.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                else {
                    showCorp();
                }
                break;
            case R.id.icorp:
                isCorp = true;
                isOption = false;
                if (hcorpListSuffix.size() <= 0)
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://api.ridehub.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                else {
                    showCorp();
                }
                break;
            // Both the domain text and its icon open the suffix dialog with both flags false, so a
            // tap there lands in the domain branch of onItemClick.
            case R.id.tCorpDomain:
                isCorp = false;
                isOption = false;
                showEmail();
                break;
            case R.id.iemail:
                isCorp = false;
                isOption = false;
                showEmail();
                break;
            case R.id.cloudUser:
                // Corporate mode requires a company, a suffix and a typed value, checked in that
                // order, and each missing one gets its own message.
                if (corporate) {
                    if (!tCorpList.getText().toString().trim().isEmpty()) {
                        if (!tCorpDomain.getText().toString().trim().isEmpty()) {
                            if (!eCorpEmailID.getText().toString().trim().isEmpty()) {
                                String corpEmailID = "", corpEmpId = "";
                                Boolean flag = false;
                                if (!suffix.isEmpty()) {
                                    if (suffix.startsWith("@")) {
                                        corpEmailID = eCorpEmailID.getText().toString().trim() + tCorpDomain.getText().toString().trim();
                                        flag = false;
                                    } else {
                                        corpEmpId = eCorpEmailID.getText().toString().trim();
                                        flag = true;
                                    }
                                }
                                int i;
                                set = false;
                                String emailSuff = "";
                                String corpEmailSuffix = tCorpDomain.getText().toString();
                                // For an employee ID the real suffix is taken from the first row
                                // with this company name; rows are added with the real suffix
                                // before the "Employee ID" row, so "Acme" yields "@acme.com"
                                // rather than "Employee ID".
                                if (flag)
                                    for (i = 0; i < hcorpListSuffix.size(); i++) {
                                        if (tCorpList.getText().toString().trim().equalsIgnoreCase(hcorpListSuffix.get(i).get("entityName"))) {
                                            emailSuff = hcorpListSuffix.get(i).get("emailSuffix");
                                            break;
                                        }
                                    }
                                // The entity code is found by suffix alone, and the first row with
                                // an equal suffix wins; storeValues raises set only on a match.
                                for (i = 0; i < hcorpListCode.size(); i++)
                                    if (flag) {
                                        if (emailSuff.equals(hcorpListCode.get(i).get("emailSuffix"))) {
                                            storeValues(hcorpListCode.get(i).get("entityCode"), corpEmailID, corpEmpId, tCorpList.getText().toString().trim());
                                            Constants.isCorporateUser = true;
                                            break;
                                        }
                                    } else {
                                        // Email mode compares the untrimmed domain text, which is
                                        // exactly what a dialog pick placed there.
                                        if (corpEmailSuffix.equals(hcorpListCode.get(i).get("emailSuffix"))) {
                                            storeValues(hcorpListCode.get(i).get("entityCode"), corpEmailID, corpEmpId, tCorpList.getText().toString().trim());
                                            Constants.isCorporateUser = true;
                                            break;
                                        }
                                    }

                                // Without a match the user stays on this page and sees the entity
                                // code error.
                                if (set)
                                    replaceFragment(new SecondPage(), true);
                                else
                                    snackBarOnly("Corp Entity Code Error!");

                            } else {
                                // The missing-value message follows the domain's form: "@" asks
                                // for the mail prefix, anything else for the employee ID.
                                if (tCorpDomain.getText().toString().startsWith("@"))
                                    snackBarOnly("Please enter prefix of mail id");
                                else
                                    snackBarOnly("Please enter employee id");
                            }
                        } else {
                            snackBarOnly("Please select email suffix");
                        }
                    } else {

                        // The company prompt is worded for IT parks when the segment is named
                        // "Tech Parks".
                        if (tOption.getText().toString().equalsIgnoreCase("Tech Parks"))
                            snackBarOnly("Please Select Your IT Park");
                        else
                            snackBarOnly("Please Select Your Company");

                    }

                } else {
                    // Non-corporate users only need some segment picked, normally "Others", and a
                    // connection before moving on with isCorporateUser false.
                    if (cd.isConnectingToInternet()) {
                        if (!tOption.getText().toString().isEmpty()) {
                            Constants.isCorporateUser = false;
                            replaceFragment(new SecondPage(), true);
                        } else
                            snackBarOnly("If you are not a corporate employee please select 'Others'");
                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                break;
            // Both "why" links reuse one info dialog with fixed text.
            case R.id.t_whycom:
                showInfoDialog("RideHub design principles leverages the fact that the trust among colleagues is usually very high and their willingness to share ride with their colleagues significantly improves. Hence identifying your company in the above list will ensure you get the best match for your trip.");
                break;
            case R.id.whynotList:
                showInfoDialog("If there are more than 1000 people working in the same location, please send a mail to info@ridehub.example We will get your company listed.");
                break;
            default:
                break;
        }
    }

    /**
     * Clearing tCorpList drops any company chosen under the previous segment before the segment
     * list is shown again.
     */
    private void showOption() {
        tCorpList.setText("");
        option.clear();
        for (int i = 0; i < mainList.size(); i++)
            option.add(mainList.get(i).get("segName"));
        dialogLV(getActivity(), option, true, true);
    }

    /**
     * Each company can have several rows, one per suffix plus an "Employee ID" row, so names are
     * deduplicated before being shown.
     */
    private void showCorp() {
        tCorpDomain.setText("");
        corplist.clear();
        for (int i = 0; i < hcorpListSuffix.size(); i++) {
            String corp = hcorpListSuffix.get(i).get("entityName");
            if (!corplist.contains(corp))
                corplist.add(corp);
        }
        // Sorting changes the order from hcorpListSuffix, which is why onItemClick resolves the
        // position through corplist.
        Collections.sort(corplist);
        dialogLV(getActivity(), corplist, false, true);
    }

    /**
     * Suffixes exist only once a company is picked, so without one the user is asked to choose the
     * company first.
     */
    private void showEmail() {
        if (!tCorpList.getText().toString().isEmpty()) {
            // Sorting places "Employee ID" among the real suffixes by string order instead of
            // last.
            Collections.sort(emaillist);
            showDialogWithLV(getActivity(), emaillist);
        } else snackBarOnly("Please select " + tOption.getText().toString() + " name");
    }

    /**
     * Shows a text in a translucent full-screen dialog with the header hidden; the OK button or a
     * cancel closes it.
     */
    private void showInfoDialog(String inform) {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        // The no-title feature must be requested before setContentView, since Android rejects
        // feature requests once content is set.
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_info, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        TextView info = (TextView) hintDialog.findViewById(R.id.info);
        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});
        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        heading.setVisibility(View.GONE);
        info.setText(inform);
        hintDialog.show();
    }

    /**
     * Opens a list dialog over the given strings; taps go to this fragment's onItemClick, which
     * uses isCorp and isOption to know which list the position refers to.
     */
    public void dialogLV(Context con, List<String> list, final Boolean optionFlag, final Boolean sizeWrap) {
        mDialog = new Dialog(con);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both callers pass sizeWrap true, so both the segment and company lists use the option
        // layout.
        if (optionFlag || sizeWrap)
            mDialog.setContentView(R.layout.alert_dialog_lv_option);
        else
            mDialog.setContentView(R.layout.alert_dialog_lv_corp);
        mDialog.setCanceledOnTouchOutside(true);
        mListView = (ListView) mDialog.findViewById(R.id.ad_listView);
        mListView.setOnItemClickListener(this);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);

                // In the segment list the last entry is yellow when it is "Others" or "Other";
                // every other row, and every row of the company list, is green.
                if (optionFlag && sizeWrap) {
                    if (position == option.size() - 1) {
                        if (option.get(position).equalsIgnoreCase("Others") || option.get(position).equalsIgnoreCase("Other")) {
                            text.setTextColor(getResources().getColor(R.color.yellow));
                        } else text.setTextColor(getResources().getColor(R.color.green));
                    } else text.setTextColor(getResources().getColor(R.color.green));
                } else text.setTextColor(getResources().getColor(R.color.green));

                text.setTypeface(containerFont);
                return view;
            }
        };
        mListView.setAdapter(aa);
        mDialog.show();
    }

    /**
     * Handles a tap in whichever list dialog is open, as flagged by isCorp and isOption.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        positi = position;
        if (isCorp) {
            updateText(position, tCorpList, corplist);
            tCorpList.setTextColor(getResources().getColor(R.color.green));
            email.setVisibility(View.VISIBLE);
            String corp = tCorpList.getText().toString().trim();
            emaillist.clear();
            Boolean empId = false;
            // Collects the picked company's suffixes without duplicates; any "Employee ID" row
            // only sets empId, so that choice is added once, at the end.
            for (int i = 0; i < hcorpListSuffix.size(); i++) {
                String crp = hcorpListSuffix.get(i).get("entityName");
                if (crp.equals(corp) && !emaillist.contains(hcorpListSuffix.get(i).get("emailSuffix")))
                    if (hcorpListSuffix.get(i).get("emailSuffix").equalsIgnoreCase("Employee ID"))
                        empId = true;
                    else
                        emaillist.add(hcorpListSuffix.get(i).get("emailSuffix"));
            }
            if (empId)
                emaillist.add("Employee ID");
            // A single choice is filled in at once, e.g. a company whose only suffix is
            // "@acme.com"; with zero or several the field is cleared and hinted "@..." for the
            // suffix dialog.
            if (!(emaillist.size() == 1)) {
                tCorpDomain.setText("");
                tCorpDomain.setHint("@...");
            } else
                tCorpDomain.setText(emaillist.get(0));
            corporate = true;
        } else {
            if (!isOption) {
                updateText(position, tCorpDomain, emaillist);
            } else {

                updateText(position, tOption, option);
                // The segment code comes from the segment name; if names repeat, the last matching
                // entry sets segmentCode.
                for (int i = 0; i < mainList.size(); i++)
                    if (mainList.get(i).get("segName").equalsIgnoreCase(tOption.getText().toString()))
                        segmentCode = mainList.get(i).get("segCode");
                // "Others" or "Other" ends the corporate path: the email input and positi are
                // reset, the company and email rows hidden and corporate cleared.
                if (tOption.getText().toString().equalsIgnoreCase("Others") || tOption.getText().toString().equalsIgnoreCase("Other")) {
                    tOption.setTextColor(getResources().getColor(R.color.yellow));
                    eCorpEmailID.setText("");
                    positi = null;
                    LLCorp.setVisibility(View.GONE);
                    afterCorp.setVisibility(View.GONE);
                    email.setVisibility(View.GONE);
                    corporate = false;
                } else {
                    tCorpList.setHint("Select " + tOption.getText().toString() + " name");
                    tOption.setTextColor(getResources().getColor(R.color.green));
                    email.setVisibility(View.GONE);
                    LLCorp.setVisibility(View.VISIBLE);
                    afterCorp.setVisibility(View.VISIBLE);
                    corporate = true;
                }

                // Every segment pick rebuilds both company lists from entityList, so entries from
                // an earlier segment never remain.
                clear();
                for (int j = 0; j < entityList.size(); j++) {
                    if (entityList.get(j).getSegCode().equalsIgnoreCase(segmentCode)) {
                        HashMap<String, String> mList = new HashMap<>();
                        mList.put("entityName", entityList.get(j).getCorp());
                        mList.put("emailSuffix", entityList.get(j).getCorpEmail());
                        hcorpListSuffix.add(mList);
                        HashMap<String, String> entityCode = new HashMap<>();
                        entityCode.put("emailSuffix", entityList.get(j).getCorpEmail());
                        entityCode.put("entityCode", entityList.get(j).getCorpCode());
                        hcorpListCode.add(entityCode);
                        // Entities with empIdFlag get an extra row so "Employee ID" shows up as a
                        // suffix choice for that company.
                        if (entityList.get(j).getEmpIdFlag()) {
                            HashMap<String, String> emailSuffix = new HashMap<>();
                            emailSuffix.put("entityName", entityList.get(j).getCorp());
                            emailSuffix.put("emailSuffix", "Employee ID");
                            hcorpListSuffix.add(emailSuffix);
                        }
                    }
                }


            }
        }
    }

    /**
     * Empties the per-segment company lists and the saved companyName and corpEmailID, so a new
     * segment or new data cannot reuse an old match.
     */
    public void clear() {
        hcorpListSuffix.clear();
        hcorpListCode.clear();
        companyName = "";
        corpEmailID = "";
    }

    /**
     * Callback handed to parseJson; it reads the response field, and if that is not empty, clears
     * the company lists and rebuilds entityList and mainList from the "data" array.
     */
    Runnable corp = new Runnable() {
        @Override
        public void run() {
            if (!isEmpty(response)) {
                // The company lists are emptied even when the response then fails the status and
                // code check.
                clear();
                try {

                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // The code arrives as a string; text that is not a number throws, and that,
                    // like a missing key, ends in the catch with the lists partly filled.
                    int code = Integer.parseInt(json.getString("code"));
                    if (code == 200 && status.equals("success")) {
                        JSONArray array = json.getJSONArray("data");
                        entityList.clear();
                        mainList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject set = array.getJSONObject(i);
                            String corp = set.getString("entityName");
                            String corpEmail = set.getString("emailSuffix");
                            String corpCode = set.getString("entityCode");
                            Boolean parkFlag = set.getBoolean("techParkFlag");
                            Boolean empIdFlag = set.getBoolean("empIdFlag");
                            String segCode = set.getString("segmentCode");
                            String segName = set.getString("segmentName");
                            Entity entity = new Entity(corp, corpEmail, corpCode, segCode, segName, parkFlag, empIdFlag);
                            entityList.add(entity);
                            HashMap<String, String> mList = new HashMap<>();
                            mList.put("segCode", segCode);
                            mList.put("segName", segName);
                            // HashMap equality compares contents, so a segment repeated across
                            // entities is kept once.
                            if (!mainList.contains(mList))
                                mainList.add(mList);
                        }
                        // Segments are ordered by code, not name, e.g. "S02/Tech Parks" comes
                        // after "S01/IT", and option and the dialog follow this order.
                        Collections.sort(mainList, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return lhs.get("segCode").compareToIgnoreCase(rhs.get("segCode"));
                            }
                        });

                        // Reopens the dialog whose fetch triggered this load; showCorp then shows
                        // only company rows already present.
                        if (isCorp) {

                            showCorp();

                        } else if (isOption)
                            showOption();

                    }
                } catch (Exception e) {
                    // Any parse failure is only printed; the lists keep what they had when it
                    // happened.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Saves the resolved selection: the entity code goes into companyName, the company name into
     * the static entityName, plus the email or employee ID, and set is raised for the button's
     * check.
     */
    private void storeValues(String entityCode, String cEmailID, String empId, String entityName) {
        companyName = entityCode;
        FirstPage2.entityName = entityName;
        corpEmailID = cEmailID;
        corpEmpID = empId;
        set = true;
    }

    /**
     * Makes Back finish the whole activity instead of leaving this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events at all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Back event is consumed; every other key returns false and is
                // handled normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });

    }
}
