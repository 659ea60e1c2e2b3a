/*
 * Shows the details of one finished ride. The fragment reads trip fields from its arguments,
 * splits a combined route string into source, destination and time, and writes them into labelled
 * text views once its view exists. Its two-tab header switches between an added AllRideTrips
 * fragment and a replacing RideMyRides fragment, behind an internet check and the isFirstTab flag.
 * The fromFirst argument decides whether this fragment's own tab bar or the one held by ra is
 * visible.
 */
package com.velmenix.ridefrag;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.RideActivity;

public class RideSummary extends CommonFragment {

	String source;
	String time;	
	String destination;
	String date;
	String sourcedest;
	String tripId;
	TextView riderTitle,driverTitle,time2,ttime,tRideNow, tRideHistory;
	TextView tripdate1,tripdate2,from1,from2,to1,to2,kms1,kms2,totamt1,totamt2;	
	
	/**
	 * True only after AllRideTrips has been added. It prevents a second add and decides whether
	 * the history tab must replace the container.
	 */
	boolean isFirstTab = false;
	ImageView inow,ihistory;
	View  tab;
	 /**
	  * Boxed so that a missing argument bundle leaves it null, which onViewCreated handles as a
	  * third case.
	  */
	 Boolean fromFirst;
	String distance,amount;
	LinearLayout LL_layout;
	
