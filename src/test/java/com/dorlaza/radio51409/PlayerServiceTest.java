/*
 * Drives the app through Phone with a twenty-second stream, checking together the button text, the
 * notification's info and actions, and the player's own state. Time moves only through
 * waitSeconds, so the timings below are simulated seconds. Each test ends by stopping the station
 * process and the app's looper threads.
 */
package com.dorlaza.radio51409;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerServiceTest {
    /**
     * Compared with one pixel of the notification's large icon to tell which image it shows.
     */
    private static final int ART_OF_FIRST_TRACK = Color.rgb(0, 200, 90);
    private static final int LOGO = Color.rgb(170, 30, 40);

    /**
     * Twenty seconds lets the audio-cut tests reach the stream's end in simulated time.
     */
    private final Phone phone = new Phone(20);

    /**
     * Joins the background loopers and stops the station so that no thread carries over into the
     * next test.
     */
    @After
    public void end() throws InterruptedException {
        phone.end();
    }

    /**
     * actions[1] is the middle action, after Alarm and before Song History, as the first test
     * checks.
     */
    private void assertPlaying() {
        assertEquals("Pause", phone.playButton().getText());
        assertEquals("Now Playing", phone.notificationInfo());
        assertEquals("Pause", phone.notification().actions[1].title);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    private void assertStopped() {
        assertEquals("Play", phone.playButton().getText());
        assertEquals("Stopped", phone.notificationInfo());
        assertEquals("Play", phone.notification().actions[1].title);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    private String title() {
        return phone.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private int largeIconColor() {
        return phone.notification().getLargeIcon().getBitmap().getPixel(1, 1);
    }

    @Test
    public void startShowsPlayButtonAndStoppedForegroundNotification() {
        phone.launch();

        assertEquals("Play", phone.playButton().getText());
        // The service went to the foreground with a stopped notification before anything was
        // played.
        Notification notification = shadowOf(phone.service.get()).getLastForegroundNotification();
        assertEquals("Stopped", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);
        assertEquals("Song History", notification.actions[2].title);
    }

    @Test
    public void playBuffersThenPlays() throws Exception {
        phone.launch();
        // Preparing takes half a second, so after a settle with no time passed the stream is still
        // buffering.
        phone.playButton().performClick();
        phone.settle();

        assertEquals("Buffering...", phone.playButton().getText());
        assertEquals("Buffering...", phone.notificationInfo());
        phone.waitSeconds(1);
        assertPlaying();
    }

    @Test
    public void pauseFromNotificationOrScreenStops() throws Exception {
        phone.launch();
        phone.play();
        // Pausing from the notification and from the screen must end in the same state.
        phone.press("Pause");
        assertStopped();

        phone.press("Play");
        phone.waitSeconds(1);
        assertPlaying();
        phone.playButton().performClick();
        phone.settle();
        assertStopped();
    }

    @Test
    public void cancelButtonQuits() throws Exception {
        phone.launch();
        // Opening the sleep timer while stopped sends INTENT_START again.
        phone.press("Alarm");
        phone.play();
        phone.press("Cancel");

        assertEquals("Play", phone.playButton().getText());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Cancel drops foreground and ends the service at once, while the notification is checked
        // only six seconds later.
        assertTrue(shadowOf(phone.service.get()).isForegroundStopped());
        assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
        phone.waitSeconds(6);
        assertNull(phone.notification());
    }

    @Test
    public void nowPlayingShowsTrackAndArtworkWhilePlayingAndLogoWhenStopped() throws Exception {
        // An hour per track keeps the first track current for the whole test.
        phone.station(3600).launch();
        phone.play();
        phone.waitSeconds(5);

        assertEquals("Midnight Drive", title());
        assertEquals("The Night Owls", phone.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ART_OF_FIRST_TRACK, largeIconColor());
        phone.press("Pause");
        phone.waitSeconds(5);
        // Once stopped, the title empties and the logo replaces the artwork.
        assertEquals("", title());
        assertEquals(LOGO, largeIconColor());
    }

    @Test
    public void artworkSetToNoneShowsLogoWhilePlaying() throws Exception {
        phone.station(3600).launch();
        phone.play();
        // Only the artwork string reads "none"; other resources pass through, and the switch comes
        // after play, so only later lookups see it.
        ConfigSingleton.getInstance().setParentContext(new ContextWrapper(phone.app) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.artwork ? "none" : super.getString(id);
                    }
                };
            }
        });
        phone.waitSeconds(5);

        assertEquals("Midnight Drive", title());
        assertEquals(LOGO, largeIconColor());
    }

    @Test
    public void unreachableStationLeavesNotificationAndHistoryAsTheyWere() throws Exception {
        // No station runs, so getDataFromServer returns null and playback goes on with an empty
        // title.
        phone.launch();
        phone.play();
        phone.waitSeconds(5);
        assertEquals("", title());
        assertPlaying();

        phone.press("Song History");
        phone.waitSeconds(1);
        assertEquals(0, ((android.widget.ListView) phone.activity.get().findViewById(R.id.lvMain)).getCount());
    }

    @Test
    public void audioCutShowsBufferingAndReconnects() throws Exception {
        phone.launch();
        phone.play();
        // The stream ends twenty seconds after it started, which shows buffering until the
        // reconnect within six more seconds.
        phone.waitSeconds(20);
        assertEquals("Buffering...", phone.playButton().getText());

        phone.waitSeconds(6);
        assertPlaying();
    }

    @Test
    public void reconnectGivesUpAfterFiveTriesFiveSecondsApart() throws Exception {
        phone.launch();
        phone.play();
        // Every later setDataSource for the stream now throws, so each reconnect ends in
        // connectionError.
        ShadowMediaPlayer.addException(phone.stream, new IOException("the stream is gone"));
        phone.waitSeconds(20);
        phone.waitSeconds(29);
        // After forty-nine more seconds it still buffers and two seconds later it has stopped,
        // which brackets the last of the tries.
        assertEquals("Buffering...", phone.playButton().getText());

        phone.waitSeconds(2);
        assertStopped();
    }

    @Test
    public void playerErrorShowsPlayInNotification() throws Exception {
        // The player reports an error two seconds into playback; only the notification's state is
        // checked here.
        phone.streamInfo.scheduleErrorAtOffset(2000, 1, 0);
        phone.launch();
        phone.play();
        assertPlaying();

        phone.waitSeconds(2);
        assertEquals("Stopped", phone.notificationInfo());
        assertEquals("Play", phone.notification().actions[1].title);
    }

    @Test
    public void ringingPhoneStopsPlaybackButIdleDoesNot() throws Exception {
        phone.launch();
        phone.play();
        // The same intent is sent twice; putExtra replaces the state between sends.
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phone.app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        phone.settle();
        assertPlaying();

        phone.app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        phone.settle();
        assertStopped();
    }

    @Test
    public void lostNetworkStopsPlaybackButConnectedDoesNot() throws Exception {
        phone.launch();
        phone.play();
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        phone.app.sendBroadcast(network.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        phone.settle();
        assertPlaying();

        phone.app.sendBroadcast(network.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        phone.settle();
        assertStopped();
    }

    @Test
    public void swipingAwayTearsEverythingDown() throws Exception {
        phone.launch();
        phone.play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called as the system would when the task is swiped away; the checks cover the player,
        // notification, service, receivers, singleton and process.
        phone.service.get().onTaskRemoved(new Intent());
        phone.settle();

        assertFalse(config.getMediaPlayerPlaying());
        assertNull(phone.notification());
        assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertNotSame(config, ConfigSingleton.getInstance());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Robolectric keeps the killed process running, and the updater posts no more.
        phone.waitSeconds(10);
        assertNull(phone.notification());
    }
}
