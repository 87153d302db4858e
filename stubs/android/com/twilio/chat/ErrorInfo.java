// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.ErrorInfo (SDK not served).
package com.twilio.chat;

public class ErrorInfo {
    private final int status;
    private final String message;

    public ErrorInfo(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + " " + message;
    }
}
