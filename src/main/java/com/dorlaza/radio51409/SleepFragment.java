/*
 * Sleep timer screen: the user picks hours and minutes, the total is handed to ConfigSingleton,
 * and a local CountDownTimer shows the time left as hh:mm:ss. The button's text, "Start" or
 * "Stop", marks which of the two states is shown and decides what a tap does. When the config
 * already holds a timer, the screen opens in the countdown state, starting from that timer's
 * remaining time.
 */
package com.dorlaza.radio51409;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    NumberPicker hours, minutes;
    Button timerBtn;
    TextView sleepTimer, hourText, minuteText;
    View rootView;
    CountDownTimer countDownTimer;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // The ranges are 0–23 hours and 0–59 minutes without wrap-around, so the longest timer is
        // 23:59, or 86,340,000 ms.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);

        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // The display restarts from the config's remaining time, because the countdown of an
        // earlier view was cancelled in onDestroyView.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerBtn.getText() == "Stop") {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 h 30 min is 3,600,000 + 1,800,000 = 5,400,000 ms, and the same
                    // value goes to both the config and the display timer.
                    config.setCountDownTimer(
                            TimeUnit.HOURS.toMillis(hours.getValue()) +
                                    TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext()
                            );

                    startTimer(
                            TimeUnit.HOURS.toMillis(hours.getValue()) +
                                    TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });



        return rootView;
    }

    private void startTimer(long time) {
        // This timer only drives the display, ticking once a second; onFinish restores the pickers
        // and does not touch playback. A time of 0 finishes at once, because CountDownTimer calls
        // onFinish immediately when no time remains.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each field subtracts the larger units already shown: for 5,399,000 ms, hours are
                // 1, minutes 89 − 60 = 29 and seconds 5,399 − 5,340 = 59, which gives "01:29:59".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    /**
     * INVISIBLE rather than GONE keeps the pickers' space, so the layout does not shift between
     * the two states.
     */
    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg() {
        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        // The empty listener is enough, since the positive button dismisses the dialog on its own.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        // Get the AlertDialog from create()
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        // The countdown shows on this view only; reopening the screen starts one from the time
        // left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
