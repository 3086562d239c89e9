/*
 * Clears every entry of the app's named private SharedPreferences file whenever this receiver gets
 * a broadcast, whatever the intent.
 */
package com.sonyericsson.android.camera3d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MasterResetReceiver extends BroadcastReceiver {

    private static final String TAG = "MasterResetReceiver";

    private static final String SHARED_PREFERENCES_NAME = "com.sonyericsson.android.camera3d.shared_preferences";

    @Override
    public void onReceive(Context context, Intent intent) {
        resetPreferences(SHARED_PREFERENCES_NAME, context);
    }

    private static void resetPreferences(String Preferences, Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the clear is finished before onReceive returns.
        sharedpreferences.edit().clear().commit();
    }
}
