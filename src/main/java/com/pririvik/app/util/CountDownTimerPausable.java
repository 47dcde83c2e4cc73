package com.pririvik.app.util;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that can be paused: start() after pause() goes on from the time left at the
 * last tick.
 */
public abstract class CountDownTimerPausable {

    private final long countDownInterval;
    private long millisRemaining;
    private CountDownTimer timer;
    private boolean paused;

    public CountDownTimerPausable(long millisInFuture, long countDownInterval) {
        this.millisRemaining = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Also safe while running: the running countdown is replaced, not doubled.
     */
    public void start() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(millisRemaining, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisRemaining = millisUntilFinished;
                CountDownTimerPausable.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                millisRemaining = 0;
                CountDownTimerPausable.this.onFinish();
            }
        }.start();
        paused = false;
    }

    public void pause() {
        if (timer != null) {
            timer.cancel();
        }
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }
}
