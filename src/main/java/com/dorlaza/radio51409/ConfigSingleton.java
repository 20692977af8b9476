/*
 * Keeps one shared MediaPlayer and passes its prepared, completion and error events on to four
 * listeners that callers register. setParentContext must run before startMedia or any resource
 * getter, because they all read parentContext. Each listener must be set before its event can
 * fire, since the callbacks call it directly. isPlaying holds the requested state and turns true
 * before buffering ends, while getMediaPlayerPlaying asks the player itself. The sleep timer
 * stores its end as an elapsedRealtime instant, so the time left can be read at any moment without
 * counting ticks.
 */
package com.dorlaza.radio51409;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * App-wide state: the stream player and its events, the settings from res/values, and the sleep
 * timer that shuts playback down.
 */
public class ConfigSingleton {
    /**
     * Created lazily by getInstance; resetInstance drops it, so the next getInstance builds an
     * instance with no context, listeners, player or timer.
     */
    private static ConfigSingleton instance;

    /**
     * Volatile because receivers and the button read it without the lock; true means playback was
     * asked for, including while the stream still buffers.
     */
    public volatile boolean isPlaying = false;
    private Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * An absolute SystemClock.elapsedRealtime value in milliseconds, set only by
     * setCountDownTimer.
     */
    private long countDownEnd;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Prepares the stream asynchronously and starts it once prepared.
     */
    public synchronized void startMedia() {
        // Set before preparing, so a tap during buffering already reads as playing and
        // MainActivity sends INTENT_PAUSE.
        isPlaying = true;
        // Listeners are attached only when a player is built; after forceStop nulls it, the next
        // call builds and wires a new one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // Called after start, so the play event means audio has actually begun.
                    onPlayMediaListener.onPlay();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onAudioCutListener.onCompletion();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    connectionError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
        // reset puts the player back in its idle state, whatever state it was in, which
        // setDataSource requires.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            // Returns at once; playback begins in onPrepared above.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failing setDataSource takes the same path as a player error.
            connectionError();
        }
    }

    /**
     * Not synchronized itself; it runs inside startMedia's lock or from the player's error
     * callback.
     */
    private void connectionError() {
        isPlaying = false;
        mediaPlayer.reset();
        onConnectionErrorListener.onError();
    }

    /**
     * Resets rather than releases, so the next startMedia reuses the player and its listeners;
     * onStop fires even when no player exists yet.
     */
    public synchronized void stopMedia() {
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        onStopMediaListener.onStop();
    }

    /**
     * A reconnect is a full reset and prepare, the same as a start.
     */
    public void reconnectMedia() {
        startMedia();
    }

    /**
     * Releases the player, so that nothing is left preparing or playing.
     */
    public synchronized void forceStop() {
        // Unlike stopMedia, this calls no listener, so nothing is told that playback stopped.
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Synchronized so forceStop cannot release the player between the null check and isPlaying.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    /**
     * Starts the sleep timer, replacing one already running; when it runs out, PlayerService quits.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Cancelling first keeps one timer pending; setting 60000 and then 120000 leaves only the
        // 120000 one.
        cancelCountDownTimer();
        // For example, millis 120000 at elapsed 1000000 stores 1120000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every second but does nothing on them; screens read getCountDownRemains instead.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before quitting so getCountDownTimer reports no timer once it has fired.
                countDownTimer = null;
                // Quitting goes through PlayerService, not through this player.
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * For the end above, at elapsed 1061000 this returns 59000; it turns negative once the end has
     * passed.
     */
    public long getCountDownRemains() {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    /**
     * Does nothing when no timer is set.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
