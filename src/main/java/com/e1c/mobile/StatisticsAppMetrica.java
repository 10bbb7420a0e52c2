/*
 * Wraps the AppMetrica SDK as the statistics provider for an Activity. start reads a provider
 * settings file from the data directory. If that file names AppMetrica and gives an application
 * key, start activates the SDK with statistics sending off and activity auto-tracking on.
 * setActive then switches sending on or off, flushing buffered events before switching off, while
 * postScreen, postEvent and postPurchasesInformation report events and revenue. Every SDK call
 * sits in a try block whose failure is only logged. start resets both flags that setActive
 * compares against, and several members do nothing or return fixed values.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.support.annotation.Keep;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.Revenue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Currency;

@Keep
public class StatisticsAppMetrica {
    /**
     * Last sending state applied by setActive; start resets it to false and only setActive ever
     * sets it true.
     */
    public Activity m_activity;
    public boolean m_active;
    /**
     * start sets this to true before building the config, so crash reporting and native crash
     * reporting are both enabled whenever activation runs.
     */
    public boolean m_reportUncaughtExceptions;

    public StatisticsAppMetrica(Activity app) {
        m_activity = app;
        m_active = false;
        m_reportUncaughtExceptions = false;
    }

    public void start() {
        m_active = false;
        m_reportUncaughtExceptions = true;

        // An empty key, from a missing file, an IOException or settings naming another provider,
        // skips activation; the flags above are still reset.
        String appKey = getStatisticsKeyID();
        Utils.logQuietly(this + ".start appKey=" + appKey);

        if (appKey.length() > 0) {
            try {
                YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder(appKey);
                // Activation keeps statistics sending off; only a later setActive(true, …)
                // switches it on through setStatisticsSending.
                configBuilder.withStatisticsSending(false);
                configBuilder.withCrashReporting(m_reportUncaughtExceptions);
                configBuilder.withLogs();
                configBuilder.withNativeCrashReporting(m_reportUncaughtExceptions);
                configBuilder.withLocationTracking(true);
                YandexMetrica.activate(m_activity, configBuilder.build());
                YandexMetrica.enableActivityAutoTracking(m_activity.getApplication());
            } catch (Exception e) {
                Utils.logQuietly(this + ".onCreate() Initialzation AppMetrica fault");
            }
        }
    }

    private String getStatisticsKeyID() {
        String AppID = "";

        try {
            // Reads <data directory>/ProviderData/stts_common_settings.dat; a missing file throws
            // FileNotFoundException, which is an IOException, so the method then returns an empty
            // key.
            File sFile = new File(Utils.getDataDirectory() + "/ProviderData" + "/", "stts_" + "common" + "_settings.dat");
            FileReader sReader = new FileReader(sFile);
            BufferedReader sBuff = new BufferedReader(sReader);
            String sLine = new String();
            String sStr = new String();
            try {
                // readLine strips each line ending, so the text is rebuilt with a '\n' after every
                // line, and the final '\r' adds one more terminator after the last line.
                while ((sLine = sBuff.readLine()) != null)
                    sStr += sLine + '\n';
            } finally {
                sBuff.close();
            }
            sStr += '\r';

            final String kAppID = "ApplicationKey";
            final String kProviderName = "Provider";
            final String kProviderVal = "AppMetrica";

            Boolean bProvidersVal = false;
            String pair;
            String name;
            String value;

            int start = 0;
            int end;
            // Scans for runs of non-break characters: a run starts after a break that is followed
            // by a non-break, and ends where the next character is a break; i stops one short of
            // the end so charAt(i + 1) stays in range. For
            // "Provider=AppMetrica\nApplicationKey=k1\n\r" the first run is "Provider=AppMetrica",
            // the second "ApplicationKey=k1", and the method returns "k1".
            for (int i = 0; i < sStr.length() - 1; ++i) {
                if ((sStr.charAt(i) != '\r') && (sStr.charAt(i) != '\n')) {
                    if (((sStr.charAt(i + 1) != '\r') && (sStr.charAt(i + 1) != '\n')))
                        continue;
                    end = i + 1;
                    pair = sStr.substring(start, end);
                    // pos > 0 skips lines without '=' or with an empty name; the value is
                    // everything after the first '=', so it may itself contain '='.
                    int pos = pair.indexOf("=");
                    if (pos > 0) {
                        name = pair.substring(0, pos);
                        value = pair.substring(pos + 1);
                        if (name.equals(kProviderName)) {
                            // A Provider line with any other value ends the search with no key,
                            // even if a key line was already read.
                            if (!value.equals(kProviderVal)) {
                                Utils.logQuietly(this + "getStatisticsKeyID kProviderName name fault" + " (" + name + ")");
                                return "";
                            }

                            bProvidersVal = true;
                        }

                        if (name.equals(kAppID))
                            AppID = value;

                        // Returns as soon as a matching Provider line and a non-empty key have
                        // both been seen, in either order; if either is missing the loop runs out
                        // and the result is empty.
                        if (bProvidersVal && (AppID.length() > 0)) {
                            return AppID;
                        }
                    }
                }

                if ((sStr.charAt(i) == '\r') || (sStr.charAt(i) == '\n')) {
                    if ((sStr.charAt(i + 1) != '\r') && (sStr.charAt(i + 1) != '\n')) {
                        start = i + 1;
                    }
                }
            }
        } catch (IOException e) {
            Utils.logQuietly(this + ".getStatisticsKeyID: IOException: " + e.getMessage());
        }

        return "";
    }


    public boolean getActive() {
        return m_active;
    }

    public void flush() {
        try {
            YandexMetrica.sendEventsBuffer();
        } catch (Exception e) {
            Utils.logQuietly(this + ".flush() AppMetrica fault");
        }
    }

    public void setActive(boolean active, boolean reportUncaughtExceptions) {
        // Nothing is sent to the SDK when neither flag changes, e.g. setActive(false, true) right
        // after start.
        if (getActive() != active || m_reportUncaughtExceptions != reportUncaughtExceptions) {
            try {
                // Buffered events are flushed while sending is still on, before it is switched
                // off.
                if (getActive() && !active) {
                    YandexMetrica.sendEventsBuffer();
                }

                YandexMetrica.setStatisticsSending(m_activity, active);
            } catch (Exception e) {
                Utils.logQuietly(this + ".setActive() AppMetrica fault");
            }

            // The flags are stored even if the SDK call threw, so repeating the same call
            // afterwards does nothing.
            m_active = active;
            m_reportUncaughtExceptions = reportUncaughtExceptions;
        }
    }

    /**
     * purchases is read by position: product ID, order ID, signature, currency code, price in
     * micros and quantity at indices 0 to 5; only resultCode 6 reports anything.
     */
    public void postPurchasesInformation(String[] purchases, long resultCode) {
        if (resultCode == 6) {
            try {
                String productID = purchases[0];
                String orderID = purchases[1];
                String orderSignature = purchases[2];
                String currency = purchases[3];
                String price = purchases[4];
                String quantity = purchases[5];

                // Price is in millionths of a currency unit, so "1990000" with "USD" reports 1.99
                // USD; a non-numeric price or quantity, an unknown currency code or a short array
                // throws and is only logged.
                long priceInMicros = Long.parseLong(price);
                int quantityNumber = Integer.parseInt(quantity);

                Revenue.Builder builder = Revenue.newBuilderWithMicros(priceInMicros, Currency.getInstance(currency));

                builder.withProductID(productID);
                builder.withQuantity(quantityNumber);
                builder.withPayload("{\"source\":\"Google Play\"}");

                YandexMetrica.reportRevenue(builder.build());
            } catch (Exception e) {
                Utils.logQuietly(this + ".postPurchasesInformation() AppMetrica fault");
            }
        }
    }

    public void postErrorInformation(String err, boolean isError) {

    }

    public void setDispatchInterval(long interval) {

    }

    public void postScreen(String screenLabel) {
        try {
            // Each screen is reported as an event named by its label, with an empty attribute
            // string.
            YandexMetrica.reportEvent(screenLabel, "");
        } catch (Exception e) {
            Utils.logQuietly(this + ".postScreen() AppMetrica fault");
        }
    }

    public void postEvent(String category, String action, String callbackEventName) {
        String eventName = category;

        // For category "Menu", action "open" and callback "done" the event "Menu" gets attributes
        // {"label":"open", "value":"done"}.
        String attr = "{\"label\":\"" + action + "\", \"value\":\"" + callbackEventName + "\"}";

        try {
            YandexMetrica.reportEvent(eventName, attr);
        } catch (Exception e) {
            Utils.logQuietly(this + ".postEvent() AppMetrica fault");
        }
    }

    public void writeLog(int logLevel, String logMessage) {

    }

    /**
     * Reports support even when start found no key and the SDK was never activated.
     */
    public boolean isSupported() {
        return true;
    }

    public long getDispatchInterval() {
        return 0;
    }

    public void postApplicationLaunchParameters(String startupExtent) {

    }

    public void postExtension(String extension) {
    }
}
