/*
 * Retries a dropped stream on its own looper thread: every 5 s it reconnects unless the player is
 * playing again, up to five tries at 5, 10, 15, 20 and 25 s. If the player is playing at any
 * check, the loop ends; if it is still silent at the 30 s check, the media is stopped and forced
 * off.
 */
package com.dorlaza.radio51409;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        // A one-element array, so the anonymous runnable can change the try count.
        final int[] timesTried = {0};
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    h.getLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
