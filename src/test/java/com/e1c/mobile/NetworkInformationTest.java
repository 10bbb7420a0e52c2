/*
 * Checks what InternetConnectionInformationImpl reports for the active network: connection type,
 * roaming usage and expected speed. The five networks in the array are set in turn as active on
 * the ConnectivityManager shadow.
 */
package com.e1c.mobile;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkInformationTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void theEngineLearnsTheConnectionTypeRoamingAndSpeedClass() throws Exception {
        Start.launch(null);
        // Built after launch; its connectivityManager field is the manager whose shadow the loop
        // changes.
        InternetConnectionInformationImpl information = new InternetConnectionInformationImpl();
        NetworkInfo roamingLte = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, State.CONNECTED);
        roamingLte.setRoaming(true);
        // In order: roaming LTE, home EDGE, connected Wi-Fi, disconnected Wi-Fi, and no active
        // network at all.
        NetworkInfo[] networks = {roamingLte,
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, State.CONNECTED),
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED),
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED),
                null};
        StringBuilder answers = new StringBuilder();
        for (NetworkInfo network : networks) {
            shadowOf(information.connectivityManager).setActiveNetworkInfo(network);
            answers.append(information.getInternetConnectionType()).append(' ').append(information.getRoamingUsage())
                    .append(' ').append(information.getExpectedConnectionSpeed()).append(';');
        }
        // Each entry reads type, roaming, speed. Mobile is type 0 and Wi-Fi 1. Roaming gives 0 for
        // the roaming network, 1 for the home mobile one and 2 without a mobile connection. LTE
        // gets 15000, EDGE 75 and Wi-Fi 2000. A disconnected network and null both give -1, 2, 0.
        assertEquals("0 0 15000;0 1 75;1 2 2000;-1 2 0;-1 2 0;", answers.toString());
    }
}
