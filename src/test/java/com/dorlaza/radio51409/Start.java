/*
 * Runs a scripted session against the app: a Phone sized by the streamSeconds and trackSeconds
 * properties is launched, then each comma-separated step of the steps property is mapped to a tap,
 * a picker value, a wait, a broadcast, a task removal or a key press. Steps that click, broadcast
 * or remove the task are followed by settle. The state is printed after every step, and at the end
 * the screen is drawn into a bitmap and written out before end is called.
 */
package com.dorlaza.radio51409;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: the station stand-in runs, MainActivity is
 * launched as the launcher does, then the steps of -Dsteps are done (see the README). What the
 * screen and the notification show is printed after each step, and the screen is saved to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 3600 and 30 when a property is unset or not a number.
        Phone phone = new Phone(Integer.getInteger("streamSeconds", 3600)).station(Integer.getInteger("trackSeconds", 30));
        phone.launch();
        System.out.println(phone.describe());
        // With no steps property, split gives a single empty string, which matches no branch, so
        // one extra "> " line with the state is printed.
        for (String step : System.getProperty("steps", "").split(",")) {
            step = step.trim();
            // Read anew for every step, so each step searches whatever activity.get() returns at
            // that moment.
            View screen = phone.activity.get().getWindow().getDecorView();
            if (step.startsWith("tap ")) {
                // Only the first shown TextView whose text equals the rest of the step is clicked;
                // for "tap Play" that is the first view reading "Play", and when none matches
                // nothing is clicked but settle still runs.
                for (TextView view : phone.shown(screen, new java.util.ArrayList<TextView>())) {
                    if (view.getText().toString().equals(step.substring(4))) {
                        view.performClick();
                        break;
                    }
                }
                phone.settle();
            } else if (step.matches("(hour|minute)Picker=\\d+")) {
                // For "minutePicker=15" the name before "=" is resolved as an id in the app's
                // package and the picker is set to 15, without a settle afterwards.
                int id = phone.app.getResources().getIdentifier(step.split("=")[0], "id", phone.app.getPackageName());
                ((NumberPicker) screen.findViewById(id)).setValue(Integer.parseInt(step.split("=")[1]));
            } else if (step.matches("\\d+")) {
                // A bare number such as "10" is passed to waitSeconds as 10.
                phone.waitSeconds(Integer.parseInt(step));
            } else if (step.equals("ring")) {
                phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
                phone.settle();
            } else if (step.equals("offline")) {
                phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
                phone.settle();
            } else if (step.equals("swipe")) {
                phone.service.get().onTaskRemoved(new Intent());
                phone.settle();
            } else if (!step.isEmpty()) {
                // Any other non-empty step, such as a key name, goes to press unchanged.
                phone.press(step);
            }
            System.out.println("> " + step + "\n" + phone.describe());
        }
        View screen = phone.activity.get().getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the view must already be laid out:
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.end();
    }
}
