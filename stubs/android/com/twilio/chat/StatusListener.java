// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.StatusListener (SDK not served).
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
