/*
 * The stand-in server's settings and account endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no fields beyond the type table; each route works on JSON tables taken from the StubServer
 * passed to register, and the signed-in user's entries are keyed by call.user.
 */
final class AccountRoutes {

    /** The push notification types by the number the app puts in profile/subscribe/{type}/2. */
    private static final String[] NOTIFICATION_TYPES = {"Default", "CommentOnMyCard", "CommentAfterMyComment", "ChatMessage", "Mention"};

    private AccountRoutes() {
    }

    // ---- settings, profile picture, backend systems, password ----

    static void register(StubServer s) {
        // The user's push notification settings by type ("notificationSettings", keyed by e-mail); unset types are off.
        s.route("GET", "profile/subscribed/2", call -> {
            // Null when the user has never subscribed to anything, and then every type in the
            // reply is false.
            JSONObject settings = s.table("notificationSettings").optJSONObject(call.user);
            JSONObject reply = new JSONObject();
            // Starts at 1, so "Default" is never reported and the reply always has four keys,
            // CommentOnMyCard through Mention.
            for (int i = 1; i < NOTIFICATION_TYPES.length; i++) {
                reply.put(NOTIFICATION_TYPES[i], settings != null && settings.optBoolean(NOTIFICATION_TYPES[i]));
            }
            return StubServer.Reply.json(reply);
        });
        // The pattern admits only 1 to 4, so "Default" cannot be set and the parsed number always
        // stays inside NOTIFICATION_TYPES.
        s.route("POST", "profile/subscribe/([1-4])/2", call -> {
            JSONObject settings = s.table("notificationSettings").optJSONObject(call.user);
            // The user's settings object is made on the first subscribe call.
            if (settings == null) s.table("notificationSettings").put(call.user, settings = new JSONObject());
            // The body may be a bare or a quoted JSON boolean: quotes are stripped, so true and
            // "true" both switch the type on, while anything else, such as "yes", parses as false.
            boolean on = Boolean.parseBoolean(call.text().replace("\"", "").trim());
            // For example, POST profile/subscribe/3/2 with body true sets ChatMessage to true.
            settings.put(NOTIFICATION_TYPES[Integer.parseInt(call.group(1))], on);
            return StubServer.Reply.json(on);
        });

        // The profile picture, kept as sent ("profilePictures": e-mail -> {ContentType, Data (base64)}).
        s.route("POST", "profile/image/?", call -> {
            // part[0] is the part's content type and part[1] its bytes as base64.
            String[] part = formPart(call, "file");
            if (part == null) return StubServer.Reply.status(400, "No file part");
            // Replaces any earlier picture of this user.
            s.table("profilePictures").put(call.user, new JSONObject().put("ContentType", part[0]).put("Data", part[1]));
            return StubServer.Reply.json(true);
        });
        s.route("GET", "profile/pic/?", call -> {
            // Looked up by the email query parameter rather than by call.user, so any stored
            // user's picture can be read.
            JSONObject picture = s.table("profilePictures").optJSONObject(call.query.getOrDefault("email", ""));
            if (picture == null) return StubServer.Reply.status(404, "No picture");
            // The stored base64 is decoded back to the bytes that were uploaded.
            return new StubServer.Reply(200, picture.getString("ContentType"), Base64.getDecoder().decode(picture.getString("Data")));
        });

        // The backend systems the user can reach ("backendSystems"), with the status of the user's saved credentials.
        s.route("GET", "endpoint/forUser", call -> {
            JSONObject hub = s.table("backendSystems");
            JSONArray endpoints = new JSONArray();
            // getJSONArray, getBoolean and getInt throw a JSONException when the table lacks
            // Systems, SuccessfullyConnectedToHub or ApiLevel.
            JSONArray systems = hub.getJSONArray("Systems");
            for (int i = 0; i < systems.length(); i++) {
                JSONObject system = systems.getJSONObject(i);
                // Systems whose Users list does not name the caller are left out of the reply.
                if (!contains(system.getJSONArray("Users"), call.user)) continue;
                endpoints.put(new JSONObject().put("Id", system.getString("Id")).put("Name", system.getString("Name"))
                        .put("Status", status(s, call.user, system)));
            }
            return StubServer.Reply.json(new JSONObject()
                    .put("SuccessfullyConnectedToHub", hub.getBoolean("SuccessfullyConnectedToHub"))
                    .put("ApiLevel", hub.getInt("ApiLevel"))
                    .put("Endpoints", endpoints));
        });
        // Logs in to the named system with the sent user name and password; only a login the system accepts is kept
        // ("systemCredentials": e-mail -> system name -> {username, password}).
        s.route("POST", "credential/setcredentials", call -> {
            JSONObject request = call.json();
            // systemId carries the system's Name, not its Id, since systemNamed matches on Name.
            String name = request.optString("systemId");
            JSONObject system = systemNamed(s, call.user, name);
            // An unknown system, or one the user cannot reach, still gets a normal reply with
            // Success false rather than an error status.
            if (system == null) {
                return StubServer.Reply.json(new JSONObject().put("Success", false).put("Message", "Unknown system " + name));
            }
            String username = request.optString("username");
            String password = request.optString("password");
            // optString gives null for a user name the system does not know, so the comparison
            // fails; with Accounts {"alice":"pw"}, username alice and password pw are accepted.
            if (!password.equals(system.getJSONObject("Accounts").optString(username, null))) {
                return StubServer.Reply.json(new JSONObject().put("Success", false)
                        .put("Message", "Login to " + name + " failed: wrong user name or password."));
            }
            // Logins are stored per system name, so a new accepted login replaces the earlier one
            // for that system.
            JSONObject saved = s.table("systemCredentials").optJSONObject(call.user);
            if (saved == null) s.table("systemCredentials").put(call.user, saved = new JSONObject());
            saved.put(name, new JSONObject().put("username", username).put("password", password));
            return StubServer.Reply.json(new JSONObject().put("Success", true));
        });

        // The account's change-password page; its form posts the e-mail, the current and the new password
        // ("accountPasswords": e-mail -> password).
        s.route("GET", "account/changepassword/?", call -> new StubServer.Reply(200, "text/html; charset=utf-8", (
                "<html><body><h1>Change password</h1><form method=\"post\" action=\"/account/changepassword/\">"
                + "<input type=\"hidden\" name=\"Email\" value=\"" + call.user + "\">"
                + "<input type=\"password\" name=\"CurrentPassword\"><input type=\"password\" name=\"NewPassword\">"
                + "<button type=\"submit\">Change</button></form></body></html>").getBytes(StandardCharsets.UTF_8)));
        // The account comes from the form's Email field, not from call.user.
        s.open("POST", "account/changepassword/?", call -> {
            java.util.Map<String, String> form = new java.util.HashMap<>();
            // Parses an application/x-www-form-urlencoded body; a pair with no '=' or with an
            // empty name is skipped, and URLDecoder turns '+' into a space.
            for (String pair : call.text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            JSONObject passwords = s.table("accountPasswords");
            String email = form.getOrDefault("Email", "");
            // Succeeds only when the e-mail has a stored password, the current password matches it
            // and the new one is not empty.
            boolean ok = passwords.has(email) && passwords.getString(email).equals(form.get("CurrentPassword"))
                    && !form.getOrDefault("NewPassword", "").isEmpty();
            if (ok) passwords.put(email, form.get("NewPassword"));
            // An empty new password also gets the 400 page that blames the current password.
            return new StubServer.Reply(ok ? 200 : 400, "text/html; charset=utf-8",
                    ("<html><body>" + (ok ? "Your password was changed." : "The current password is wrong.") + "</body></html>")
                            .getBytes(StandardCharsets.UTF_8));
        });
    }

    /** NoLogonSaved, LogonSavedAndValid, or LogonSavedButInvalid when the system no longer accepts the saved login. */
    private static String status(StubServer s, String user, JSONObject system) throws Exception {
        // Recomputed on each request, so if the system's Accounts later stop accepting the saved
        // password, the status becomes LogonSavedButInvalid.
        JSONObject saved = s.table("systemCredentials").optJSONObject(user);
        JSONObject login = saved == null ? null : saved.optJSONObject(system.getString("Name"));
        if (login == null) return "NoLogonSaved";
        boolean valid = login.getString("password").equals(system.getJSONObject("Accounts").optString(login.getString("username"), null));
        return valid ? "LogonSavedAndValid" : "LogonSavedButInvalid";
    }

    /**
     * The name must match and the user must be listed; among systems with the same name, the first
     * match wins.
     */
    private static JSONObject systemNamed(StubServer s, String user, String name) throws Exception {
        JSONArray systems = s.table("backendSystems").getJSONArray("Systems");
        for (int i = 0; i < systems.length(); i++) {
            JSONObject system = systems.getJSONObject(i);
            if (system.getString("Name").equals(name) && contains(system.getJSONArray("Users"), user)) return system;
        }
        return null;
    }

    /**
     * value must be non-null, since equals is called on it; entries that are not strings are
     * compared in their string form from optString.
     */
    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) return true;
        }
        return false;
    }

    /** The named part of a multipart/form-data body: {content type, content as base64}, or null. */
    private static String[] formPart(StubServer.Call call, String name) {
        // A request without a content type, or without a boundary parameter, gets null.
        String type = call.contentType == null ? "" : call.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        // Everything after "boundary=" has quotes stripped and "--" put in front, so
        // "multipart/form-data; boundary=abc" gives "--abc".
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char and back, so the content survives the string handling.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        // Pattern.quote keeps characters in the boundary from acting as regex syntax; the preamble
        // and the closing "--" remainder have no blank line and are skipped.
        for (String section : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = section.substring(0, headersEnd);
            // The name is found by substring search in the headers, and the first matching section
            // is used.
            if (!headers.contains("name=\"" + name + "\"")) continue;
            String content = section.substring(headersEnd + 4);
            // Drops the CRLF that comes before the next boundary line.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String partType = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                // The header name is matched without regard to case; 13 is the length of
                // "content-type:", and a part without this header is treated as
                // application/octet-stream.
                if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
            }
            // Encoding back with ISO-8859-1 gives the exact uploaded bytes before base64.
            return new String[]{partType, Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.ISO_8859_1))};
        }
        return null;
    }
}
