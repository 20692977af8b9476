/*
 * Checks the song history and sleep timer screens reached from the notification's actions. An
 * hour-long stream keeps the stream's end from interfering with the two-minute timer runs.
 * waitSeconds advances the simulated clock and lets the history and image threads finish.
 */
package com.dorlaza.radio51409;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * An hour-long stream never completes during these tests.
     */
    private final Phone phone = new Phone(3600);

    @After
    public void end() throws InterruptedException {
        phone.end();
    }

    private TextView view(int id) {
        return phone.activity.get().findViewById(id);
    }

    @Test
    public void songHistoryListsTracksPlayedBeforeWithArtwork() throws Exception {
        // Only the history is opened; nothing is played.
        phone.station(3600).launch();
        phone.press("Song History");
        phone.waitSeconds(2);

        ListView list = phone.activity.get().findViewById(R.id.lvMain);
        // Five rows: row 0 carries its artwork, and row 3 is the jingle, whose artist is empty.
        assertEquals(5, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("Slow Tide", ((TextView) first.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Sam Okafor", ((TextView) first.findViewById(R.id.songArtist)).getText().toString());
        ImageView image = first.findViewById(R.id.songImage);
        assertEquals(Color.rgb(200, 50, 180), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
        View jingle = list.getChildAt(3);
        assertEquals("Station Jingle", ((TextView) jingle.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("", ((TextView) jingle.findViewById(R.id.songArtist)).getText().toString());
    }

    @Test
    public void sleepTimerCountsDownResumesStopsAndShutsPlaybackDown() throws Exception {
        phone.launch();
        phone.play();
        phone.press("Alarm");
        ((NumberPicker) phone.activity.get().findViewById(R.id.minutePicker)).setValue(1);
        view(R.id.sleepTimerBtn).performClick();
        assertEquals("Sleep Timer Set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        phone.waitSeconds(1);
        assertEquals("00:00:59", view(R.id.sleepTimerView).getText().toString());

        // Reopening while the timer runs shows Stop and hides the picker.
        phone.press("Alarm");
        assertEquals("Stop", view(R.id.sleepTimerBtn).getText().toString());
        assertEquals(View.INVISIBLE, phone.activity.get().findViewById(R.id.minutePicker).getVisibility());
        // Opening the screen takes a moment of the time left.
        assertTrue(view(R.id.sleepTimerView).getText().toString().matches("00:00:5\\d"));
        // Stop cancels the timer, so sixty seconds later the music still plays.
        view(R.id.sleepTimerBtn).performClick();
        assertEquals("Start", view(R.id.sleepTimerBtn).getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        phone.waitSeconds(60);
        assertEquals("Pause", phone.playButton().getText());

        // Started again, the timer quits the service after sixty seconds and the button returns to
        // Start.
        view(R.id.sleepTimerBtn).performClick();
        assertNotNull(ConfigSingleton.getInstance().getCountDownTimer());
        phone.waitSeconds(60);
        assertEquals("Play", phone.playButton().getText());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
        assertEquals("Start", view(R.id.sleepTimerBtn).getText().toString());
    }

    @Test
    public void sleepTimerSetAgainReplacesTheOneRunning() throws Exception {
        phone.launch();
        phone.play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Set directly twice: only the 120000 timer stays pending.
        config.setCountDownTimer(60000, phone.app);
        config.setCountDownTimer(120000, phone.app);
        phone.waitSeconds(61);
        assertEquals("Pause", phone.playButton().getText());
        // 120000 minus 61 whole simulated seconds gives exactly 59000, because the clock moves
        // only in waitSeconds' steps.
        assertEquals(59000, config.getCountDownRemains());

        // At 121 seconds the second timer has fired, nulled itself and quit playback.
        phone.waitSeconds(60);
        assertEquals("Play", phone.playButton().getText());
        assertNull(config.getCountDownTimer());
    }
}