	RideActivity ra;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){				
		View view = inflater.inflate(R.layout.frag_summary_driver,null);	
		
		 ra = new RideActivity();
		
		Bundle b = getArguments();
		if(b!=null){
			fromFirst = b.getBoolean("fromFirst");
			date = b.getString("place");
			sourcedest = b.getString("sourcedest");
			tripId = b.getString("tripid");
			distance = b.getString("distance");
			amount = b.getString("amount");	
			
		// sourcedest is "<source> to <destination>-<time>"
		String[] parts = sourcedest.split("-(?=[^-]*$)");	
		// The split above breaks only at the last hyphen, because the lookahead allows no further
		// hyphen after it. "A to B-10:30" yields "A to B" and "10:30". A string with no hyphen
		// stays one part, so time becomes empty.
		String sourceAnddest = parts[0]; 		
		 time = parts.length > 1 ? parts[1] : ""; 
			
		// The limit of 2 splits at the first " to " only, so "A to B to C" gives source "A" and
		// destination "B to C". Without " to " the destination is empty.
		String[] part = sourceAnddest.split(" to ", 2);		
		 source = part[0];		
		 destination = part.length > 1 ? part[1] : "";			
		}
		

		return view;
	}

	@Override
	public void init(View view) {
		driverTitle		 = (TextView) view.findViewById(R.id.tdrive_summary);
		tripdate1 			 = (TextView) view.findViewById(R.id.t1_tripdate);
		tripdate2 			 = (TextView) view.findViewById(R.id.t2_tripdate);
		from1 	 = (TextView) view.findViewById(R.id.t1_from);
		from2 	 = (TextView) view.findViewById(R.id.t2_from);
		to1 		 = (TextView) view.findViewById(R.id.t1_to);
		to2 		 = (TextView) view.findViewById(R.id.t2_to);
		kms1		 = (TextView) view.findViewById(R.id.t1_kms);
		kms2		 = (TextView) view.findViewById(R.id.t2_kms);
		totamt1	 	 = (TextView) view.findViewById(R.id.t1_tot_amt);
		totamt2	 	 = (TextView) view.findViewById(R.id.t2_tot_amt);
		riderTitle	 = (TextView) view.findViewById(R.id.t_rider);	
		ttime	 = (TextView) view.findViewById(R.id.t1_triptime);
		time2	 = (TextView) view.findViewById(R.id.t2_triptime);
		
		tRideNow         = (TextView) view.findViewById(R.id.firstTab);
        tRideHistory     = (TextView) view.findViewById(R.id.secondTab);
        inow			 = (ImageView) view.findViewById(R.id.i_now);
    	ihistory		 = (ImageView) view.findViewById(R.id.i_history);
    	coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
    	LL_layout			=	(LinearLayout) view.findViewById(R.id.LL_layout);
    	
    	tRideNow.setText("RIDE TRIPS");
    	tRideHistory.setText("RIDE HISTORY");
      
        tRideNow.setOnClickListener(this);
        tRideHistory.setOnClickListener(this);
        
        tab    = (View) view.findViewById(R.id.tab);
		
		setGothicFont(view, new int[]{R.id.firstTab,R.id.secondTab});
        
		// Starts with the history tab highlighted and its indicator shown, which matches
		// isFirstTab being false.
		setArrow();
        
		driverTitle. setTypeface(containerFont);
		tripdate1.setTypeface(containerFont);
		tripdate2.setTypeface(containerFont);
		from1.setTypeface(containerFont);
		from2.setTypeface(containerFont);
		to1.setTypeface(containerFont);
		to2.setTypeface(containerFont);
		kms1.setTypeface(containerFont);
		kms2.setTypeface(containerFont);
		totamt1.setTypeface(containerFont);
		totamt2.setTypeface(containerFont);
		ttime.setTypeface(containerFont);
		time2.setTypeface(containerFont);
		
		driverTitle.setText("Ride Summary");	
		kms1.setText("Distance :");	
		totamt1.setText("Ride Cost :");
		riderTitle.setVisibility(View.GONE);
	}
	
	/**
	 * Applies the same colours and indicators as the secondTab branch of onClick, without changing
	 * any fragment.
	 */
	private void setArrow() {
		tRideNow.setTextColor(getResources().getColor(R.color.white));
        tRideHistory.setTextColor(getResources().getColor(R.color.green));
        inow.setVisibility(View.INVISIBLE);
        ihistory.setVisibility(View.VISIBLE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Three cases. True shows this fragment's tab bar and hides ra.tab, false does the
		// reverse, and null (no arguments) hides both.
		if(fromFirst != null){
			if(fromFirst){
				ra.tab.setVisibility(View.GONE);
				tab.setVisibility(View.VISIBLE);
			}else{
				tab.setVisibility(View.GONE);
				ra.tab.setVisibility(View.VISIBLE);			
			}
			}else{
				tab.setVisibility(View.GONE);
				ra.tab.setVisibility(View.GONE);		
			}
		
		from2.setText(source);
		to2.setText(destination);	
		tripdate2.setText(date);
		// Units are appended as text to the values exactly as they arrived in the arguments.
		kms2.setText(distance+" kms");
		totamt2.setText(amount+" Rs");
		time2.setText(time);
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapView, View view, int pos, long id) {
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Stores this fragment's class name in ra.nameRidefrag each time the fragment resumes.
		ra.nameRidefrag =getClass().getName(); 
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		
	    case R.id.firstTab:
            tRideNow.setTextColor(getResources().getColor(R.color.green));
            tRideHistory.setTextColor(getResources().getColor(R.color.white));
           
           inow.setVisibility(View.VISIBLE);
           ihistory.setVisibility(View.INVISIBLE);
		
           // The flag is set only after a connected add, so a tap made offline can be retried.
           // Once the list is added, later taps only recolour the tabs.
           if (!isFirstTab) {
                if (cd.isConnectingToInternet() ) {
                	// commitAllowingStateLoss lets the transaction run even after the activity has
                	// saved its state, at the cost of losing it if that state is restored.
                	getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AllRideTrips(),"RIDE NOW")
							.commitAllowingStateLoss();
                	isFirstTab = true;
                } else {
                    snackBarWithButton("No internet connection!" , "TRY AGAIN");
                }

            }
            break;

        case R.id.secondTab:
            tRideNow.setTextColor(getResources().getColor(R.color.white));
            tRideHistory.setTextColor(getResources().getColor(R.color.green));
           inow.setVisibility(View.INVISIBLE);
           ihistory.setVisibility(View.VISIBLE);
		  
           // Replaces the container only when a trip list was added earlier. The flag is cleared
           // afterwards even when offline, so the next tap on the first tab adds AllRideTrips
           // again.
           if (isFirstTab) {
                if (cd.isConnectingToInternet()) {
                	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RideMyRides())
				    .commitAllowingStateLoss();				    
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
            isFirstTab = false;
            break;

        default:
            break;
		}
	}

	
	
}
