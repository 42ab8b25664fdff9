package lib.util;

/**
 * A countdown on the main looper, like android.os.CountDownTimer, that also calls onStart when
 * started. onTick runs at once on start and then every countDownInterval until onFinish.
 * Create it on a thread with a Looper (normally the main thread).
 */
public abstract class CountDown {

    private final android.os.CountDownTimer timer;

    public CountDown(long millisInFuture, long countDownInterval) {
        timer = new android.os.CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountDown.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                CountDown.this.onFinish();
            }
        };
    }

    public void start() {
        onStart();
        timer.start();
    }

    /**
     * Stops the ticks; onFinish is not called.
     */
    public void cancel() {
        timer.cancel();
    }

    public abstract void onStart();

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
