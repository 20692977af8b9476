/*
 * Points the shared config at the application context, then listens for the service's play, stop
 * and buffering broadcasts to set the button's text. The button sends INTENT_PLAY or INTENT_PAUSE
 * depending on the config's requested state. The service is sent INTENT_START only when nothing is
 * playing. An INTENT_ALARM or INTENT_HISTORY launch puts the matching fragment in the container.
 */
package com.dorlaza.radio51409;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

/**
 * Main screen: the Play/Pause button, and the sleep timer or song history when the notification
 * asks for them.
 */
public class MainActivity extends Activity {
    private Button playButton;

    /**
     * Any action other than play and stop, that is buffering, shows "Buffering...".
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            } else {
                playButton.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context outlives this activity, so the singleton holds no destroyed
        // screen; it must be set before anything reads resources through the config.
        config.setParentContext(getApplicationContext());
        setContentView(R.layout.main);

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is already true while buffering, so a tap then sends pause.
                sendToPlayer(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // The service is already started and shows its state while the music plays.
        if (config.getIsMusicPlaying()) {
            playButton.setText("Pause");
        } else {
            sendToPlayer(PlayerService.INTENT_START);
        }

        // A launcher intent matches neither action, so the container keeps what the layout shows.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            showFragment(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
            showFragment(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast can reach this screen's button once it is being
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        // Each call reaches the service's onStartCommand, creating the service if it is not
        // running.
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void showFragment(Fragment fragment) {
        // replace leaves one fragment in the container, even when the activity is reopened with a
        // new intent.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
