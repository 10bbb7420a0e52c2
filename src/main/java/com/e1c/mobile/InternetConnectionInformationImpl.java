/*
 * Reports the current network state as plain integers: the active connection's type, whether
 * mobile data is roaming, and an expected speed figure looked up from the connection type and
 * mobile subtype. Each query reads the active network afresh. The ConnectivityManager is obtained
 * once, from App.sActivity in the constructor, so an activity must exist when the object is
 * created.
 */
package com.e1c.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;

public class InternetConnectionInformationImpl
{
    public ConnectivityManager connectivityManager;

    @Keep
    public InternetConnectionInformationImpl()
    {
        connectivityManager = (ConnectivityManager)App.sActivity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    @Keep
    public int getInternetConnectionType()
    {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        // -1 means no connected network. Otherwise the result is the ConnectivityManager TYPE_
        // constant, e.g. TYPE_WIFI.
        int internetConnectionType = -1;
        if (networkInfo != null &&
            networkInfo.isConnected())
        {
            internetConnectionType = networkInfo.getType();
        }

        return internetConnectionType;
    }

    @Keep
    public int getRoamingUsage()
    {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        // 2 means not on a connected mobile network, 0 means mobile and roaming, and 1 means
        // mobile without roaming.
        int roamingUsage = 2;
        if (networkInfo != null &&
            networkInfo.isConnected() &&
            networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            if (networkInfo.isRoaming())
                roamingUsage = 0;
            else
                roamingUsage = 1;
        }
        return roamingUsage;
    }

    @Keep
    public int getExpectedConnectionSpeed()
    {
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        // Stays 0 when nothing is connected or the network is neither Wi-Fi nor mobile. Wi-Fi
        // always gets a fixed 2000.
        int result = 0;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            final int networkType = activeNetwork.getType();
            final int subType = activeNetwork.getSubtype();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                result = 2000;
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    // Each mobile subtype maps to a fixed figure. An unknown subtype gets 1000,
                    // the same value that unlisted subtypes start with.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        result = 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        result = 100;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        result = 75;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        result = 3700;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        result = 40;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        result = 700;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        result = 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        result = 75;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        result = 8000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        result = 1200;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        result = 12000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        result = 25;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        result = 5000;
                        break;
                    default:
                        // Unlisted subtypes start at 1000. On HONEYCOMB and later, LTE and HSPAP
                        // raise it to 15000 and EHRPD to 1500; any other subtype keeps 1000.
                        result = 1000;
                        // These network types are only known on newer platform versions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            switch (subType) {
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    result = 15000;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    result = 1500;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    result = 15000;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                }
            }
        return result;
    }
}
