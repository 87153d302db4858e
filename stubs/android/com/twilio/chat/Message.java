// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.Message (SDK not served).
package com.twilio.chat;

import org.json.JSONObject;

public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    private final Channel channel;
    private final ChatBackend.MessageState state;

    Message(Channel channel, ChatBackend.MessageState state) {
        this.channel = channel;
        this.state = state;
    }

    public String getSid() {
        return state.sid;
    }

    public String getChannelSid() {
        return channel.getSid();
    }

    public Channel getChannel() {
        return channel;
    }

    public long getMessageIndex() {
        return state.index;
    }

    public String getAuthor() {
        return state.author;
    }

    public JSONObject getAttributes() {
        return state.attributes != null ? state.attributes : new JSONObject();
    }
}
