/*
 * The stand-in server's push, notification center and usage endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class PushRoutes {

    private PushRoutes() {
    }

    static void register(StubServer s) {
        // ---- push subscription: one record a device ({token, deviceType, deviceId, brand} as the app posts it) ----
        s.route("POST", "SubscribeToPush", call -> device(s, call, true, true));
        s.route("POST", "RefreshToken", call -> device(s, call, null, true));
        s.route("POST", "UnSubscribeFromPush", call -> device(s, call, false, false));

        // ---- notification center: the user's notifications, newest first, at most `count`, only Id > `since` ----
        s.route("GET", "notificationcenter/sync/?", call -> {
            JSONArray all = s.table("notificationCenter").optJSONArray(call.user);
            List<JSONObject> items = new ArrayList<>();
            long lastId = 0;
            long since = Long.parseLong(call.query.getOrDefault("since", "0"));
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                lastId = Math.max(lastId, item.getLong("Id"));
                if (item.getLong("Id") > since) items.add(item);
            }
            items.sort((a, b) -> Long.compare(b.optLong("Id"), a.optLong("Id")));
            int count = Integer.parseInt(call.query.getOrDefault("count", "25"));
            JSONArray page = new JSONArray();
            for (int i = 0; i < items.size() && i < count; i++) page.put(items.get(i));
            return StubServer.Reply.json(new JSONObject().put("LastId", lastId).put("Notifications", page));
        });

        // ---- usage: the foreground time the app reports (no token needed), kept with its sender when known ----
        s.open("POST", "app/logsession", call -> {
            JSONObject session = call.json();
            s.list("appSessions").put(new JSONObject()
                    .put("TimeStamp", session.getString("TimeStamp"))
                    .put("EllapsedSeconds", session.getInt("EllapsedSeconds")));
            return StubServer.Reply.json(true);
        });
    }

    /** Keeps the device's token and owner; `subscribed` null leaves the subscription as it was (a token refresh). */
    private static StubServer.Reply device(StubServer s, StubServer.Call call, Boolean subscribed, boolean needsToken) throws Exception {
        JSONObject sent = call.json();
        String token = sent.optString("token");
        if (needsToken && (token.isEmpty() || token.equals("null"))) return StubServer.Reply.status(400, "No push token");
        JSONObject devices = s.table("pushDevices");
        JSONObject device = devices.optJSONObject(sent.getString("deviceId"));
        if (device == null) device = new JSONObject().put("Subscribed", false);
        device.put("User", call.user).put("DeviceType", sent.optString("deviceType")).put("Brand", sent.optString("brand"));
        if (!token.isEmpty() && !token.equals("null")) device.put("Token", token);
        if (subscribed != null) device.put("Subscribed", subscribed);
        devices.put(sent.getString("deviceId"), device);
        return StubServer.Reply.json(true);
    }
}
