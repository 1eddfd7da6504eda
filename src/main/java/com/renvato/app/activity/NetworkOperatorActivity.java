/*
 * Shows the current network operator name and the SIM operator name, read from TelephonyManager
 * each time the button is pressed.
 */
package com.renvato.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.renvato.R;

public class NetworkOperatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_networkinfo);
        
        final TextView simOperator = (TextView) findViewById(R.id.txt_sim_operator);
        final TextView netOperator = (TextView) findViewById(R.id.txt_network_operator);
        
        findViewById(R.id.btn_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading on each click shows the values at press time rather than when the screen
                // was created, and fills the two TextViews found in onCreate.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                netOperator.setText(telephonyManager.getNetworkOperatorName());
                simOperator.setText(telephonyManager.getSimOperatorName());
            }
        });
    }

}
