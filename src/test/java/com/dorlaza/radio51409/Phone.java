package com.dorlaza.radio51409;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part under Robolectric: launches MainActivity, hands each service start to
 * PlayerService and each activity start to MainActivity, lets time pass, and runs the station
 * stand-in from stubs/.
 */
class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final DataSource stream = DataSource.toDataSource(app.getString(R.string.stream_url));
    final ShadowMediaPlayer.MediaInfo streamInfo;
    ServiceController<PlayerService> service;
    ActivityController<MainActivity> activity;
    private int startId;
    private Process station;

    /** The media player stand-in takes half a second to prepare the stream, which then plays for streamSeconds. */
    Phone(int streamSeconds) {
        // Each test gets a fresh singleton instead of the player, listeners and timer left by the
        // test before it in the same JVM.
        ConfigSingleton.resetInstance();
        // Duration and preparation delay in ms: for example, 20 seconds gives a 20000 ms stream
        // that completes 20 s after starting, and preparing takes 500 ms.
        streamInfo = new ShadowMediaPlayer.MediaInfo(streamSeconds * 1000, 500);
        ShadowMediaPlayer.addMediaInfo(stream, streamInfo);
    }

    Phone station(int secondsPerTrack) throws Exception {
        station = new ProcessBuilder("python3", "stubs/station.py", "8051", "" + secondsPerTrack)
                .redirectOutput(new File("target/station.log")).redirectErrorStream(true).start();
        // Tries 51 connects, 100 ms apart, about five seconds in all, then rethrows the last
        // failure.
        for (int tries = 0; ; tries++) {
            try {
                new Socket("localhost", 8051).close();
                return this;
            } catch (Exception e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Stops the station and the app's looper threads, which the process would take with it. */
    void end() throws InterruptedException {
        if (station != null) {
            station.destroy();
            station.waitFor();
        }
        // Quit and joined so their threads do not run on into the next test.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit();
                looper.getThread().join();
            }
        }
    }

    MainActivity launch(Intent intent) {
        // The notification's intents clear the task, so the screen before them goes.
        if (activity != null) {
            // Destroying the old screen also unregisters its receiver.
            activity.pause().stop().destroy();
        }
        // setup runs create, start and resume; settle then delivers the service starts this asked
        // for.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return activity.get();
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Plays the stream from the screen's button, until it really plays. */
    void play() throws InterruptedException {
        playButton().performClick();
        settle();
        // One second covers the 500 ms preparation delay, so the stream is playing afterwards.
        waitSeconds(1);
    }

    /** Runs what is due: the main thread, the app's looper threads, and every start asked for. */
    void settle() {
        // Three rounds, because one round's work can start a service that starts an activity, or
        // post more work.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    // Loopers whose thread has ended are skipped.
                    if (looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                } catch (NullPointerException e) {
                    // Robolectric lists a looper a moment before it can be idled: next round.
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // A service that has stopped itself is gone, and Android creates a new one.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    // The first start, or one after the service stopped itself, creates a new
                    // service.
                    service = Robolectric.buildService(PlayerService.class, intent).create();
                }
                // Each start gets the next id, as Android numbers them.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                launch(started);
            }
        }
    }

    /** Lets the seconds pass, one at a time, with the app's own threads (history, images) catching up. */
    void waitSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Moves the main looper's clock one second; the 50 ms of real sleep lets the
            // background threads finish their network work.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            settle();
        }
    }

    Button playButton() {
        return activity.get().findViewById(R.id.playButton);
    }

    Notification notification() {
        // Null when nothing is posted under this id, or once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    CharSequence notificationInfo() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    /** Presses the notification's action with this title, or its cancel button. */
    void press(String action) throws Exception {
        if (action.equals("Cancel")) {
            // Cancel is not among the actions; it sends the notification's delete intent.
            notification().deleteIntent.send();
        }
        // A title that matches no action sends nothing.
        for (Notification.Action each : notification().actions) {
            if (each.title.toString().equals(action)) {
                each.actionIntent.send();
            }
        }
        settle();
    }

    String describe() {
        StringBuilder text = new StringBuilder("screen:");
        for (TextView view : shown(activity.get().getWindow().getDecorView(), new ArrayList<TextView>())) {
            text.append(" [").append(view.getText()).append("]");
        }
        Notification n = notification();
        if (n == null) {
            return text.append("\nnotification: none").toString();
        }
        text.append("\nnotification: title \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append("\", text \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .append("\", info \"").append(n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)).append("\", actions");
        for (Notification.Action each : n.actions) {
            text.append(" [").append(each.title).append("]");
        }
        return text.toString();
    }

    /** The texts and buttons that the screen shows. */
    List<TextView> shown(View view, List<TextView> shown) {
        // Invisible or gone views and everything inside them are left out; buttons count, as they
        // are text views.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            shown.add((TextView) view);
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), shown);
            }
        }
        return shown;
    }
}
