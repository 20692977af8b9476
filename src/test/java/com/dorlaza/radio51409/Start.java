package com.dorlaza.radio51409;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: the station stand-in runs, MainActivity is
 * launched as the launcher does, then each step of -Dsteps is done: "tap" taps the screen's button,
 * a number lets that many seconds pass, "Cancel" presses the notification's cancel button, and any
 * other word presses the notification's action of that title. What the screen and the notification
 * show is printed after each step, and the screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone(Integer.getInteger("streamSeconds", 3600)).station(Integer.getInteger("trackSeconds", 30));
        phone.launch();
        System.out.println(phone.describe());
        for (String step : System.getProperty("steps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            } else if (step.equals("tap")) {
                phone.playButton().performClick();
                phone.settle();
            } else if (step.matches("\\d+")) {
                phone.waitSeconds(Integer.parseInt(step));
            } else {
                phone.press(step);
            }
            System.out.println("> " + step + "\n" + phone.describe());
        }
        View screen = phone.activity.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.end();
    }
}
