/*
 * Acts only when EXTRA_NO_CONNECTIVITY is true; a missing extra counts as false, so broadcasts
 * that report a connection leave playback alone.
 */
package com.dorlaza.radio51409;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when connectivity is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            ConfigSingleton.getInstance().stopMedia();
        }
    }
}
