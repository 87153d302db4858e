/*
 * The stand-in server's chat endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply. Its state (chat.json): "chatUsers" (numeric chat id -> Email, Name, Title;
 * the name of a user who signs in comes from auth.json's "users"), "chatChannels" (id -> channel with Key = its
 * Twilio sid, Members/FormerMembers ids, Muted ids, LastConsumed id -> message index, Reports) and
 * "chatMessages" (channel id -> messages in Index order).
 * It also plays the Twilio chat service: every change is appended to "chatEvents", which the Twilio stand-in
 * (stubs/android/com/twilio/chat/ChatBackend) follows through GET twilio/events?after=N; its clients post their
 * typing and read horizons to POST twilio/events. The chat token names that feed and the user's identity.
 */
package com.prilavik.stub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(StubServer s) {
        try {
            seedEvents(s);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.route("POST", "chat/token/1", call -> {
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            // Unlike a Twilio access token, whose chat grant names a service_sid and whose payload
            // also names the issuing key and account, this payload holds only three things: the
            // identity (the signed-in user's chat id from me), an expiry of now plus
            // settings.tokenLifetimeSeconds, and a service_url that points the chat client at this
            // server's twilio/ routes.
            JSONObject payload = new JSONObject()
                    .put("grants", new JSONObject().put("identity", String.valueOf(me(s, call)))
                            .put("chat", new JSONObject().put("service_url", s.baseUrl() + "/twilio")))
                    .put("exp", System.currentTimeMillis() / 1000 + s.db.getJSONObject("settings").getLong("tokenLifetimeSeconds"));
            // The header declares alg none, and the third segment is a random UUID in base64url
            // rather than the HS256 signature over header and payload that Twilio issues, so the
            // token carries no signature over its contents.
            String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            return StubServer.Reply.json(new JSONObject().put("token", token + b64.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))));
        });
        s.route("GET", "chat/User/Channels", call -> {
            long me = me(s, call);
            JSONArray result = new JSONArray();
            JSONObject channels = s.table("chatChannels");
            for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
                JSONObject channel = channels.getJSONObject(ids.next());
                if (has(channel.getJSONArray("Members"), me)) result.put(channelJson(s, channel, me));
            }
            return StubServer.Reply.json(result);
        });
        s.route("GET", "chat/User/Channels/(\\d+)", call -> {
            JSONObject channel = member(s, call);
            return channel == null ? StubServer.Reply.status(404, "No conversation " + call.group(1)) : StubServer.Reply.json(channelJson(s, channel, me(s, call)));
        });
        s.route("POST", "chat/Channels", call -> {
            long me = me(s, call);
            JSONObject request = call.json();
            JSONArray members = request.optJSONArray("members");
            int type = request.optInt("channelType", 1);
            String name = request.optString("friendlyName").trim();
            if (members == null || members.length() == 0) return StubServer.Reply.status(400, "A conversation needs members");
            for (int i = 0; i < members.length(); i++) {
                if (!s.table("chatUsers").has(String.valueOf(members.getLong(i)))) return StubServer.Reply.status(400, "Unknown user " + members.get(i));
            }
            if (type != 2 && name.isEmpty()) return StubServer.Reply.status(400, "A group conversation needs a name");
            if (request.optBoolean("join", true) && !has(members, me)) members.put(me);
            JSONObject channels = s.table("chatChannels");
            long id = 0;
            for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
                JSONObject channel = channels.getJSONObject(ids.next());
                id = Math.max(id, channel.getLong("Id"));
                // A direct conversation between the same two people is opened again, not made twice.
                JSONArray existing = channel.getJSONArray("Members");
                if (type == 2 && channel.getInt("ChannelType") == 2 && existing.length() == members.length()
                        && has(existing, members.getLong(0)) && has(existing, members.getLong(members.length() - 1))) {
                    return StubServer.Reply.json(channelJson(s, channel, me));
                }
            }
            id++;
            JSONObject channel = new JSONObject().put("Id", id).put("Title", name).put("Key", String.format("CH%032x", id))
                    .put("ChannelType", type).put("DateCreated", now()).put("CreatedBy", me).put("Members", members)
                    .put("FormerMembers", new JSONArray()).put("Muted", new JSONArray()).put("LastConsumed", new JSONObject())
                    .put("Reports", new JSONArray());
            channels.put(String.valueOf(id), channel);
            s.table("chatMessages").put(String.valueOf(id), new JSONArray());
            event(s, "createChannel", channel.getString("Key"), null, "attributes", new JSONObject().put("ChannelId", id), "friendlyName", name);
            for (int i = 0; i < members.length(); i++) event(s, "addMember", channel.getString("Key"), members.get(i));
            return StubServer.Reply.json(channelJson(s, channel, me));
        });
        s.route("GET", "chat/Channels/(\\d+)/Messages", call -> {
            JSONObject channel = member(s, call);
            if (channel == null) return StubServer.Reply.status(404, "No conversation " + call.group(1));
            long me = me(s, call);
            long lastReadByOthers = -1;
            JSONObject consumed = channel.getJSONObject("LastConsumed");
            for (Iterator<String> ids = consumed.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (!id.equals(String.valueOf(me))) lastReadByOthers = Math.max(lastReadByOthers, consumed.getLong(id));
            }
            JSONArray messages = new JSONArray();
            JSONArray stored = s.table("chatMessages").getJSONArray(call.group(1));
            for (int i = 0; i < stored.length(); i++) messages.put(stored.getJSONObject(i));
            return StubServer.Reply.json(new JSONObject().put("LastReadByOthers", lastReadByOthers)
                    .put("Members", actors(s, channel.getJSONArray("Members")))
                    .put("FormerMembers", actors(s, channel.getJSONArray("FormerMembers")))
                    .put("Messages", messages));
        });
        s.route("GET", "chat/Channels/(\\d+)/Messages/(\\d+)", call -> {
            if (member(s, call) == null) return StubServer.Reply.status(404, "No conversation " + call.group(1));
            JSONArray stored = s.table("chatMessages").getJSONArray(call.group(1));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject message = stored.getJSONObject(i);
                if (message.getLong("Id") == Long.parseLong(call.group(2))) return StubServer.Reply.json(messageJson(s, message));
            }
            return StubServer.Reply.status(404, "No message " + call.group(2));
        });
        s.route("POST", "chat/Channels/(\\d+)/(Message|RichMessage)", call -> {
            JSONObject channel = member(s, call);
            if (channel == null) return StubServer.Reply.status(400, "You are not a member of this conversation");
            JSONObject message = new JSONObject();
            if (call.group(2).equals("Message")) {
                message.put("Message", String.valueOf(new JSONTokener(call.text()).nextValue()));
            } else {
                JSONObject parts = multipart(call);
                JSONObject file = parts.optJSONObject("Attachment");
                message.put("Message", parts.optString("Message"));
                if (file != null) {
                    message.put("Attachments", new JSONArray().put(new JSONObject().put("FileName", file.getString("FileName"))
                            .put("FileId", UUID.randomUUID().toString()).put("MimeType", file.getString("MimeType"))
                            .put("Size", file.getInt("Size"))));
                }
            }
            if (message.getString("Message").isEmpty() && !message.has("Attachments")) return StubServer.Reply.status(400, "The message is empty");
            JSONArray stored = s.table("chatMessages").getJSONArray(call.group(1));
            long id = 0;
            JSONObject all = s.table("chatMessages");
            for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
                JSONArray list = all.getJSONArray(ids.next());
                for (int i = 0; i < list.length(); i++) id = Math.max(id, list.getJSONObject(i).getLong("Id"));
            }
            long me = me(s, call);
            message.put("Id", id + 1).put("Index", stored.length()).put("ActorId", me).put("Date", now()).put("Type", 0)
                    .put("ClientPostId", call.query.getOrDefault("clientPostId", ""));
            stored.put(message);
            event(s, "postMessage", channel.getString("Key"), me, "attributes", new JSONObject()
                    .put("ChannelId", channel.getLong("Id")).put("MessageId", id + 1).put("ClientPostId", message.getString("ClientPostId")));
            return StubServer.Reply.json(messageJson(s, message));
        });
        s.route("POST", "chat/Channels/(\\d+)/Leave", call -> {
            JSONObject channel = member(s, call);
            if (channel == null) return StubServer.Reply.status(404, "No conversation " + call.group(1));
            if (channel.getInt("ChannelType") == 2) return StubServer.Reply.status(400, "A direct conversation can't be left");
            long me = me(s, call);
            JSONArray members = channel.getJSONArray("Members");
            for (int i = 0; i < members.length(); i++) if (members.getLong(i) == me) members.remove(i);
            channel.getJSONArray("FormerMembers").put(me);
            event(s, "removeMember", channel.getString("Key"), me);
            return StubServer.Reply.json(true);
        });
        s.route("POST", "chat/Channels/(\\d+)/Invite", call -> {
            JSONObject channel = member(s, call);
            if (channel == null) return StubServer.Reply.status(404, "No conversation " + call.group(1));
            JSONArray invited = new JSONArray(call.text());
            JSONArray members = channel.getJSONArray("Members");
            for (int i = 0; i < invited.length(); i++) {
                if (!s.table("chatUsers").has(String.valueOf(invited.getLong(i)))) return StubServer.Reply.status(400, "Unknown user " + invited.get(i));
            }
            for (int i = 0; i < invited.length(); i++) {
                if (has(members, invited.getLong(i))) continue;
                members.put(invited.getLong(i));
                event(s, "addMember", channel.getString("Key"), invited.getLong(i));
            }
            return StubServer.Reply.json(channelJson(s, channel, me(s, call)));
        });
        s.route("POST", "chat/Channels/(\\d+)/reportabuse", call -> {
            JSONObject channel = member(s, call);
            if (channel == null) return StubServer.Reply.status(404, "No conversation " + call.group(1));
            channel.getJSONArray("Reports").put(new JSONObject().put("By", me(s, call)).put("Date", now()));
            return StubServer.Reply.json(true);
        });
        // The body is the new notify setting: false mutes the conversation for this user.
        s.route("POST", "chat/Channels/(\\d+)/Notify/?", call -> {
            JSONObject channel = member(s, call);
            if (channel == null) return StubServer.Reply.status(404, "No conversation " + call.group(1));
            long me = me(s, call);
            JSONArray muted = channel.getJSONArray("Muted");
            for (int i = 0; i < muted.length(); i++) if (muted.getLong(i) == me) muted.remove(i);
            if (!Boolean.parseBoolean(call.text().trim())) muted.put(me);
            return StubServer.Reply.json(channelJson(s, channel, me));
        });
        s.route("GET", "chat/Users", call -> {
            String search = call.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
            long me = me(s, call);
            JSONArray result = new JSONArray();
            JSONObject users = s.table("chatUsers");
            for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
                long id = Long.parseLong(ids.next());
                JSONObject actor = actor(s, id);
                if (id != me && (actor.getString("Name").toLowerCase(Locale.ROOT).contains(search)
                        || actor.getString("Email").toLowerCase(Locale.ROOT).contains(search))) result.put(actor);
            }
            return StubServer.Reply.json(result);
        });
        s.route("GET", "chat/Users/Names", call -> StubServer.Reply.json(actors(s, new JSONArray(call.query.getOrDefault("jsonArray", "[]")))));
        // The Twilio service's event feed and what its clients send (typing, read horizon).
        s.open("GET", "twilio/events", call -> {
            long after = Long.parseLong(call.query.getOrDefault("after", "0"));
            JSONArray events = new JSONArray();
            synchronized (s.db) {
                JSONArray all = s.list("chatEvents");
                for (int i = (int) Math.max(0, after); i < all.length(); i++) events.put(all.get(i));
            }
            return StubServer.Reply.json(new JSONObject().put("events", events));
        });
        s.open("POST", "twilio/events", call -> {
            JSONObject sent = call.json();
            if (sent.optString("op").equals("setLastConsumedMessageIndex")) {
                for (Iterator<String> ids = s.table("chatChannels").keys(); ids.hasNext(); ) {
                    JSONObject channel = s.table("chatChannels").getJSONObject(ids.next());
                    if (channel.getString("Key").equals(sent.optString("channelSid"))) {
                        channel.getJSONObject("LastConsumed").put(sent.optString("identity"), sent.optLong("index"));
                    }
                }
            }
            JSONObject event = event(s, sent.optString("op"), sent.optString("channelSid"), sent.optString("identity"), "index", sent.opt("index"));
            return StubServer.Reply.json(new JSONObject().put("id", event.getLong("id")));
        });
    }

    /** The feed starts with the seeded channels, members, messages and read horizons. */
    private static void seedEvents(StubServer s) throws JSONException {
        JSONObject channels = s.table("chatChannels");
        for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
            JSONObject channel = channels.getJSONObject(ids.next());
            String sid = channel.getString("Key");
            event(s, "createChannel", sid, null, "attributes", new JSONObject().put("ChannelId", channel.getLong("Id")),
                    "friendlyName", channel.getString("Title"));
            JSONArray members = channel.getJSONArray("Members");
            for (int i = 0; i < members.length(); i++) event(s, "addMember", sid, members.get(i));
            JSONArray messages = s.table("chatMessages").optJSONArray(String.valueOf(channel.getLong("Id")));
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                event(s, "postMessage", sid, message.get("ActorId"), "attributes", new JSONObject()
                        .put("ChannelId", channel.getLong("Id")).put("MessageId", message.getLong("Id")).put("ClientPostId", ""));
            }
            JSONObject consumed = channel.getJSONObject("LastConsumed");
            for (Iterator<String> who = consumed.keys(); who.hasNext(); ) {
                String id = who.next();
                event(s, "setLastConsumedMessageIndex", sid, id, "index", consumed.getLong(id));
            }
        }
    }

    /** Appends a Twilio event (with the given extra keys and values) to the feed; its id is its position (from 1). */
    private static JSONObject event(StubServer s, String op, String sid, Object identity, Object... extra) throws JSONException {
        synchronized (s.db) {
            JSONArray all = s.list("chatEvents");
            JSONObject event = new JSONObject().put("id", all.length() + 1).put("op", op).put("channelSid", sid);
            if (identity != null) event.put("identity", String.valueOf(identity));
            for (int i = 0; i < extra.length; i += 2) event.putOpt((String) extra[i], extra[i + 1]);
            all.put(event);
            return event;
        }
    }

    /** The signed-in user's chat id; a user chat has not seen yet gets the next id. */
    private static long me(StubServer s, StubServer.Call call) throws JSONException {
        JSONObject users = s.table("chatUsers");
        long max = 0;
        for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (users.getJSONObject(id).getString("Email").equalsIgnoreCase(call.user)) return Long.parseLong(id);
            max = Math.max(max, Long.parseLong(id));
        }
        users.put(String.valueOf(max + 1), new JSONObject().put("Email", call.user));
        return max + 1;
    }

    /** The conversation of the path's first group, when the signed-in user is one of its members. */
    private static JSONObject member(StubServer s, StubServer.Call call) throws JSONException {
        JSONObject channel = s.table("chatChannels").optJSONObject(call.group(1));
        return channel != null && has(channel.getJSONArray("Members"), me(s, call)) ? channel : null;
    }

    private static boolean has(JSONArray ids, long id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) if (ids.getLong(i) == id) return true;
        return false;
    }

    private static JSONObject actor(StubServer s, long id) throws JSONException {
        JSONObject user = s.table("chatUsers").getJSONObject(String.valueOf(id));
        JSONObject account = s.table("users").optJSONObject(user.getString("Email"));
        String name = account != null && account.has("FullName") ? account.getString("FullName") : user.optString("Name", user.getString("Email"));
        return new JSONObject().put("Id", id).put("Name", name).put("Email", user.getString("Email")).put("Title", user.optString("Title"));
    }

    private static JSONArray actors(StubServer s, JSONArray ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            if (s.table("chatUsers").has(String.valueOf(ids.getLong(i)))) result.put(actor(s, ids.getLong(i)));
        }
        return result;
    }

    private static JSONObject messageJson(StubServer s, JSONObject message) throws JSONException {
        return new JSONObject(message.toString()).put("Actor", actor(s, message.getLong("ActorId")));
    }

    /** A conversation as its member [me] sees it: a direct one is titled with the other member's name. */
    private static JSONObject channelJson(StubServer s, JSONObject channel, long me) throws JSONException {
        JSONArray members = channel.getJSONArray("Members");
        String title = channel.getString("Title");
        if (channel.getInt("ChannelType") == 2) {
            for (int i = 0; i < members.length(); i++) if (members.getLong(i) != me) title = actor(s, members.getLong(i)).getString("Name");
        }
        JSONArray messages = s.table("chatMessages").optJSONArray(String.valueOf(channel.getLong("Id")));
        long consumed = channel.getJSONObject("LastConsumed").optLong(String.valueOf(me), -1);
        int unread = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("Index") > consumed && message.getLong("ActorId") != me) unread++;
        }
        JSONObject result = new JSONObject().put("Id", channel.getLong("Id")).put("Title", title).put("Key", channel.getString("Key"))
                .put("ChannelType", channel.getInt("ChannelType")).put("UnreadMessages", unread).put("DateCreated", channel.getString("DateCreated"))
                .put("MemberCount", members.length()).put("CreatedBy", actor(s, channel.getLong("CreatedBy")))
                .put("Notify", !has(channel.getJSONArray("Muted"), me));
        if (messages != null && messages.length() > 0) result.put("LastMessage", messageJson(s, messages.getJSONObject(messages.length() - 1)));
        return result;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The fields of a multipart/form-data body: text fields as strings, files as {FileName, MimeType, Size}. */
    private static JSONObject multipart(StubServer.Call call) throws JSONException {
        JSONObject fields = new JSONObject();
        String type = call.contentType == null ? "" : call.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) return fields;
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher mime = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (file.find()) {
                fields.put(name.group(1), new JSONObject().put("FileName", file.group(1))
                        .put("MimeType", mime.find() ? mime.group(1) : "application/octet-stream").put("Size", content.length()));
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
