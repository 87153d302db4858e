// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.ChatClient (SDK not served).
// A client of the in-memory ChatBackend: its identity comes from the access token, and it raises the
// ChatClientListener events on the main looper.
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChatClient {
    public enum SynchronizationStatus {
        STARTED(0), CHANNELS_COMPLETED(1), COMPLETED(2), FAILED(3);

        private final int value;

        SynchronizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, FATAL_ERROR }

    public static class Properties {
        private final String region;

        Properties(String region) {
            this.region = region;
        }

        public String getRegion() {
            return region;
        }

        public static class Builder {
            private String region = "us1";

            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            public Properties createProperties() {
                return new Properties(region);
            }
        }
    }

    interface Event {
        void fire(ChatClientListener listener);
    }

    private final Context context;
    private final Properties properties;
    private final String identity;
    private String token;
    private volatile ChatClientListener listener;
    private volatile boolean disposed;
    private final Map<String, Channel> heldChannels = new HashMap<>();
    private final Channels channels = new Channels(this);

    private ChatClient(Context context, String token, Properties properties) {
        this.context = context;
        this.token = token;
        this.properties = properties;
        this.identity = ChatBackend.identityOf(token);
    }

    /**
     * Any non-empty token succeeds here without being verified, and a token that is not a JWT
     * becomes the identity itself; the SDK rejects tokens the service does not accept.
     */
    public static void create(Context context, String token, Properties properties, final CallbackListener<ChatClient> listener) {
        if (token == null || token.isEmpty()) {
            ChatBackend.handler.post(() -> listener.onError(new ErrorInfo(401, "Access token is empty")));
            return;
        }
        final ChatClient client = new ChatClient(context, token, properties);
        ChatBackend.useService(token);
        new Thread(() -> {
            ChatBackend.pull();
            ChatBackend.clients.add(client);
            ChatBackend.follow();
            ChatBackend.handler.post(() -> listener.onSuccess(client));
        }, "ChatClient-create").start();
    }

    /**
     * Each call posts CONNECTED and COMPLETED at once; the SDK raises these only as its connection
     * and synchronization actually change.
     */
    public void setListener(ChatClientListener listener) {
        this.listener = listener;
        post(l -> l.onConnectionStateChange(ConnectionState.CONNECTED));
        post(l -> l.onClientSynchronization(SynchronizationStatus.COMPLETED));
    }

    public void removeListener() {
        listener = null;
    }

    public void dispose() {
        disposed = true;
        ChatBackend.clients.remove(this);
        synchronized (heldChannels) {
            for (Channel channel : heldChannels.values()) channel.removeAllListeners();
            heldChannels.clear();
        }
    }

    public Channels getChannels() {
        return channels;
    }

    public String getMyIdentity() {
        return identity;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Only stores the token and reports success; identity and followed service stay as created,
     * while the SDK has the service check the new token.
     */
    public void updateToken(String token, final StatusListener listener) {
        this.token = token;
        if (listener != null) ChatBackend.handler.post(listener::onSuccess);
    }

    void post(final Event event) {
        ChatBackend.handler.post(() -> {
            ChatClientListener current = listener;
            if (current != null && !disposed) event.fire(current);
        });
    }

    Channel heldChannel(String sid) {
        synchronized (heldChannels) {
            return heldChannels.get(sid);
        }
    }

    Channel forgetChannel(String sid) {
        synchronized (heldChannels) {
            return heldChannels.remove(sid);
        }
    }

    Channel channelFor(ChatBackend.ChannelState state) {
        synchronized (heldChannels) {
            Channel channel = heldChannels.get(state.sid);
            if (channel == null && !disposed) {
                channel = new Channel(this, state);
                heldChannels.put(state.sid, channel);
            }
            return channel != null ? channel : new Channel(this, state);
        }
    }
}
