/*
 * The stand-in server's card, channel and profile endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class CardRoutes {

    private CardRoutes() {
    }

    static void register(StubServer s) {
        // Card definitions of every card app, for the hub's definition cache.
        s.route("GET", "app/cards", call -> {
            JSONArray definitions = new JSONArray();
            JSONObject apps = s.table("cardApps");
            for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
                definitions.put(apps.getJSONObject(keys.next()).getJSONObject("Definition"));
            }
            return StubServer.Reply.json(definitions);
        });
        s.route("GET", "cards/definition/([^/]+)/", call -> {
            JSONObject app = s.table("cardApps").optJSONObject(call.group(1));
            return app == null ? StubServer.Reply.status(404, "No card definition " + call.group(1))
                    : StubServer.Reply.json(app.getJSONObject("Definition"));
        });
        // The user's open cards, newest first: all of them, the tasks, or those of one channel or one author.
        s.route("GET", "cards/sync/", call -> {
            String filter = call.query.getOrDefault("filter", "");
            JSONArray list = new JSONArray();
            for (JSONObject card : newestFirst(s)) {
                if (card.optInt("State") != 0) continue;
                boolean match;
                if (filter.startsWith("channel:")) {
                    JSONObject channel = card.optJSONObject("Channel");
                    match = channel != null && filter.substring(8).equals(channel.optString("Id"));
                } else if (filter.startsWith("user:")) {
                    JSONObject actor = card.optJSONObject("Actor");
                    match = actor != null && filter.substring(5).equals(actor.optString("OneUserId"));
                } else {
                    match = visibleTo(s, card, call.user) && (!filter.equals("tasks") || isTask(s, card));
                }
                if (match && list.length() < Integer.parseInt(call.query.getOrDefault("count", "20"))) list.put(card);
            }
            int badge = 0;
            for (int i = 0; i < list.length(); i++) {
                if (isTask(s, list.getJSONObject(i))) badge++;
            }
            return StubServer.Reply.json(new JSONObject().put("List", list).put("BadgeCount", badge));
        });
        s.route("GET", "cards/card/(\\d+)/", call -> {
            JSONObject card = s.table("cards").optJSONObject(call.group(1));
            return card == null ? StubServer.Reply.status(404, "No card " + call.group(1)) : StubServer.Reply.json(card);
        });
        // Cards the user can see whose title or data contains the query (case-insensitive).
        s.route("GET", "cards/search/", call -> {
            String q = call.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            int skip = Integer.parseInt(call.query.getOrDefault("skip", "0"));
            int count = Integer.parseInt(call.query.getOrDefault("count", "25"));
            JSONArray list = new JSONArray();
            int found = 0;
            for (JSONObject card : newestFirst(s)) {
                String text = (card.optString("Title") + " " + card.optJSONObject("Data")).toLowerCase(Locale.ROOT);
                if (q.isEmpty() || !visibleTo(s, card, call.user) || !text.contains(q)) continue;
                if (found >= skip && list.length() < count) list.put(card);
                found++;
            }
            return StubServer.Reply.json(new JSONObject().put("Count", list.length()).put("List", list));
        });
        s.route("GET", "app/categories", call -> StubServer.Reply.json(s.list("appCategories")));
        s.route("GET", "channels", call -> {
            JSONArray list = new JSONArray();
            JSONObject channels = s.table("channels");
            for (Iterator<String> keys = channels.keys(); keys.hasNext(); ) {
                list.put(channelFor(channels.getJSONObject(keys.next()), call.user));
            }
            return StubServer.Reply.json(new JSONObject().put("List", list));
        });
        s.route("GET", "channels/(\\d+)", call -> {
            JSONObject channel = s.table("channels").optJSONObject(call.group(1));
            return channel == null ? StubServer.Reply.status(404, "No channel " + call.group(1))
                    : StubServer.Reply.json(channelFor(channel, call.user));
        });
        // Body true subscribes the user, false unsubscribes; a mandatory channel can't be left.
        s.route("POST", "channels/(\\d+)/subscribe", call -> {
            JSONObject channel = s.table("channels").optJSONObject(call.group(1));
            if (channel == null) return StubServer.Reply.status(404, "No channel " + call.group(1));
            boolean subscribe = Boolean.parseBoolean(call.text().trim());
            JSONArray subscribers = channel.getJSONArray("Subscribers");
            int index = indexOf(subscribers, call.user);
            if (!subscribe && channel.optBoolean("Mandatory")) return StubServer.Reply.status(400, "Channel is mandatory");
            if (subscribe && index < 0) subscribers.put(call.user);
            if (!subscribe && index >= 0) subscribers.remove(index);
            return StubServer.Reply.json(channelFor(channel, call.user));
        });
        s.route("GET", "users/profiles/(\\d+)", call -> {
            JSONObject profile = s.table("profiles").optJSONObject(call.group(1));
            return profile == null ? StubServer.Reply.status(404, "No profile " + call.group(1)) : StubServer.Reply.json(profile);
        });
        s.route("POST", "badging/clientmetric", call -> {
            JSONObject metric = call.json().put("User", call.user);
            s.list("clientMetrics").put(metric);
            return StubServer.Reply.json(metric);
        });
    }

    private static java.util.List<JSONObject> newestFirst(StubServer s) throws Exception {
        java.util.List<JSONObject> cards = new java.util.ArrayList<>();
        JSONObject table = s.table("cards");
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) cards.add(table.getJSONObject(keys.next()));
        cards.sort((a, b) -> b.optString("CardDate").compareTo(a.optString("CardDate")));
        return cards;
    }

    private static boolean isTask(StubServer s, JSONObject card) throws Exception {
        JSONObject app = s.table("cardApps").optJSONObject(card.optString("AppId"));
        return app != null && app.getJSONObject("Definition").optInt("CardType", 1) == 0;
    }

    /** Sent to the user, or posted to a channel the user subscribes to. */
    private static boolean visibleTo(StubServer s, JSONObject card, String user) throws Exception {
        JSONArray recipients = card.optJSONArray("Recipients");
        if (recipients != null && indexOf(recipients, user) >= 0) return true;
        JSONObject posted = card.optJSONObject("Channel");
        JSONObject channel = posted == null ? null : s.table("channels").optJSONObject(posted.optString("Id"));
        return channel != null && indexOf(channel.getJSONArray("Subscribers"), user) >= 0;
    }

    private static JSONObject channelFor(JSONObject channel, String user) throws Exception {
        return new JSONObject(channel.toString()).put("Subscribed", indexOf(channel.getJSONArray("Subscribers"), user) >= 0);
    }

    private static int indexOf(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return i;
        }
        return -1;
    }
}
