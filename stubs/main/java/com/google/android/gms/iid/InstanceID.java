// Stand-in for Google Play services' InstanceID: one token per sender and scope, generated once and kept in the
// app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Makes a random local token, never throwing; the real one fetches it from the server.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
