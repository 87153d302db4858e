/*
 * Stand-in for FingerprintAuthHelper of the fingerprintAuthHelper library
 * (com.pro100svitlo.fingerprintAuthHelper), which no registry serves here. It hands on to Android's
 * FingerprintManager and keeps the lockout countdown the callers show. Only the members the app calls.
 */
package com.pro100svitlo.fingerprintAuthHelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

public class FingerprintAuthHelper {

    /** A finger was read but not recognised, or another scan error. */
    public static final int AUTH_NOT_RECOGNIZED = 206;
    /** Too many failed scans: the sensor is locked out for a while. */
    public static final int AUTH_TOO_MANY_TRIES = 207;

    /** How long the system locks the sensor out after too many tries. */
    private static final long LOCKOUT_MILLIS = 30 * 1000L;
    private static final String KEY_LOCKED_UNTIL = "com.pro100svitlo.fingerprintAuthHelper.LOCKED_UNTIL";

    private final Context context;
    private final FahListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CancellationSignal cancellationSignal;
    private long lockedUntil;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            long remaining = getRemainingLockout();
            listener.onFingerprintListening(false, remaining);
            if (remaining > 0) {
                handler.postDelayed(this, Math.min(1000L, remaining));
            }
        }
    };

    private FingerprintAuthHelper(Context context, FahListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private FingerprintManager manager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isHardwareEnable() {
        FingerprintManager manager = manager();
        return manager != null && manager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        FingerprintManager manager = manager();
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /** True when a scan can start now: sensor, enrolled finger, permission and no lockout. */
    public boolean canListen() {
        return isHardwareEnable() && isFingerprintEnrolled()
                && context.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && getRemainingLockout() == 0;
    }

    /** Starts a scan; the result goes to the listener. Throws SecurityException without the permission. */
    public void startListening() {
        FingerprintManager manager = manager();
        if (manager == null || getRemainingLockout() > 0) {
            listener.onFingerprintListening(false, getRemainingLockout());
            return;
        }
        stopListening();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                listener.onFingerprintStatus(true, -1, null);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFingerprintStatus(false, AUTH_NOT_RECOGNIZED, null);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onFingerprintStatus(false, AUTH_NOT_RECOGNIZED, helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                cancellationSignal = null;
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    return; // stopped by stopListening
                }
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    lockedUntil = System.currentTimeMillis() + LOCKOUT_MILLIS;
                    listener.onFingerprintStatus(false, AUTH_TOO_MANY_TRIES, errString);
                    handler.removeCallbacks(countdown);
                    countdown.run();
                } else {
                    listener.onFingerprintStatus(false, AUTH_NOT_RECOGNIZED, errString);
                }
            }
        }, handler);
        listener.onFingerprintListening(true, 0);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            listener.onFingerprintListening(false, getRemainingLockout());
        }
    }

    public void onDestroy() {
        stopListening();
        handler.removeCallbacks(countdown);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(KEY_LOCKED_UNTIL, lockedUntil);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        lockedUntil = savedInstanceState.getLong(KEY_LOCKED_UNTIL, 0);
        if (getRemainingLockout() > 0) {
            handler.removeCallbacks(countdown);
            countdown.run();
        }
    }

    private long getRemainingLockout() {
        return Math.max(0, lockedUntil - System.currentTimeMillis());
    }

    public static class Builder {
        private final Context context;
        private final FahListener listener;

        public Builder(Context context, FahListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(context, listener);
        }
    }
}
