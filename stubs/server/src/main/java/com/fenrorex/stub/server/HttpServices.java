/*
 * Stand-in for the outside HTTP services the library calls (part of the stand-in server): Baidu, Youdao,
 * Google and Microsoft translation, Google translate_tts, Microsoft's token and speech synthesis services
 * and the vendor's log upload. Signatures are checked with the
 * server's keys; every reply is computed from the request.
 */
package com.fenrorex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpServices {

    /** one stored log upload */
    public static class Upload {
        public final String description;
        public final String fileName;
        public final byte[] data;

        Upload(String description, String fileName, byte[] data) {
            this.description = description;
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: a frame of silence */
    static final int MP3_FRAME_LENGTH = 417;

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final StandInServer server;

    HttpServices(StandInServer server) {
        this.server = server;
    }

    boolean handle(String host, String path, HttpExchange exchange) throws IOException {
        String route = host + path;
        if (route.equals("fanyi-api.baidu.com/api/trans/vip/translate")) {
            baidu(exchange, StandInServer.params(exchange.getRequestURI().getRawQuery()));
        } else if (route.equals("openapi.youdao.com/api")) {
            youdao(exchange, StandInServer.params(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8)));
        } else if (route.equals("translate.google.com/translate_tts")) {
            Map<String, String> params = StandInServer.params(exchange.getRequestURI().getRawQuery());
            if (params.get("tl") == null || params.get("tl").isEmpty()) {
                StandInServer.send(exchange, 400, "text/html", "<html>400: no target language</html>".getBytes(StandardCharsets.UTF_8));
            } else {
                StandInServer.send(exchange, 200, "audio/mpeg", mp3(params.get("q")));
            }
        } else if (route.equals("translation.googleapis.com/language/translate/v2")) {
            google(exchange);
        } else if (route.equals("api.cognitive.microsoft.com/sts/v1.0/issueToken")) {
            issueToken(exchange);
        } else if (route.equals("api.microsofttranslator.com/V2/Http.svc/Translate")) {
            Map<String, String> p = StandInServer.params(exchange.getRequestURI().getRawQuery());
            if (p.get("text") == null || p.get("text").isEmpty()) {
                StandInServer.send(exchange, 400, "text/plain", "text is empty".getBytes(StandardCharsets.UTF_8));
            } else if (authorized(p.get("appId"), exchange)) {
                StandInServer.send(exchange, 200, "application/xml; charset=utf-8", ("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
                        + translate(p.get("text"), p.get("to")) + "</string>").getBytes(StandardCharsets.UTF_8));
            }
        } else if (route.equals("westus.tts.speech.microsoft.com/cognitiveservices/v1")) {
            String ssml = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
            if (authorized(exchange.getRequestHeaders().getFirst("Authorization"), exchange)) {
                // The X-Microsoft-OutputFormat header is ignored and the reply is always MP3,
                // whereas the real service encodes the audio in the format that header names.
                StandInServer.send(exchange, 200, "audio/mpeg", mp3(ssml.replaceAll("<[^>]*>", "")));
            }
        } else if (path.equals("/mono-biz-app/devicelog/upfile.shtml")) {
            upload(exchange);
        } else {
            return false;
        }
        return true;
    }

    /** the stand-in's "translation": the text marked with the target language */
    static String translate(String text, String to) {
        return "[" + to + "] " + text;
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** silent MP3 frames, two for each character of the text */
    static byte[] mp3(String text) {
        int frames = Math.max(1, 2 * (text == null ? 0 : text.length()));
        byte[] audio = new byte[frames * MP3_FRAME_LENGTH];
        for (int i = 0; i < frames; i++) {
            int offset = i * MP3_FRAME_LENGTH;
            audio[offset] = (byte) 0xFF;
            audio[offset + 1] = (byte) 0xFB;
            audio[offset + 2] = (byte) 0x90;
            audio[offset + 3] = (byte) 0xC0;
        }
        return audio;
    }

    private void baidu(HttpExchange exchange, Map<String, String> p) throws IOException {
        JsonObject reply = new JsonObject();
        String q = p.get("q");
        if (!server.keys.get("baidu_id").equals(p.get("appid"))) {
            reply.addProperty("error_code", "52003");
            reply.addProperty("error_msg", "UNAUTHORIZED USER");
        } else if (q == null || !md5(p.get("appid") + q + p.get("salt") + server.keys.get("baidu_key")).equals(p.get("sign"))) {
            reply.addProperty("error_code", "54001");
            reply.addProperty("error_msg", "Invalid Sign");
        } else {
            reply.addProperty("from", p.get("from"));
            reply.addProperty("to", p.get("to"));
            JsonArray results = new JsonArray();
            for (String line : q.split("\n")) {
                JsonObject result = new JsonObject();
                result.addProperty("src", line);
                result.addProperty("dst", translate(line, p.get("to")));
                results.add(result);
            }
            reply.add("trans_result", results);
        }
        StandInServer.sendJson(exchange, reply.toString());
    }

    /** Google translate v2: key and q/source/target from the query string or a form body */
    private void google(HttpExchange exchange) throws IOException {
        Map<String, String> p = new java.util.HashMap<>(StandInServer.params(exchange.getRequestURI().getRawQuery()));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
        if (type != null && type.contains("json")) {
            JsonObject json = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
            for (String key : json.keySet()) {
                JsonElement value = json.get(key);
                // Only the first element of a JSON array is kept, so a request with several q
                // values gets a single translation, unlike the Google API, which returns one
                // translation for each q.
                p.put(key, value.isJsonArray() ? value.getAsJsonArray().get(0).getAsString() : value.getAsString());
            }
        } else {
            p.putAll(StandInServer.params(body));
        }
        if (!server.keys.get("google_key").equals(p.get("key"))) {
            StandInServer.send(exchange, 400, "application/json; charset=utf-8",
                    "{\"error\":{\"code\":400,\"message\":\"API key not valid\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject translation = new JsonObject();
        translation.addProperty("translatedText", translate(p.get("q"), p.get("target")));
        JsonArray translations = new JsonArray();
        translations.add(translation);
        JsonObject data = new JsonObject();
        data.add("translations", translations);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        StandInServer.sendJson(exchange, reply.toString());
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        StandInServer.readBody(exchange);
        if (!server.keys.get("microsoft_key").equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
            StandInServer.send(exchange, 401, "text/plain", "invalid subscription key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.send(exchange, 200, "text/plain", token().getBytes(StandardCharsets.UTF_8));
    }

    /** the access token issued for the current subscription key */
    private String token() {
        // The token is an MD5 hex string derived only from the key, so it is the same on every
        // call and never expires, unlike the expiring JWT tokens the real token service issues.
        return md5("token:" + server.keys.get("microsoft_key"));
    }

    /** "Bearer TOKEN" with the token issued for the current key; else answers 401 */
    private boolean authorized(String bearer, HttpExchange exchange) throws IOException {
        if (("Bearer " + token()).equals(bearer)) {
            return true;
        }
        StandInServer.send(exchange, 401, "text/plain", "invalid token".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void youdao(HttpExchange exchange, Map<String, String> p) throws IOException {
        JsonObject reply = new JsonObject();
        String q = p.get("q");
        if (!server.keys.get("youdao_key").equals(p.get("appKey"))) {
            reply.addProperty("errorCode", "108");
        } else if (q == null || !md5(p.get("appKey") + q + p.get("salt") + server.keys.get("youdao_secret")).equals(p.get("sign"))) {
            reply.addProperty("errorCode", "202");
        } else {
            reply.addProperty("errorCode", "0");
            JsonArray translation = new JsonArray();
            translation.add(translate(q, p.get("to")));
            reply.add("translation", translation);
        }
        StandInServer.sendJson(exchange, reply.toString());
    }

    /** multipart/form-data with a "description" part and a "file" part */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(StandInServer.readBody(exchange), StandardCharsets.ISO_8859_1);
        String description = null;
        String fileName = null;
        byte[] data = null;
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"description\"")) {
                description = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"file\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                data = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        JsonObject reply = new JsonObject();
        if (description == null || data == null) {
            reply.addProperty("code", 9005);
            reply.addProperty("msg", "description and file are required");
            StandInServer.sendJson(exchange, reply.toString());
            return;
        }
        File dir = new File(server.filesDir.getParentFile(), "uploads");
        dir.mkdirs();
        Files.write(new File(dir, new File(fileName).getName()).toPath(), data);
        StandInServer.log("stored log upload " + fileName + " (" + data.length + " bytes): " + description);
        reply.addProperty("code", 8000);
        reply.addProperty("msg", "stored " + fileName);
        StandInServer.sendJson(exchange, reply.toString());
        uploads.add(new Upload(description, fileName, data));
    }
}
