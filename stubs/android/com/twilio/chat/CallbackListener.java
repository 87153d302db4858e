// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.CallbackListener (SDK not served).
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
