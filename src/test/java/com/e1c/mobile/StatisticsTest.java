/*
 * Checks, under Robolectric, that the statistics component reads a provider settings file written
 * into the app's files directory, activates the AppMetrica library when that file names it, and
 * passes screens, events, purchases and flushes on to it. The tests compare everything recorded in
 * YandexMetrica.calls as one string. setUp clears the engine, the recorded calls and the static
 * statistics object, so each test starts with nothing recorded.
 */
package com.e1c.mobile;

import com.yandex.metrica.YandexMetrica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Before
    public void setUp() {
        Engine.reset();
        YandexMetrica.calls.clear();
        // The statistics object is static on App, so without this line an instance from an earlier
        // test would carry into the next one.
        App.sStatisticsAppMetricaObject = null;
    }

    /** Writes the settings file where the engine writes it. */
    private static void settings(String text) throws Exception {
        // The file goes under ProviderData in the files directory; mkdirs creates that folder in a
        // fresh app directory before the write.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ProviderData");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "stts_common_settings.dat"))) {
            writer.write(text);
        }
    }

    @Test
    public void theAppActivatesAppMetricaFromTheSettingsAndReportsToIt() throws Exception {
        settings("Provider=AppMetrica\nApplicationKey=key-1\n");
        // The settings are written before launch, and launching is what fills
        // App.sStatisticsAppMetricaObject; here it leads to the activate call that is recorded
        // first.
        Start.launch(null);
        StatisticsAppMetrica statistics = App.sStatisticsAppMetricaObject;
        statistics.setActive(true, true);
        statistics.postScreen("Main");
        statistics.postEvent("Order", "Paid", "onPaid");
        // The expected reportRevenue shows how these fields are used: gold becomes productID, USD
        // the currency, 990000 priceMicros and 2 the quantity. Result code 6 is the one that gets
        // reported.
        statistics.postPurchasesInformation(new String[]{"gold", "o1", "c2ln", "USD", "990000", "2"}, 6);
        // flush and the setActive(false) call that follows each send the events buffer, which is
        // why sendEventsBuffer appears twice before sending is switched off.
        statistics.flush();
        statistics.setActive(false, true);

        assertEquals("[[activate, YandexMetricaConfig{apiKey=key-1, statisticsSending=false, crashReporting=true,"
                + " nativeCrashReporting=true, locationTracking=true, logs=true}], [enableActivityAutoTracking],"
                + " [setStatisticsSending, true], [reportEvent, Main, ], [reportEvent, Order, {\"label\":\"Paid\", \"value\":\"onPaid\"}],"
                + " [reportRevenue, Revenue{priceMicros=990000, currency=USD, quantity=2, productID=gold, payload={\"source\":\"Google Play\"}}],"
                + " [sendEventsBuffer], [sendEventsBuffer], [setStatisticsSending, false]]", YandexMetrica.calls.toString());
    }

    @Test
    public void withoutTheSettingsOrForAnotherProviderNothingIsActivated() throws Exception {
        // No settings file exists at launch. The file written afterwards names another provider,
        // so a fresh start activates nothing either.
        App app = Start.launch(null);
        settings("ApplicationKey=key-1\nProvider=Other\n");
        new StatisticsAppMetrica(app).start();
        // A purchase that did not succeed (result code other than 6) is not reported.
        App.sStatisticsAppMetricaObject.postPurchasesInformation(new String[]{"gold", "o1", "c2ln", "USD", "990000", "2"}, 1);

        // The list is empty: there was no activation, and the purchase with result code 1 reported
        // nothing.
        assertEquals("[]", YandexMetrica.calls.toString());
    }
}
