/*
 * Runs the radio player as a started foreground service whose single media-style notification
 * carries the controls. Intents handled in onStartCommand start, play, pause or quit playback
 * through the shared ConfigSingleton. The listeners set in bindAudioEvents turn its playback
 * events into notification changes, media session states and local broadcasts. A background looper
 * thread polls the "NowPlaying" API every five seconds and writes title, artist and artwork into
 * the same notification builder. The network and phone-state receivers are registered in onCreate
 * and stay registered until a quit or task removal.
 */
package com.dorlaza.radio51409;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * ACTION_MAIN, INTENT_ALARM and INTENT_HISTORY are set on intents that open MainActivity; the
     * start, play, pause and quit actions are the ones onStartCommand handles.
     */
    public static final String ACTION_MAIN = "com.dorlaza.radio51409.player.action.main";
    public static final String INTENT_START = "com.dorlaza.radio51409.player.intent.start";
    public static final String INTENT_PLAY = "com.dorlaza.radio51409.player.intent.play";
    public static final String INTENT_PAUSE = "com.dorlaza.radio51409.player.intent.pause";
    public static final String INTENT_ALARM = "com.dorlaza.radio51409.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.dorlaza.radio51409.player.intent.history";
    public static final String INTENT_QUIT = "com.dorlaza.radio51409.player.intent.quit";

    /**
     * These go out through LocalBroadcastManager, so only receivers inside this app see them;
     * BROADCAST_UPDATE follows each now playing refresh that parsed without error.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.dorlaza.radio51409.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.dorlaza.radio51409.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.dorlaza.radio51409.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.dorlaza.radio51409.player.broadcast.update";

    /**
     * The one id used by startForeground and by every notify call, so each update replaces the
     * same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Shared by all notification methods. The state methods replace its three actions and status
     * text, while getUpdatedNotification sets title, artist and icon, so each kind of change keeps
     * the values set by the other.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    /**
     * Bitmaps keyed by URL; getBitmapFromURL returns a cached bitmap before touching the network.
     */
    private MemoryCache cache = new MemoryCache();
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * The current updater thread; it is replaced on every INTENT_START and interrupted on
     * teardown.
     */
    private Thread thread = null;
    private MediaSessionCompat mSession;

    /**
     * Called when the user swipes the app away from recent tasks: stops the media, removes the
     * notification, tears down the receivers and the updater, stops the service and resets the
     * shared config, then ends the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stop media player
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);


        stopUpdaterAndReceivers();


        stopForeground(true);

        stopSelf();

        ConfigSingleton.resetInstance();


        super.onTaskRemoved(rootIntent);
        // Killing the process also ends the updater and any reconnect thread, and nothing after
        // this line runs, which is why super is called first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Ends the updater thread and unregisters both receivers, on quitting or on being swiped away.
     */
    private void stopUpdaterAndReceivers() {
        if (thread != null) {
            // Interrupting only sets a flag; the updater notices it at its next 5 s tick, quits
            // its looper and ends.
            thread.interrupt();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second teardown (a quit followed by a task removal) is caught and
        // printed here instead of crashing.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();


        // Both receivers stay registered until onTaskRemoved or INTENT_QUIT.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));



        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a fresh task, because CLEAR_TASK
        // combined with NEW_TASK clears any existing task first.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);


        // The MediaStyle cancel button sends INTENT_QUIT back to this service.
        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction(INTENT_QUIT);
        PendingIntent stopPIntent = PendingIntent.getService(this, 0,
                stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm and history intents share request code 0 but differ in action, so they yield
        // two separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // one.
        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.alarmIntent = PendingIntent.getActivity(this, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0,
                historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Notification channels exist only from Android O onward. The id must match the one passed
        // to the builder below, which older versions ignore. IMPORTANCE_LOW posts the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String id = "media_playback_channel";
            // The user-visible name of the channel.
            CharSequence name = "Playback Notification";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Its token is passed to the MediaStyle notification; the session's playback state is set
        // in onStartCommand and in the bindAudioEvents listeners.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                        | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);




        // Built once and reused: title and text start empty until the updater fills them, and
        // setOngoing keeps the user from swiping the notification away. Compact view indices 0, 1
        // and 2 point at the alarm, play-or-pause and history actions, which each state method
        // adds in that order.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp) // Small icon for notification.
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(
                        new MediaStyle()
                                .setCancelButtonIntent(stopPIntent)
                                .setShowCancelButton(true)
                                .setShowActionsInCompactView(0,1,2)
                                .setMediaSession(mSession.getSessionToken())
                )

                .setContentInfo("Stopped")
                .setShowWhen(false);


        super.onCreate();
    }


    /**
     * Builds the stopped state. The old actions are cleared first, since addAction appends and the
     * list would otherwise grow on every call; then alarm, play and history are added. The play
     * PendingIntent uses flags 0, so an existing one with the same action is reused unchanged.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Shows the same buttons as the stopped state, so play can be pressed again while buffering;
     * only the status text differs, rendered in bold from HTML.
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle action becomes Pause, which sends INTENT_PAUSE to this service.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pausePIntent = PendingIntent.getService(this, 0,
                pauseIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }


    /**
     * Changes only the title, text and large icon on the shared builder, so the current actions
     * and status text carry over; a null bitmap removes the large icon.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap bitmap) {
        return builder.setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(bitmap);
    }

    /**
     * Called from the updater thread; posting under the same id replaces the visible notification.
     */
    private void updateNowPlaying(String title, String artist, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, bitmap).build());
    }




    /**
     * Handles the player actions; on start, runs the player as a foreground service and
     * starts the thread that keeps the notification updated with now playing information.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY delivers a null intent, which does nothing here until a new
        // action arrives.
        if (intent != null && intent.getAction() != null) {

            configSingleton.setParentContext(getBaseContext());

            if (intent.getAction().equals(INTENT_START)) {

                // Going foreground first, with the stopped notification, keeps the service running
                // while the app is in the background.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                // Every INTENT_START starts a new updater thread and rebinds the listeners; the
                // earlier thread is interrupted, so that it ends.
                if (thread != null) {
                    thread.interrupt();
                }
                startUpdaterThread();

                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                // The UI and the session are told about buffering before startMedia runs, and the
                // buffering notification is posted after it; the Pause notification comes later,
                // from the play listener.
                final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();


                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0f).build()));
                    configSingleton.startMedia();


                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());


            }

            // Only the media is stopped here; any notification, session or broadcast change comes
            // from the stop listener set in bindAudioEvents.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // The notification is removed, the updater thread ends and the receivers and the
            // media session are released.
            if (intent.getAction().equals(INTENT_QUIT)) {
                // The media stops before the session is released. Unlike onTaskRemoved, this path
                // neither resets the config nor kills the process.
                configSingleton.stopMedia();
                stopUpdaterAndReceivers();
                mSession.release();
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    /**
     * Wire up the listeners that trigger notification change.
     */
    private void bindAudioEvents() {
        // One PlaybackState builder is shared by all the listeners, and every state they set uses
        // position 0 and speed 0.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) keeps the notification showing while the service leaves
                // the foreground state.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0f).build()));



            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Pause is offered only once audio actually plays; until then the buffering
                // notification from INTENT_PLAY stays.
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0f).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error brings back the Play button, but it sends no stop broadcast
                // and makes no session change.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                // Each cut starts its own ReconnectThread, which retries every 5 s up to five
                // times and stops playback if the stream does not return.
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Background thread that updates the notification every 5 seconds.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                // The looper on this thread lets the Handler post delayed work to it; Looper.loop
                // blocks until the runnable quits the looper.
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once interrupted, the thread ends here without posting again.
                        if (Thread.currentThread().isInterrupted()) {
                            h.getLooper().quit();
                            return;
                        }
                        if (configSingleton.isPlaying) {
                            final JSONObject data = APIManager.getDataFromServer("NowPlaying");

                            // A null response skips this round, and the next tick tries again.
                            if (data != null) {
                                try {
                                    final JSONObject json = data.getJSONObject("current_track");
                                    String title;
                                    String artist;
                                    // The title is "artist - title". With "A - B - C", artist is A
                                    // and title is "B - C"; with no separator, the whole string is
                                    // the title.
                                    if (!json.getString("title").contains(" - ")) {
                                        title = json.getString("title");
                                        artist = "";
                                    } else {
                                        // Because the limit is positive, trailing empty parts are
                                        // kept: "Artist - " gives artist "Artist" and an empty
                                        // title.
                                        String[] dataSplit = json.getString("title").split(" - ", 2);
                                        if (dataSplit.length != 0) {
                                            if (dataSplit.length == 1) {
                                                title = dataSplit[0];
                                                artist = "";
                                            } else {
                                                title = dataSplit[1];
                                                artist = dataSplit[0];
                                            }

                                        } else {
                                            title = "";
                                            artist = "";
                                        }
                                    }

                                    // Station artwork is used only for a live stream whose artwork
                                    // setting is set and not "none"; otherwise the logo is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) { // Use API image
                                        updateNowPlaying(title, artist, getBitmapFromURL(json.getString("artwork_url_large")));

                                    } else {
                                        // Use default
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));

                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While nothing plays, title and artist are cleared and the logo is
                            // shown again on every tick.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // The first run comes 5 s after start and each later one 5 s after the
                        // previous run ends, so network time adds to the period.
                        if (!thread.isInterrupted())
                            h.postDelayed(this, 5000);

                    }
                }, 5000);
                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Runs on the updater thread, since it can block on the network. A cache hit returns at once;
     * a miss downloads and decodes the image and caches the result. Any IOException, a malformed
     * URL included, returns null, which clears the large icon.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap myBitmap = cache.get(src);
            if (myBitmap != null)
                return myBitmap;

            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(src, myBitmap);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
