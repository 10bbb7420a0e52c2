// Stand-in for AppMetrica's YandexMetrica: sends nothing; records every call, in order, in a list a test can read.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class YandexMetrica {
    /** One entry per call: the method name, then its arguments (the context and application left out). */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    private static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        record("activate", config);
    }

    public static void enableActivityAutoTracking(Application application) {
        record("enableActivityAutoTracking");
    }

    public static void sendEventsBuffer() {
        record("sendEventsBuffer");
    }

    public static void setStatisticsSending(Context context, boolean enabled) {
        record("setStatisticsSending", enabled);
    }

    public static void reportRevenue(Revenue revenue) {
        record("reportRevenue", revenue);
    }

    public static void reportEvent(String eventName, String jsonValue) {
        record("reportEvent", eventName, jsonValue);
    }
}
