// Stand-in for the Twilio AccessManager Android library's com.twilio.accessmanager.AccessManager (not served).
// Holds the access token, tells TokenUpdateListeners of each new one and, for a JWT with an "exp" claim,
// calls onTokenWillExpire three minutes before expiry and onTokenExpired at expiry (on the main looper).
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;

import com.twilio.chat.ChatBackend;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessManager {
    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String error);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }

    private static final long WILL_EXPIRE_MS = 3 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final List<TokenUpdateListener> tokenUpdateListeners = new CopyOnWriteArrayList<>();
    private final Runnable willExpire = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onTokenWillExpire(AccessManager.this);
        }
    };
    private final Runnable expired = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onTokenExpired(AccessManager.this);
        }
    };
    private volatile String token;

    public AccessManager(String token, Listener listener) {
        this.listener = listener;
        setToken(token);
    }

    public String getToken() {
        return token;
    }

    public void addTokenUpdateListener(TokenUpdateListener tokenUpdateListener) {
        tokenUpdateListeners.add(tokenUpdateListener);
    }

    public void removeTokenUpdateListener(TokenUpdateListener tokenUpdateListener) {
        tokenUpdateListeners.remove(tokenUpdateListener);
    }

    public void updateToken(String token) {
        setToken(token);
        for (TokenUpdateListener tokenUpdateListener : tokenUpdateListeners) tokenUpdateListener.onTokenUpdated(token);
    }

    private void setToken(String token) {
        this.token = token;
        handler.removeCallbacks(willExpire);
        handler.removeCallbacks(expired);
        JSONObject payload = ChatBackend.tokenPayload(token);
        long expiresAt = payload == null ? 0 : payload.optLong("exp") * 1000;
        if (expiresAt <= 0) return;
        long left = expiresAt - System.currentTimeMillis();
        if (left <= 0) {
            handler.post(expired);
        } else {
            handler.postDelayed(willExpire, Math.max(0, left - WILL_EXPIRE_MS));
            handler.postDelayed(expired, left);
        }
    }
}
