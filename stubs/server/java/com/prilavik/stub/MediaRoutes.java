/*
 * The stand-in server's post and video endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

final class MediaRoutes {

    private MediaRoutes() {
    }

    static void register(StubServer s) {
        // ---- social posts: kept as sent, the picture of a multipart post kept as a file ----
        s.route("POST", "social/post", call -> {
            JSONObject body = call.json();
            return StubServer.Reply.json(addPost(s, call.user, body.optString("message"), body.optString("type", null), null));
        });
        s.route("POST", "social/PostMultipart", call -> {
            Map<String, Part> parts = multipart(call);
            Part file = parts.get("file");
            String image = null;
            if (file != null) {
                image = "post_" + s.list("posts").length() + "_" + file.fileName;
                s.table("files").put(image, new JSONObject().put("Type", file.type)
                        .put("Base64", Base64.getEncoder().encodeToString(file.bytes)));
            }
            Part message = parts.get("ngStatusUpdate");
            Part type = parts.get("ActivityType");
            return StubServer.Reply.json(addPost(s, call.user, message == null ? "" : message.text(),
                    type == null ? null : type.text(), image));
        });

        // ---- files (downloads, pictures): from the state, to a signed-in user ----
        s.route("GET", "media/files/(.+)", call -> {
            JSONObject file = s.table("files").optJSONObject(call.group(1));
            if (file == null) return StubServer.Reply.status(404, "No such file: " + call.group(1));
            byte[] bytes = file.has("Base64") ? Base64.getDecoder().decode(file.getString("Base64"))
                    : file.getString("Text").getBytes(StandardCharsets.UTF_8);
            return new StubServer.Reply(200, file.getString("Type"), bytes);
        });

        // ---- audio: an MP3 stream as long as the state says (the player sends no token) ----
        s.open("GET", "media/audio/([^/]+)\\.mp3", call -> {
            JSONObject audio = s.table("audio").optJSONObject(call.group(1));
            if (audio == null) return StubServer.Reply.status(404, "No such audio: " + call.group(1));
            return new StubServer.Reply(200, "audio/mpeg", silentMp3(audio.getDouble("Seconds")));
        });

        // ---- video: a token the server issues and then accepts on the stream's URLs ----
        s.route("GET", "video/token", call -> {
            String token = UUID.randomUUID().toString();
            s.table("videoTokens").put(token, call.user);
            return StubServer.Reply.json(new JSONObject().put("token", token));
        });
        s.open("GET", "media/video/([^/]+)/index\\.m3u8", call -> {
            StubServer.Reply refused = checkVideo(s, call);
            if (refused != null) return refused;
            JSONObject video = s.table("videos").getJSONObject(call.group(1));
            int seconds = video.getInt("SegmentSeconds");
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < video.getInt("Segments"); i++) {
                playlist.append("#EXTINF:").append(seconds).append(".0,\n")
                        .append(i).append(".mp3?token=").append(call.query.get("token")).append('\n');
            }
            playlist.append("#EXT-X-ENDLIST\n");
            return new StubServer.Reply(200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        });
        s.open("GET", "media/video/([^/]+)/(\\d+)\\.mp3", call -> {
            StubServer.Reply refused = checkVideo(s, call);
            if (refused != null) return refused;
            JSONObject video = s.table("videos").getJSONObject(call.group(1));
            if (Integer.parseInt(call.group(2)) >= video.getInt("Segments")) return StubServer.Reply.status(404, "No such segment");
            return new StubServer.Reply(200, "audio/mpeg", silentMp3(video.getInt("SegmentSeconds")));
        });
        s.route("POST", "video/progress/([^/]+)/(\\d+)", call -> {
            JSONObject mine = s.table("videoProgress").optJSONObject(call.user);
            if (mine == null) {
                mine = new JSONObject();
                s.table("videoProgress").put(call.user, mine);
            }
            mine.put(call.group(1), Long.parseLong(call.group(2)));
            return StubServer.Reply.json(true);
        });
    }

    private static JSONObject addPost(StubServer s, String user, String message, String type, String image) throws Exception {
        JSONObject post = new JSONObject().put("Id", s.list("posts").length() + 1).put("User", user).put("Message", message);
        if (type != null) post.put("Type", type);
        if (image != null) post.put("Image", image);
        s.list("posts").put(post);
        return post;
    }

    /** Null when the video exists and the URL carries a token the server issued, else the refusal. */
    private static StubServer.Reply checkVideo(StubServer s, StubServer.Call call) throws Exception {
        if (!s.table("videoTokens").has(call.query.getOrDefault("token", ""))) return StubServer.Reply.status(403, "Bad video token");
        if (!s.table("videos").has(call.group(1))) return StubServer.Reply.status(404, "No such video: " + call.group(1));
        return null;
    }

    /** MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) of silence, as many as the seconds take. */
    private static byte[] silentMp3(double seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC4;
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    static class Part {
        String fileName;
        String type;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    static Map<String, Part> multipart(StubServer.Call call) {
        Map<String, Part> parts = new HashMap<>();
        String boundary = "--" + call.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 keeps one char per byte, so the file bytes come back unchanged.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = chunk.substring(0, split);
            String content = chunk.substring(split + 4, chunk.lastIndexOf("\r\n"));
            Part part = new Part();
            part.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
            if (!name.find()) continue;
            if (file.find()) part.fileName = file.group(1);
            if (type.find()) part.type = type.group(1);
            parts.put(name.group(1), part);
        }
        return parts;
    }
}
