// Stand-in for the Twilio Programmable Chat Android SDK's com.twilio.chat.Member (SDK not served).
package com.twilio.chat;

public class Member {
    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX(0), LAST_CONSUMPTION_TIMESTAMP(1), ATTRIBUTES(2);

        private final int value;

        UpdateReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Channel channel;
    private final ChatBackend.MemberState state;

    Member(Channel channel, ChatBackend.MemberState state) {
        this.channel = channel;
        this.state = state;
    }

    public String getSid() {
        return state.sid;
    }

    public String getIdentity() {
        return state.identity;
    }

    public Channel getChannel() {
        return channel;
    }

    public Long getLastConsumedMessageIndex() {
        synchronized (ChatBackend.lock) {
            return state.lastConsumedMessageIndex;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Member && ((Member) other).state.sid.equals(state.sid) && ((Member) other).channel.equals(channel);
    }

    @Override
    public int hashCode() {
        return state.sid.hashCode();
    }
}
