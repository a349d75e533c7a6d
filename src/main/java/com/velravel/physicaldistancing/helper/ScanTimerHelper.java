/*
 * Repeats a scan window: the listener is told when each window starts and, after durationSeconds,
 * when it stops; windows begin at once and then every periodSeconds.
 */
package com.velravel.physicaldistancing.helper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ScanTimerHelper {

    public interface Listener {
        void onScanDurationStart();

        void onScanDurationStop();
    }

    private Observable<Long> periodTimer;
    private Observable<Long> durationTimer;
    private Disposable scanPeriodSubscription;
    private Disposable scanDurationSubscription;
    private Listener listener;

    public ScanTimerHelper(int durationSeconds, int periodSeconds, Listener listener) {
        this.durationTimer = Observable.timer(durationSeconds, TimeUnit.SECONDS);
        this.periodTimer = Observable.interval(periodSeconds, TimeUnit.SECONDS);
        this.listener = listener;
    }

    private void scheduleScanDuration() {
        scanDurationSubscription = durationTimer.doOnSubscribe(disposable -> listener.onScanDurationStart())
                .subscribe(aLong -> listener.onScanDurationStop(), throwable -> {
                });
    }

    public void startScanPeriod() {
        // The first window opens on subscribe, since interval waits a full period before its first
        // tick; a duration of 10 and a period of 60 give windows at 0–10, 60–70 and 120–130
        // seconds. Errors are swallowed, and stopScanTimer must follow this call.
        scanPeriodSubscription = periodTimer.doOnSubscribe(disposable -> scheduleScanDuration())
                .subscribe(aLong -> scheduleScanDuration(), throwable -> {
                });
    }

    public void stopScanTimer() {
        scanDurationSubscription.dispose();
        scanPeriodSubscription.dispose();
    }
}
