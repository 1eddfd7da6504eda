/*
 * Taps the get button of the network operator screen and checks that it shows the network and SIM
 * operator names set on Robolectric's TelephonyManager shadow.
 */
package com.renvato.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.renvato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkOperatorActivityTest {

    @Test
    public void tapShowsNetworkAndSimOperatorNames() {
        NetworkOperatorActivity activity = Robolectric.setupActivity(NetworkOperatorActivity.class);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The names are set after setup and before the tap, so the texts checked below come from a
        // read made by the tap.
        shadowOf(telephony).setNetworkOperatorName("Net One");
        shadowOf(telephony).setSimOperatorName("Sim Two");

        activity.findViewById(R.id.btn_get).performClick();

        assertEquals("Net One", ((TextView) activity.findViewById(R.id.txt_network_operator)).getText().toString());
        assertEquals("Sim Two", ((TextView) activity.findViewById(R.id.txt_sim_operator)).getText().toString());
    }
}
