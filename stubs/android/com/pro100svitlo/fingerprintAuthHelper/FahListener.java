/*
 * Stand-in for the listener of the fingerprintAuthHelper library (com.pro100svitlo.fingerprintAuthHelper),
 * which no registry serves here. Written from the app's callers (PinTouchFragment).
 */
package com.pro100svitlo.fingerprintAuthHelper;

public interface FahListener {

    /**
     * Told when listening starts or stops; remainingTime is the lockout time left in milliseconds
     * (0 when not locked out).
     */
    void onFingerprintListening(boolean listening, long remainingTime);

    /**
     * Told of each scan: success, or an error type (FingerprintAuthHelper.AUTH_*) with the system's
     * message.
     */
    void onFingerprintStatus(boolean authSuccessful, int errorType, CharSequence errorMessage);
}
