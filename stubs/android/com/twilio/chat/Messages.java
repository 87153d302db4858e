// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.Messages (SDK not served).
package com.twilio.chat;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** Stores this user's read horizon in the ChatBackend; the result is the count of messages after it. */
    public void setLastConsumedMessageIndexWithResult(long index, final CallbackListener<Long> listener) {
        String identity = channel.client.getMyIdentity();
        if (!ChatBackend.isMember(channel.getSid(), identity)) {
            ChatBackend.handler.post(() -> listener.onError(new ErrorInfo(50400, "User is not a member of channel " + channel.getSid())));
            return;
        }
        try {
            ChatBackend.clientChange(ChatBackend.event("setLastConsumedMessageIndex", channel.getSid(), identity).put("index", index));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        final long unconsumed = ChatBackend.unconsumedAfter(channel.getSid(), index);
        ChatBackend.handler.post(() -> listener.onSuccess(unconsumed));
    }
}
