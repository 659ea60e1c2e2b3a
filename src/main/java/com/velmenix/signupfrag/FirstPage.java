/*
 * Runs the first sign-up screen. The user picks a category (Tech Parks, Companies or Others), then
 * an entity, then an email suffix or the employee-ID option, and types a mail prefix or an ID.
 * Entity data is fetched once through parseJson with the corp Runnable, which sorts each record
 * into static suffix and code lists that outlive the fragment. Taps go through onClick to list
 * dialogs built by dialogLV. Each pick comes back to onItemClick, which reads the isCorp and
 * isOption flags set just before that dialog opened. The continue button checks the fields,
 * resolves an entity code through storeValues and only then opens SecondPage.
 */
package com.velmenix.signupfrag;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstPage extends CommonFragment {

    /**
     * Suffix choices for the currently selected entity; onItemClick rebuilds it on each entity
     * pick and showEmail lists it.
     */
    public static List<String> emaillist = new ArrayList<>();
    /**
     * Distinct entity names for the current category; showCorp rebuilds it before each entity
     * dialog, so onItemClick positions index into the list as last shown.
     */
    public static List<String> corplist = new ArrayList<>();
    /**
     * One map per company suffix with entityName and emailSuffix keys, plus an extra "Employee ID"
     * entry for companies whose empIdFlag is true. Being static, it survives fragment recreation,
     * and its size decides whether a fetch is needed.
     */
    public static ArrayList<HashMap<String, String>> hcorpListSuffix = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> hParkListSuffix = new ArrayList<>();
    /**
     * Maps company emailSuffix to entityCode. It is keyed by suffix, not name, so a company is
     * found here only through one of its suffixes.
     */
    public static ArrayList<HashMap<String, String>> hcorpListCode = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> hParkListCode = new ArrayList<>();
    LinearLayout LLCorp, email;
    TextView tUserType, tCorpDomain, tCorpList, twhynotList, twhycom, tOption, tWhy;
    ImageView iCorp, iEmail, iOption;
    EditText eCorpEmailID;
    View afterCorp;
    Button mCloudUser, mCorpUser;
    /**
     * Last clicked dialog position; it is set to null when "Others" is chosen.
     */
    Integer positi;
    String selectedCorpSuffix = "";
    /**
     * Mirror of the tCorpDomain text, kept current by the TextWatcher in init. A leading "@" means
     * an email suffix; anything else is treated as the employee-ID mode.
     */
    String suffix = "";
    /**
     * corporate is true once a company or tech-park category or entity is picked, and it picks the
     * branch of the continue button. set reports whether storeValues ran during the last lookup.
     * isOption and isCorp tell onItemClick which dialog is open.
     */
    Boolean corporate = false, set = false, isOption = false, isCorp = false;

    /**
     * Category names shown in the first dialog. onItemClick relies on their order: position 0 is
     * Tech Parks and 1 is Companies.
     */
    List<String> option = new ArrayList<>();

    /**
     * Callback passed to parseJson. It reads the inherited response and, only for code 200 with
     * status "success", rebuilds the entity lists. A parse failure, including a non-numeric code,
     * is caught and printed, leaving the lists as clear() left them.
     */
    Runnable corp = new Runnable() {
        @Override
        public void run() {
            if (!isEmpty(response)) {
                // Empties the company lists before refilling, so a repeated fetch does not
                // duplicate company entries.
                clear();
                try {
                    Log.d("result", response);
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    int code = Integer.parseInt(json.getString("code"));
                    if (code == 200 && status.equals("success")) {
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject set = array.getJSONObject(i);
                            String corp = set.getString("entityName");
                            String corpemail = set.getString("emailSuffix");
                            String corpCode = set.getString("entityCode");
                            // techParkFlag sends a record either to the park lists or to the
                            // company lists, never both.
                            Boolean parkFlag = set.getBoolean("techParkFlag");
                            if (parkFlag) {
                                HashMap<String, String> emailSuffixPark = new HashMap<>();
                                emailSuffixPark.put("entityName", corp);
                                emailSuffixPark.put("emailSuffix", corpemail);
                                hParkListSuffix.add(emailSuffixPark);
                                HashMap<String, String> entityCodePark = new HashMap<>();
                                entityCodePark.put("emailSuffix", corpemail);
                                entityCodePark.put("entityCode", corpCode);
                                hParkListCode.add(entityCodePark);
                            } else {
                                HashMap<String, String> emailSuffix = new HashMap<>();
                                emailSuffix.put("entityName", corp);
                                emailSuffix.put("emailSuffix", corpemail);
                                hcorpListSuffix.add(emailSuffix);
                                HashMap<String, String> entityCode = new HashMap<>();
                                entityCode.put("emailSuffix", corpemail);
                                entityCode.put("entityCode", corpCode);
                                hcorpListCode.add(entityCode);
                                // A company that accepts employee IDs gets a second suffix entry
                                // whose suffix text is the literal "Employee ID". onItemClick
                                // recognises that marker and the cloudUser branch treats any
                                // suffix without a leading "@" as an ID.
                                if (set.getBoolean("empIdFlag")) {
                                    HashMap<String, String> emailSuffix1 = new HashMap<>();
                                    emailSuffix1.put("entityName", corp);
                                    emailSuffix1.put("emailSuffix", "Employee ID");
                                    hcorpListSuffix.add(emailSuffix1);
                                }
                            }
                        }
                        // Both suffix lists are sorted case-insensitively by suffix, so the lists
                        // built from them keep that order. With compareToIgnoreCase, "@acme.com"
                        // sorts before "Employee ID" because '@' comes before 'E'.
                        Collections.sort(hParkListSuffix, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return lhs.get("emailSuffix").compareToIgnoreCase(rhs.get("emailSuffix"));
                            }
                        });
                        Collections.sort(hcorpListSuffix, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                return lhs.get("emailSuffix").compareToIgnoreCase(rhs.get("emailSuffix"));
                            }
                        });
                        // If the user tapped the company picker before data had loaded, the picker
                        // opens as soon as the data arrives; otherwise the load stays silent.
                        if (isCorp)
                            showCorp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_signup1, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lists are static, so a fetch happens only when the company suffix list is still
        // empty. With no connection, only a snackbar is shown.
        if (hcorpListSuffix.size() <= 0) {
            if (cd.isConnectingToInternet())
                parseJson(null, null, "https://in.ridemate.example/api/v1/corporateEntityList", corp, 1, true, false, "");
            else snackBarWithButton("No internet connection!","TRY AGAIN");
        }
        // Resets the screen state each time the view is created; the static lists are left as they
        // are.
        corporate = false;
        viewCoach = 0;
        setEmptyAll();
    }

    /**
     * Binds the views, hides the corporate section until a category is picked, registers this
     * fragment as click listener and resets the shared Constants sign-up flags.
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


        // The corporate rows start hidden. The option branch of onItemClick shows LLCorp and
        // afterCorp, and an entity pick shows the email row.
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

        // Watches the suffix field to switch the input between mail-prefix and employee-ID modes.
        // It fires both for dialog picks and for the auto-fill in onItemClick.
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
                // Example: "@acme.com" gives the "Email ID" hint with right gravity, so the prefix
                // sits next to the suffix. "Employee ID" gives the employee hint with left
                // gravity. Empty text, as set by showOption or showCorp, keeps the previous mode.
                if (!suffix.isEmpty()) {
                    if (suffix.startsWith("@")) {
                        eCorpEmailID.setHint("Email ID");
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
        Constants.isCorporateUser = false;
        Constants.isCarOwner = false;
        Constants.isFacebook = false;

        // Cleared first so that repeated init calls do not add the three categories twice.
        option.clear();
        option.add("Tech Parks");
        option.add("Companies");
        option.add("Others");

    }

    /**
     * Dispatches taps. Each case that opens a list dialog first sets isCorp and isOption, because
     * onItemClick uses them to route the pick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tOption:
                isCorp = false;
                isOption = true;
                showOption();
                break;

            case R.id.iOption:
                isCorp = false;
                isOption = true;
                showOption();
                break;
            // The company picker fetches data when the list is empty and otherwise opens at once.
            // After a fetch, the corp Runnable opens it because isCorp is now true.
            case R.id.tCorpList:
                isCorp = true;
                isOption = false;
                if (hcorpListSuffix.size() <= 0) {
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://in.ridemate.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else snackBarWithButton("No internet connection!","TRY AGAIN");
                } else {
                    showCorp();
                }
                break;
            case R.id.icorp:
                isCorp = true;
                isOption = false;
                if (hcorpListSuffix.size() <= 0) {
                    if (cd.isConnectingToInternet())
                        parseJson(null, null, "https://in.ridemate.example/api/v1/corporateEntityList", corp, 1, true, false, "");
                    else snackBarWithButton("No internet connection!","TRY AGAIN");
                } else {
                    showCorp();
                }
                break;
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
            // Continue button. In the corporate branch it requires an entity, a suffix and a
            // prefix or ID in that order, each with its own message. Otherwise it only needs a
            // chosen category and a connection.
            case R.id.cloudUser:
                if (corporate) {
                    if (!tCorpList.getText().toString().trim().isEmpty()) {
                        if (!tCorpDomain.getText().toString().trim().isEmpty()) {
                            if (!eCorpEmailID.getText().toString().trim().isEmpty()) {
                                String corpEmailID = "";
                                String corpEmpId = "";
                                Boolean emp = false;
                                if (!suffix.isEmpty()) {
                                    if (suffix.startsWith("@")) {
                                        corpEmailID = eCorpEmailID.getText().toString().trim() + tCorpDomain.getText().toString().trim();
                                    } else {
                                        corpEmpId = eCorpEmailID.getText().toString().trim();
                                        emp = true;
                                    }
                                }
                                // Reset so that only a lookup that matches during this click
                                // allows navigation.
                                set = false;
                                String emailSuff = "";
                                // Check the corp entity name and take stored suffix for that from hash_Lists
                                String corpEmailSuffix = tCorpDomain.getText().toString();
                                if (tOption.getText().toString().equalsIgnoreCase("Companies")) {
                                    // In ID mode the field holds "Employee ID", which is no key in
                                    // the code list. So the first suffix stored under the chosen
                                    // company name is taken instead, and because of the sort that
                                    // is its alphabetically first suffix. That suffix then finds
                                    // the entity code.
                                    if (emp) {
                                        for (int i = 0; i < hcorpListSuffix.size(); i++) {
                                            if (tCorpList.getText().toString().trim().equalsIgnoreCase(hcorpListSuffix.get(i).get("entityName"))) {
                                                emailSuff = hcorpListSuffix.get(i).get("emailSuffix");
                                                break;
                                            }
                                        }
                                    }
                                    for (int i = 0; i < hcorpListCode.size(); i++) {
                                        if (emp) {
                                            if (emailSuff.equals(hcorpListCode.get(i).get("emailSuffix"))) {
                                                storeValues(hcorpListCode.get(i).get("entityCode"), corpEmailID, corpEmpId, tCorpList.getText().toString().trim());
                                                Constants.isCorporateUser = true;
                                                break;
                                            }
                                        } else {
                                            if (corpEmailSuffix.equals(hcorpListCode.get(i).get("emailSuffix"))) {
                                                storeValues(hcorpListCode.get(i).get("entityCode"), corpEmailID, corpEmpId, tCorpList.getText().toString().trim());
                                                Constants.isCorporateUser = true;
                                                break;
                                            }
                                        }
                                    }
                                } else if (tOption.getText().toString().equalsIgnoreCase("Tech Parks")) {
                                    for (int i = 0; i < hParkListCode.size(); i++) {
                                        if (corpEmailSuffix.equals(hParkListCode.get(i).get("emailSuffix"))) {
                                            storeValues(hParkListCode.get(i).get("entityCode"), corpEmailID, corpEmpId, tCorpList.getText().toString().trim());
                                            Constants.isCorporateUser = true;
                                            break;
                                        }
                                    }
                                }
                                // Only a successful storeValues call opens SecondPage; a suffix
                                // with no code entry gives the error snackbar.
                                if (set)
                                    replaceFragment(new SecondPage(), true);
                                else snackBarOnly("Corp Entity Code Error!");

                            } else {
                                if (tCorpDomain.getText().toString().startsWith("@"))
                                    snackBarOnly("Please enter prefix of mail id");
                                else
                                    snackBarOnly("Please enter employee id");
                            }
                        } else snackBarOnly("Please select email suffix");
                    } else {
                        if (tOption.getText().toString().equalsIgnoreCase("Tech Parks"))
                            snackBarOnly("Please Select Your IT Park");
                        else snackBarOnly("Please Select Your Company");
                    }
                } else {
                    // Non-corporate path: any chosen category, which here means "Others", clears
                    // the corporate flag and moves on.
                    if (cd.isConnectingToInternet()) {
                        if (!tOption.getText().toString().isEmpty()) {
                            Constants.isCorporateUser = false;
                            replaceFragment(new SecondPage(), true);
                        }
                        else
                            snackBarOnly("If you are not a corporate employee please select 'Others'");
                    } else snackBarWithButton("No internet connection!","TRY AGAIN");
                }
                break;
            case R.id.t_whycom:
                showInfoDialog("RideMate design principles leverages the fact that the trust among colleagues is usually very high and their willingness to share ride with their colleagues significantly improves. Hence identifying your company in the above list will ensure you get the best match for your trip.");
                break;
            case R.id.whynotList:
                showInfoDialog("If there are more than 2000 people working in the same location, please send a mail to info@ridemate.example We will get your company listed.");

                break;

        }
    }

    /**
     * Clears the entity and suffix first, so a category change never keeps an entity from another
     * category.
     */
    private void showOption() {
        tCorpList.setText("");
        tCorpDomain.setText("");
        dialogLV(getActivity(), option, true, true);
    }

    /**
     * Rebuilds corplist with distinct names for the current category. Company names repeat once
     * for each suffix and ID entry, so the contains check keeps one entry per name in sorted
     * order.
     */
    private void showCorp() {
        tCorpDomain.setText("");
        corplist.clear();
        if (tOption.getText().toString().equalsIgnoreCase("Companies")) {
            for (int i = 0; i < hcorpListSuffix.size(); i++) {
                String corp = hcorpListSuffix.get(i).get("entityName");
                if (!corplist.contains(corp)) {
                    corplist.add(corp);
                }
            }
        } else if (tOption.getText().toString().equalsIgnoreCase("Tech Parks")) {
            for (int i = 0; i < hParkListSuffix.size(); i++) {
                String corp = hParkListSuffix.get(i).get("entityName");
                if (!corplist.contains(corp)) {
                    corplist.add(corp);
                }
            }
        }
        // Both flags passed here select the option layout, not the corp layout.
        dialogLV(getActivity(), corplist, false, true);
    }

    private void showEmail() {
        showDialogWithLV(getActivity(), emaillist);
    }

    /**
     * Shows a translucent, cancelable dialog with the heading hidden and the given text, closed by
     * its OK button.
     */
    private void showInfoDialog(String inform) {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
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
     * Builds the shared list dialog. The corp layout is used only when both flags are false. The
     * dialog goes into the inherited mDialog, and its ListView reports clicks to this fragment's
     * onItemClick.
     */
    public void dialogLV(Context con, List<String> list, final Boolean optionFlag, final Boolean sizeWrap) {
        mDialog = new Dialog(con);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!optionFlag && !sizeWrap) {
            mDialog.setContentView(R.layout.alert_dialog_lv_corp);
        } else {
            mDialog.setContentView(R.layout.alert_dialog_lv_option);
        }
        mDialog.setCanceledOnTouchOutside(true);

        // ListView
        mListView = (ListView) mDialog.findViewById(R.id.ad_listView);
        mListView.setOnItemClickListener(this);

        // Adapter; in the option list the trailing "Others" entry is shown in yellow
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                if (optionFlag && sizeWrap) {

                    // Coloring is index-based against the option list. Position 2 is "Others" and
                    // is shown yellow, every other row green. Other lists take the else branch, so
                    // their rows are all green.
                    if (position == option.size() - 1) {
                        // Get the current item from ListView
                        if (option.get(position).equalsIgnoreCase("Others"))
                            text.setTextColor(getResources().getColor(R.color.yellow));
                        else text.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        text.setTextColor(getResources().getColor(R.color.green));
                    }
                } else {
                    text.setTextColor(getResources().getColor(R.color.green));
                }
                text.setTypeface(containerFont);
                return view;
            }
        };

        mListView.setAdapter(aa);

        // Show dialog
        mDialog.show();
    }


    /**
     * Handles a pick from whichever dialog is open. isCorp means the entity dialog, isOption the
     * category dialog, and otherwise it is the suffix dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        positi = position;
        if (isCorp) {

            updateText(position, tCorpList, corplist);
            tCorpList.setTextColor(getResources().getColor(R.color.green));
            email.setVisibility(View.VISIBLE);
            String corp = tCorpList.getText().toString().trim();
            // Example: a company with "@a.com" and "@b.com" plus an ID entry yields ["@a.com",
            // "@b.com", "Employee ID"]. The ID entry is held back and added last so it always ends
            // the list.
            emaillist.clear();
            if (tOption.getText().toString().equalsIgnoreCase("Companies")) {
                Boolean empId = false;
                for (int i = 0; i < hcorpListSuffix.size(); i++) {
                    String crp = hcorpListSuffix.get(i).get("entityName");
                    if (crp.equals(corp))
                        if (!emaillist.contains(hcorpListSuffix.get(i).get("emailSuffix"))) {
                            if (hcorpListSuffix.get(i).get("emailSuffix").equalsIgnoreCase("Employee ID"))
                                empId = true;
                            else
                                emaillist.add(hcorpListSuffix.get(i).get("emailSuffix"));
                        }
                }
                if (empId)
                    emaillist.add("Employee ID");

                // When exactly one suffix exists it is filled in directly, which also triggers the
                // TextWatcher. Otherwise the field is cleared and the user must choose.
                if (emaillist.size() != 1) {
                    tCorpDomain.setText("");
                    tCorpDomain.setHint("@...");
                } else
                    tCorpDomain.setText(emaillist.get(0));
            } else if (tOption.getText().toString().equalsIgnoreCase("Tech Parks")) {
                // Park suffixes set mail mode directly, since no employee-ID entry exists for
                // parks.
                eCorpEmailID.setHint("Email ID");
                eCorpEmailID.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                for (int i = 0; i < hParkListSuffix.size(); i++) {
                    String crp = hParkListSuffix.get(i).get("entityName");
                    if (crp.equals(corp))
                        if (!emaillist.contains(hParkListSuffix.get(i).get("emailSuffix")))
                            emaillist.add(hParkListSuffix.get(i).get("emailSuffix"));
                }

                if (emaillist.size() != 1) {
                    tCorpDomain.setText("");
                    tCorpDomain.setHint("@...");
                } else
                    tCorpDomain.setText(emaillist.get(0));
            }
            // Picking an entity marks the flow as corporate even if the category path has not set
            // it.
            corporate = true;
        } else if (!isOption)
            updateText(position, tCorpDomain, emaillist);
        else {
            // Category pick. "Others" hides every corporate row and clears the prefix so the
            // continue button takes the non-corporate branch.
            updateText(position, tOption, option);
            if (tOption.getText().equals("Others")) {
                tOption.setTextColor(getResources().getColor(R.color.yellow));
                eCorpEmailID.setText("");
                positi=null;
                LLCorp.setVisibility(View.GONE);
                afterCorp.setVisibility(View.GONE);
                email.setVisibility(View.GONE);
                corporate = false;
            } else {
                // The hint follows the option order: 0 is Tech Parks and 1 is Companies.
                if (position == 0)
                    tCorpList.setHint("Select Your IT Park");
                else if (position == 1)
                    tCorpList.setHint("Select Your Company");
                tOption.setTextColor(getResources().getColor(R.color.green));
                email.setVisibility(View.GONE);
                LLCorp.setVisibility(View.VISIBLE);
                afterCorp.setVisibility(View.VISIBLE);

                corporate = true;
            }
        }
    }

    /**
     * Empties only the company lists and the inherited company name and email before a reload.
     */
    public void clear() {
        hcorpListSuffix.clear();
        hcorpListCode.clear();
        companyName = "";
        corpEmailID = "";
    }

    /**
     * Records the resolved entity code in companyName and the displayed name in entityName,
     * together with the email or ID, of which one is empty. It sets set so the continue button may
     * navigate.
     */
    private void storeValues(String entityCode, String cEmailID, String empId, String entityName) {
        companyName = entityCode;
        FirstPage.entityName = entityName;
        corpEmailID = cEmailID;
        corpEmpID = empId;
        set = true;
    }

    /**
     * Takes focus on each resume so the back key reaches this listener, which closes the whole
     * activity instead of popping back.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        getActivity().finish();
                        return true;
                    } else return false;
                } else return false;
            }

        });
    }
}
