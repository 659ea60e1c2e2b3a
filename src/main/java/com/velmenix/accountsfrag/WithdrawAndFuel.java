package com.velmenix.accountsfrag;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velmenix.R;

// Withdraws wallet money to a bank account or spends it on fuel: hosts WithdrawFrag with the extras ("amt", "fromWithdraw")
public class WithdrawAndFuel extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null) {
            WithdrawFrag withdraw = new WithdrawFrag();
            // Extras pass through unchanged as WithdrawFrag's arguments, which reads "amt" and
            // "fromWithdraw".
            withdraw.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, withdraw).commit();
        }
    }
}
