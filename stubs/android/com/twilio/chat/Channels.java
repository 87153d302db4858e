// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.Channels (SDK not served).
package com.twilio.chat;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** Looks the channel up in the ChatBackend; an unknown sid gets onError. */
    public void getChannel(final String channelSid, final CallbackListener<Channel> listener) {
        final ChatBackend.ChannelState state = ChatBackend.find(channelSid);
        if (state == null) {
            ChatBackend.handler.post(() -> listener.onError(new ErrorInfo(50300, "Channel not found: " + channelSid)));
        } else {
            final Channel channel = client.channelFor(state);
            ChatBackend.handler.post(() -> listener.onSuccess(channel));
        }
    }
}
