// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.Channel (SDK not served).
// One client's view of a ChatBackend channel; its listeners get the channel events on the main looper.
package com.twilio.chat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public enum UpdateReason { ATTRIBUTES, FRIENDLY_NAME, UNIQUE_NAME, STATUS, LAST_MESSAGE, LAST_CONSUMED_MESSAGE_INDEX }

    public enum SynchronizationStatus { NONE, IDENTIFIER, METADATA, ALL, FAILED }

    interface Event {
        void fire(ChannelListener listener);
    }

    final ChatClient client;
    final ChatBackend.ChannelState state;
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Member> members = new HashMap<>();
    private final Messages messages = new Messages(this);

    Channel(ChatClient client, ChatBackend.ChannelState state) {
        this.client = client;
        this.state = state;
    }

    public String getSid() {
        return state.sid;
    }

    public String getFriendlyName() {
        synchronized (ChatBackend.lock) {
            return state.friendlyName;
        }
    }

    public JSONObject getAttributes() {
        synchronized (ChatBackend.lock) {
            return state.attributes != null ? state.attributes : new JSONObject();
        }
    }

    public void addListener(ChannelListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public Messages getMessages() {
        return messages;
    }

    /** Tells the other members that this client's user is typing. */
    public void typing() {
        ChatBackend.clientChange(ChatBackend.event("typing", state.sid, client.getMyIdentity()));
    }

    /**
     * Always ALL in this stub, with nothing to synchronize; the SDK reports the channel's actual
     * synchronization progress, which can be below ALL.
     */
    public SynchronizationStatus getSynchronizationStatus() {
        return SynchronizationStatus.ALL;
    }

    Member member(ChatBackend.MemberState memberState) {
        synchronized (members) {
            Member member = members.get(memberState.sid);
            if (member == null) {
                member = new Member(this, memberState);
                members.put(memberState.sid, member);
            }
            return member;
        }
    }

    void post(final Event event) {
        ChatBackend.handler.post(() -> {
            for (ChannelListener listener : listeners) event.fire(listener);
        });
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Channel && ((Channel) other).client == client && ((Channel) other).state.sid.equals(state.sid);
    }

    @Override
    public int hashCode() {
        return state.sid.hashCode();
    }

    @Override
    public String toString() {
        return "Channel(" + state.sid + ")";
    }
}
