/*
 * Shows a profile's trust score and whether each identity item is verified. onCreateView copies
 * the trust numbers, a sign-in provider and per-item status flags from the fragment arguments into
 * fields. init binds every widget and shows or hides rows based on the corpUser flag from sp and
 * the carOwner argument. onViewCreated then picks the bar drawable, fills the bar and marks each
 * row Verified or Not Verified. Mobile and corporate mail status come from sp, not from the
 * arguments. init has to run after the arguments are read, so carOwner takes effect, and before
 * onViewCreated touches the widgets.
 */
package com.velmenix.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.ProfileActivity;
import com.velmenix.R;

public class TrustMeter extends CommonFragment
{
    /**
     * Each item has a label view and a matching Validate view; only the Validate view gets the
     * Verified or Not Verified text and colour.
     */
    TextView heading,yourMobileNumber,socialPlatform,yourPANdetails,yourDL,yourProfileImage,trustMeterValue,corpEmailID,carRegNum,carPolicy;
    TextView yourPANdetailsValidate,yourProfileImageValidate,yourMobileNumberValidate,socialPlatformValidate,corpEmailIDValidate,yourDLValidate,carRegNumValidate,carPolicyValidate;
    /**
     * One status icon per row, set to a verified drawable or an update icon. profileImage is the
     * profile-image row's status icon, not the user's picture.
     */
    ImageView checkMobile,checkSocialPlat,profileImage,checkPAN,checkCorpEmail,checkDL,checkCarReg,checkCarPolicy;
    ProfileActivity pa;
    ProgressBar trustMeter;
    /**
     * Row containers toggled in init together with their matching below views, so a hidden row
     * leaves no leftover view under it.
     */
    RelativeLayout RL_pan,RL_corp,RL_DL,RL_carReg,RL_carPolicy;
    /**
     * Starts empty rather than null. With no arguments it stays empty, and an empty value passes
     * the social check in onViewCreated, because that check rejects only null and velmeNix.
     */
    String provider="";
    /**
     * Treated as a percentage: it is drawn on a bar with a maximum of 100 and printed with a %
     * sign.
     */
    double trustValue=0;
    /**
     * trust is compared with thresholds that depend on maxTrust to choose the bar drawable. Both
     * stay 0 when there are no arguments.
     */
    Integer trust=0,maxTrust=0;
    LinearLayout LL_layout;
    View belowDL,belowCorpEmail,belowCarReg,belowPan;
    /**
     * Boxed Booleans start as false. Bundle.getBoolean returns false for a missing key, so none of
     * them becomes null.
     */
    Boolean panStatus=false,licenceStatus=false,profileImageStatus=false,carRegNoStatus=false,carPolicyStatus=false,carOwner=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.frag_trustmeter_profile,null);
        Bundle bundle=getArguments();
        // Without arguments every field keeps its initial value. trust 0 with maxTrust 0 picks the
        // red drawable, every argument flag reads false, and the car rows stay hidden.
        if(bundle!=null)
        {
            trust=bundle.getInt("trust");
            maxTrust=bundle.getInt("maxTrust");
            // getString returns null for a missing key. A null provider sends the social row to
            // Not Verified.
            provider=bundle.getString("provider");
            trustValue=bundle.getDouble("trustValue");
            panStatus=bundle.getBoolean("panStatus");
            profileImageStatus=bundle.getBoolean("profileImageStatus");
            licenceStatus=bundle.getBoolean("licenceStatus");
            // The argument key here is carStatus, not carRegNoStatus.
            carRegNoStatus=bundle.getBoolean("carStatus");
            carPolicyStatus=bundle.getBoolean("carPolicyStatus");
            carOwner=bundle.getBoolean("carOwner");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new ProfileActivity instance kept here only so onResume can write this fragment's
        // class name on it.
        pa=new ProfileActivity();
        // Progress is reset to 0 and the maximum set to 100, so the single increment below leaves
        // the bar exactly at trustValue.
        trustMeter.setProgress(0);
        trustMeter.setMax(100);

        // The thresholds depend on scale. When maxTrust is 4 or less, trust 3 or more uses the
        // plain progressbar drawable, 2 uses yellow and 0 or 1 use red. Otherwise, with maxTrust 7
        // for example, trust 6 is plain, 4 or 5 is yellow and 3 or less is red.
        if( maxTrust<=4)
        {
            if(trust>=3)
                trustMeter.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
            else if(trust>1)
                trustMeter.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_yellow));
            else
                trustMeter.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
        }
        else
        {
            if(trust>5)
                trustMeter.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
            else if(trust>3)
                trustMeter.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_yellow));
            else
                trustMeter.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
        }
        // The label rounds while the bar below truncates. For trustValue 66.7 the text reads 67%
        // and the bar stops at 66.
        trustMeterValue.setText("Trust Meter (" + Math.round(trustValue) + "%)");

        trustMeter.incrementProgressBy((int) (trustValue));

        // mobileStatus is read from sp with a default of false. A missing key shows Not Verified.
        if (sp.getBoolean("mobileStatus", false)){
            yourMobileNumberValidate.setText("Verified");
            yourMobileNumberValidate.setTextColor(getResources().getColor(R.color.green));
            checkMobile.setImageResource(R.drawable.verified);
        }
        else
        {
            yourMobileNumberValidate.setText("Not Verified");
            yourMobileNumberValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkMobile.setImageResource(R.mipmap.update_icon);
        }
        if (panStatus){
            yourPANdetailsValidate.setText("Verified");
            yourPANdetailsValidate.setTextColor(getResources().getColor(R.color.green));
            checkPAN.setImageResource(R.drawable.verified);
        }
        else {
            yourPANdetailsValidate.setText("Not Verified");
            yourPANdetailsValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkPAN.setImageResource(R.mipmap.update_icon);
        }
        if (profileImageStatus){
            yourProfileImageValidate.setText("Verified");
            yourProfileImageValidate.setTextColor(getResources().getColor(R.color.green));
            profileImage.setImageResource(R.drawable.verified);
        }
        else {
            yourProfileImageValidate.setText("Not Verified");
            yourProfileImageValidate.setTextColor(getResources().getColor(R.color.grey_text));
            profileImage.setImageResource(R.mipmap.update_icon);
        }
        // The comparison ignores case, so velmenix or VELMENIX also count as not verified. Any
        // other non-null provider, including an empty one, counts as a verified social sign-in.
        if (provider!=null && !provider.equalsIgnoreCase("velmeNix")){
            socialPlatformValidate.setText("Verified");
            socialPlatformValidate.setTextColor(getResources().getColor(R.color.green));
            checkSocialPlat.setImageResource(R.drawable.verified);
        }
        else {
            socialPlatformValidate.setText("Not Verified");
            socialPlatformValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkSocialPlat.setImageResource(R.mipmap.update_icon);
        }
        // The unverified branch also changes the row label to Mail Id. The verified branch leaves
        // the label as the layout set it.
        if (sp.getBoolean("corpEmailStatus", false)){
            corpEmailIDValidate.setText("Verified");
            corpEmailIDValidate.setTextColor(getResources().getColor(R.color.green));
            checkCorpEmail.setImageResource(R.drawable.verified);
        }
        else {
            corpEmailID.setText("Mail Id");
            corpEmailIDValidate.setText("Not Verified");
            corpEmailIDValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkCorpEmail.setImageResource(R.mipmap.update_icon);
        }
        // The licence and both car rows are filled in even when init has hidden them for users
        // without a car.
        if (licenceStatus){
            yourDLValidate.setText("Verified");
            yourDLValidate.setTextColor(getResources().getColor(R.color.green));
            checkDL.setImageResource(R.drawable.verified);
        }
        else {
            yourDLValidate.setText("Not Verified");
            yourDLValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkDL.setImageResource(R.mipmap.update_icon);
        }
        if (carRegNoStatus){
            carRegNumValidate.setText("Verified");
            carRegNumValidate.setTextColor(getResources().getColor(R.color.green));
            checkCarReg.setImageResource(R.drawable.verified);
        }
        else {
            carRegNumValidate.setText("Not Verified");
            carRegNumValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkCarReg.setImageResource(R.mipmap.update_icon);
        }
        if (carPolicyStatus){
            carPolicyValidate.setText("Verified");
            carPolicyValidate.setTextColor(getResources().getColor(R.color.green));
            checkCarPolicy.setImageResource(R.drawable.verified);
        }
        else {
            carPolicyValidate.setText("Not Verified");
            carPolicyValidate.setTextColor(getResources().getColor(R.color.grey_text));
            checkCarPolicy.setImageResource(R.mipmap.update_icon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onViewCreated has created pa, and records this fragment's
        // full class name on that instance.
        pa.nameProfilefrag=getClass().getName();
    }

    @Override
    public void init(View view) {
        // Every lookup targets frag_trustmeter_profile. A view id missing from that layout leaves
        // its field null, and onViewCreated would then fail on it.
        heading=(TextView)view.findViewById(R.id.theading);
        yourMobileNumber=(TextView)view.findViewById(R.id.tmobileNum);
        yourMobileNumberValidate=(TextView)view.findViewById(R.id.tmobileNumValidate);
        socialPlatform=(TextView)view.findViewById(R.id.tsocialPlat);
        socialPlatformValidate=(TextView)view.findViewById(R.id.tsocialPlatValidate);
        yourPANdetails=(TextView)view.findViewById(R.id.tpanDetails);
        yourPANdetailsValidate=(TextView)view.findViewById(R.id.tpanDetailsValidate);
        yourProfileImage=(TextView)view.findViewById(R.id.tProfileImage);
        yourProfileImageValidate=(TextView)view.findViewById(R.id.tprofileImageValidate);
        corpEmailID=(TextView)view.findViewById(R.id.tcorp_mail_id);
        corpEmailIDValidate=(TextView)view.findViewById(R.id.tcorp_mail_idValidate);
        yourDL=(TextView)view.findViewById(R.id.tdrivingLicence);
        yourDLValidate=(TextView)view.findViewById(R.id.tdrivingLicenceValidate);
        carRegNum=(TextView)view.findViewById(R.id.tcarReg);
        carRegNumValidate=(TextView)view.findViewById(R.id.tcarRegValidate);
        carPolicy=(TextView)view.findViewById(R.id.tcar_policy);
        carPolicyValidate=(TextView)view.findViewById(R.id.tcar_policyValidate);
        trustMeterValue=(TextView)view.findViewById(R.id.t_trustmeter);
        trustMeter=(ProgressBar)view.findViewById(R.id.progressbar);
        checkMobile=(ImageView)view.findViewById(R.id.iCheckMob);
        checkSocialPlat=(ImageView)view.findViewById(R.id.iCheckSoc);
        profileImage=(ImageView)view.findViewById(R.id.iCheckProfile);
        checkPAN=(ImageView)view.findViewById(R.id.iCheckPAN);
        checkCorpEmail=(ImageView)view.findViewById(R.id.iCheckcorpmail);
        checkDL=(ImageView)view.findViewById(R.id.iCheckDL);
        checkCarReg=(ImageView)view.findViewById(R.id.iCheckCarReg);
        checkCarPolicy=(ImageView)view.findViewById(R.id.iCheckCarPol);
        belowPan=(View)view.findViewById(R.id.belowPan);
        belowCorpEmail=(View)view.findViewById(R.id.belowCorp);
        belowCarReg=(View)view.findViewById(R.id.belowCarReg);
        belowDL=(View)view.findViewById(R.id.belowDL);
        RL_pan=(RelativeLayout)view.findViewById(R.id.RL_pan);
        RL_corp=(RelativeLayout)view.findViewById(R.id.RL_corpMail);
        RL_DL=(RelativeLayout)view.findViewById(R.id.RL_DL);
        RL_carReg=(RelativeLayout)view.findViewById(R.id.RL_carReg);
        RL_carPolicy=(RelativeLayout)view.findViewById(R.id.RL_carPolicy);
        // Assigns the inherited coordinatorLayout field instead of a field declared in this class.
        coordinatorLayout=(CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);
        LL_layout=(LinearLayout)view.findViewById(R.id.LL_layout);

        // Applies the font to the heading and to every row label and status text. The trust meter
        // label is not in the list.
        setGothicFont(view,new int[]{R.id.theading,R.id.tprofileImageValidate,R.id.tProfileImage,R.id.tmobileNum,R.id.tmobileNumValidate,R.id.tsocialPlat,R.id.tsocialPlatValidate,R.id.tpanDetails,R.id.tpanDetailsValidate,R.id.tcorp_mail_id,R.id.tcorp_mail_idValidate,R.id.tdrivingLicence,R.id.tdrivingLicenceValidate,R.id.tcarReg,R.id.tcarRegValidate,R.id.tcar_policy,R.id.tcar_policyValidate});

        // Corporate users see the mail row instead of the PAN row and never both. corpUser
        // defaults to false, so the PAN row shows when the flag is missing.
        if(sp.getBoolean("corpUser",false))
        {
            RL_corp.setVisibility(RelativeLayout.VISIBLE);
            belowCorpEmail.setVisibility(View.VISIBLE);
            RL_pan.setVisibility(RelativeLayout.GONE);
            belowPan.setVisibility(View.GONE);
        }
        else
        {
            RL_pan.setVisibility(RelativeLayout.VISIBLE);
            belowPan.setVisibility(View.VISIBLE);
            RL_corp.setVisibility(RelativeLayout.GONE);
            belowCorpEmail.setVisibility(View.GONE);
        }
        // carOwner comes from the arguments, so this is only correct if onCreateView has already
        // run. The policy row has no below view of its own to toggle.
        if(carOwner)
        {
            RL_DL.setVisibility(RelativeLayout.VISIBLE);
            belowDL.setVisibility(View.VISIBLE);
            RL_carReg.setVisibility(RelativeLayout.VISIBLE);
            belowCarReg.setVisibility(View.VISIBLE);
            RL_carPolicy.setVisibility(RelativeLayout.VISIBLE);
        }
        else
        {
            RL_DL.setVisibility(RelativeLayout.GONE);
            belowDL.setVisibility(View.GONE);
            RL_carReg.setVisibility(RelativeLayout.GONE);
            belowCarReg.setVisibility(View.GONE);
            RL_carPolicy.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * List item clicks do nothing in this fragment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * View clicks do nothing in this fragment.
     */
    @Override
    public void onClick(View v) {

    }
}
