// Stand-in for the Twilio Programmable Chat service itself (not an SDK class; the SDK is not served): an
// in-process, in-memory store of channels, members, messages and typing. The app's server (or whatever
// plays it) changes it through the public static methods, or through apply(event); every ChatClient in the
// process then gets the events the real service would push (raised on the main looper, as the SDK does).
// When the system property "twilio.chat.service" or the access token (its JWT payload's
// grants.chat.service_url) names an out-of-process service, the changes come from there instead:
// GET {url}/events?after={last id} answers {"events": [event...]}, each event being {"id", "op",
// "channelSid", "identity", "attributes", "friendlyName", "index"} with op one of the public method names
// below; a client's own typing and read horizon are POSTed to {url}/events as such an event and come back
// through the same feed. A new client first catches up with the feed (raising nothing), as the SDK
// synchronizes before it is ready.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatBackend {
    /** Typing ends this long after the member's last typing() call. */
    public static final long TYPING_TIMEOUT_MS = 5000;

    static final Object lock = new Object();
    static final Map<String, ChannelState> channels = new LinkedHashMap<>();
    static final List<ChatClient> clients = new CopyOnWriteArrayList<>();
    static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> typingEnds = new HashMap<>();
    private static long nextSid = 1;

    /** Base URL of an out-of-process chat service, or null when the changes are made in-process. */
    public static volatile String serviceUrl = System.getProperty("twilio.chat.service");
    private static final long POLL_INTERVAL_MS = 300;
    private static Thread poller;
    private static long lastEventId;
    private static final Object pullLock = new Object();

    static final class ChannelState {
        final String sid;
        JSONObject attributes;
        String friendlyName;
        final Map<String, MemberState> members = new LinkedHashMap<>();
        final List<MessageState> messages = new ArrayList<>();

        ChannelState(String sid) {
            this.sid = sid;
        }
    }

    static final class MemberState {
        final String sid;
        final String identity;
        Long lastConsumedMessageIndex;

        MemberState(String sid, String identity) {
            this.sid = sid;
            this.identity = identity;
        }
    }

    static final class MessageState {
        final String sid;
        final long index;
        final String author;
        final JSONObject attributes;

        MessageState(String sid, long index, String author, JSONObject attributes) {
            this.sid = sid;
            this.index = index;
            this.author = author;
            this.attributes = attributes;
        }
    }

    private ChatBackend() {
    }

    static String newSid(String prefix) {
        synchronized (lock) {
            return prefix + String.format("%032x", nextSid++);
        }
    }

    static ChannelState find(String sid) {
        synchronized (lock) {
            return channels.get(sid);
        }
    }

    /** Creates (or replaces the attributes and name of) the channel with this sid. */
    public static void createChannel(String sid, JSONObject attributes, String friendlyName) {
        synchronized (lock) {
            ChannelState state = channels.get(sid);
            if (state == null) {
                state = new ChannelState(sid);
                channels.put(sid, state);
            }
            state.attributes = attributes;
            state.friendlyName = friendlyName;
        }
    }

    public static void deleteChannel(String sid) {
        synchronized (lock) {
            if (channels.remove(sid) == null) return;
        }
        for (final ChatClient client : clients) {
            final Channel channel = client.forgetChannel(sid);
            if (channel != null) client.post(l -> l.onChannelDeleted(channel));
        }
    }

    /** Adds a member; its own clients get onChannelJoined, clients holding the channel onMemberAdded. */
    public static void addMember(String channelSid, String identity) {
        final ChannelState state;
        final MemberState member;
        synchronized (lock) {
            state = channels.get(channelSid);
            if (state == null || state.members.containsKey(identity)) return;
            member = new MemberState(newSid("MB"), identity);
            state.members.put(identity, member);
        }
        for (final ChatClient client : clients) {
            final Channel channel = client.heldChannel(channelSid);
            if (channel != null) channel.post(l -> l.onMemberAdded(channel.member(member)));
            if (identity.equals(client.getMyIdentity())) client.post(l -> l.onChannelJoined(client.channelFor(state)));
        }
    }

    /** Removes a member; clients holding the channel get onMemberDeleted. */
    public static void removeMember(String channelSid, String identity) {
        final MemberState member;
        synchronized (lock) {
            ChannelState state = channels.get(channelSid);
            member = state == null ? null : state.members.remove(identity);
        }
        if (member == null) return;
        endTyping(channelSid, member);
        for (final ChatClient client : clients) {
            final Channel channel = client.heldChannel(channelSid);
            if (channel != null) channel.post(l -> l.onMemberDeleted(channel.member(member)));
        }
    }

    /** Appends a message with the next index; clients holding the channel get onMessageAdded. */
    public static void postMessage(String channelSid, String authorIdentity, JSONObject attributes) {
        final MessageState message;
        synchronized (lock) {
            ChannelState state = channels.get(channelSid);
            if (state == null) return;
            long index = state.messages.isEmpty() ? 0 : state.messages.get(state.messages.size() - 1).index + 1;
            message = new MessageState(newSid("IM"), index, authorIdentity, attributes);
            state.messages.add(message);
        }
        for (final ChatClient client : clients) {
            final Channel channel = client.heldChannel(channelSid);
            if (channel != null) channel.post(l -> l.onMessageAdded(new Message(channel, message)));
        }
    }

    /**
     * The member is typing: other clients holding the channel get onTypingStarted once, and
     * onTypingEnded TYPING_TIMEOUT_MS after the last call.
     */
    public static void typing(final String channelSid, String identity) {
        final MemberState member;
        final boolean started;
        synchronized (lock) {
            ChannelState state = channels.get(channelSid);
            member = state == null ? null : state.members.get(identity);
            if (member == null) return;
            final String key = channelSid + "/" + member.sid;
            Runnable previous = typingEnds.remove(key);
            started = previous == null;
            if (previous != null) handler.removeCallbacks(previous);
            Runnable end = () -> endTyping(channelSid, member);
            typingEnds.put(key, end);
            handler.postDelayed(end, TYPING_TIMEOUT_MS);
        }
        if (!started) return;
        for (final ChatClient client : clients) {
            final Channel channel = client.heldChannel(channelSid);
            if (channel != null && !member.identity.equals(client.getMyIdentity()))
                channel.post(l -> l.onTypingStarted(channel, channel.member(member)));
        }
    }

    private static void endTyping(String channelSid, final MemberState member) {
        synchronized (lock) {
            Runnable end = typingEnds.remove(channelSid + "/" + member.sid);
            if (end == null) return;
            handler.removeCallbacks(end);
        }
        for (final ChatClient client : clients) {
            final Channel channel = client.heldChannel(channelSid);
            if (channel != null && !member.identity.equals(client.getMyIdentity()))
                channel.post(l -> l.onTypingEnded(channel, channel.member(member)));
        }
    }

    /**
     * Sets a member's last consumed message index; clients holding the channel get onMemberUpdated.
     * Returns the number of messages after that index, or -1 when the identity is not a member.
     */
    public static long setLastConsumedMessageIndex(String channelSid, String identity, long index) {
        final MemberState member;
        long unconsumed = 0;
        synchronized (lock) {
            ChannelState state = channels.get(channelSid);
            member = state == null ? null : state.members.get(identity);
            if (member == null) return -1;
            member.lastConsumedMessageIndex = index;
            for (MessageState message : state.messages) if (message.index > index) unconsumed++;
        }
        for (final ChatClient client : clients) {
            final Channel channel = client.heldChannel(channelSid);
            if (channel != null)
                channel.post(l -> l.onMemberUpdated(channel.member(member), Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX));
        }
        return unconsumed;
    }

    /** Applies one change given as an event (see the top of this file). */
    public static void apply(JSONObject event) {
        String sid = event.optString("channelSid");
        String identity = event.optString("identity");
        switch (event.optString("op")) {
            case "createChannel":
                createChannel(sid, event.optJSONObject("attributes"), event.optString("friendlyName", null));
                break;
            case "deleteChannel":
                deleteChannel(sid);
                break;
            case "addMember":
                addMember(sid, identity);
                break;
            case "removeMember":
                removeMember(sid, identity);
                break;
            case "postMessage":
                postMessage(sid, identity, event.optJSONObject("attributes"));
                break;
            case "typing":
                typing(sid, identity);
                break;
            case "setLastConsumedMessageIndex":
                setLastConsumedMessageIndex(sid, identity, event.optLong("index"));
                break;
        }
    }

    /** A change a client makes: applied here, or sent to the out-of-process service. */
    static void clientChange(final JSONObject event) {
        if (serviceUrl == null) {
            apply(event);
            return;
        }
        new Thread(() -> {
            try {
                request("POST", serviceUrl + "/events", event.toString());
            } catch (Exception e) {
                android.util.Log.w("ChatBackend", "Sending " + event + " failed", e);
            }
        }, "ChatBackend-send").start();
    }

    /**
     * Follows the service the token names (or the system property): another service than the one
     * followed so far starts over with an empty store.
     */
    static void useService(String token) {
        String url = System.getProperty("twilio.chat.service");
        JSONObject payload = tokenPayload(token);
        JSONObject grants = payload == null ? null : payload.optJSONObject("grants");
        JSONObject chat = grants == null ? null : grants.optJSONObject("chat");
        if (url == null && chat != null) url = chat.optString("service_url", null);
        if (url == null || url.equals(serviceUrl)) return;
        synchronized (pullLock) {
            serviceUrl = url;
            lastEventId = 0;
            synchronized (lock) {
                channels.clear();
            }
        }
    }

    /** Applies the service's events not seen yet (to the clients registered now). */
    static void pull() {
        synchronized (pullLock) {
            if (serviceUrl == null) return;
            try {
                JSONArray events = new JSONObject(request("GET", serviceUrl + "/events?after=" + lastEventId, null)).optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    lastEventId = Math.max(lastEventId, event.optLong("id"));
                    apply(event);
                }
            } catch (Exception e) {
                android.util.Log.w("ChatBackend", "Reading " + serviceUrl + " failed", e);
            }
        }
    }

    /** Starts following the out-of-process service, if there is one, while any client is open. */
    static void follow() {
        synchronized (lock) {
            if (serviceUrl == null || poller != null) return;
            poller = new Thread(() -> {
                while (true) {
                    synchronized (lock) {
                        if (clients.isEmpty()) {
                            poller = null;
                            return;
                        }
                    }
                    pull();
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "ChatBackend-follow");
            poller.setDaemon(true);
            poller.start();
        }
    }

    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) result.write(buffer, 0, n);
            }
            return result.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** An event for apply/clientChange. */
    static JSONObject event(String op, String channelSid, String identity) {
        try {
            return new JSONObject().put("op", op).put("channelSid", channelSid).put("identity", identity);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Messages after index in the channel. */
    static long unconsumedAfter(String channelSid, long index) {
        long unconsumed = 0;
        synchronized (lock) {
            ChannelState state = channels.get(channelSid);
            if (state != null) for (MessageState message : state.messages) if (message.index > index) unconsumed++;
        }
        return unconsumed;
    }

    static boolean isMember(String channelSid, String identity) {
        synchronized (lock) {
            ChannelState state = channels.get(channelSid);
            return state != null && state.members.containsKey(identity);
        }
    }

    /** The access token's JWT payload, or null when the token is not a JWT. */
    public static JSONObject tokenPayload(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The identity an access token grants: the JWT's grants.identity, else the token itself. */
    static String identityOf(String token) {
        JSONObject payload = tokenPayload(token);
        JSONObject grants = payload == null ? null : payload.optJSONObject("grants");
        String identity = grants == null ? null : grants.optString("identity", null);
        return identity != null ? identity : token;
    }
}
