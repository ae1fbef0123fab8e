/*
 * Stand-in for the vendor's push server (part of the stand-in server): answers the allot GET with the
 * address of its TCP channel, accepts connections, handshakes, binds users, answers the "iq" queries the
 * library sends (language table, flag file, upgrade, device report), records acks, and sends server
 * pushes such as the log request. Same wire format as com.fenrorex.stub.push.PushConnection.
 */
package com.fenrorex.stub.server;

import com.fenrorex.stub.push.PushConnection;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer {

    public static final String QUERY_LANGUAGE = "com.fenrorex.mpush.plugins.translation.TranslationLanguageFileHandler";
    public static final String QUERY_FLAG = "com.fenrorex.mpush.plugins.translation.FlagConfigurationFileHandler";
    public static final String QUERY_UPGRADE = "com.fenrorex.mpush.plugins.UpdateVersionPlugin";
    public static final String QUERY_REPORT = "com.fenrorex.mpush.plugins.DeviceBasicInformationHandler";
    public static final String QUERY_LOGGER = "com.fenrorex.mpush.query.logger";
    public static final String QUERY_STT = "com.fenrorex.mpush.plugins.speech.stt";
    public static final String QUERY_STT_STREAM = "com.fenrorex.mpush.plugins.speech.stt.stream";
    public static final String QUERY_TTS = "com.fenrorex.mpush.plugins.speech.tts";
    public static final String QUERY_TRANSLATE = "com.fenrorex.mpush.plugins.speech.translate";

    /** country the server places devices in (ip-api and the language table reply) */
    public volatile String countryCode = "CN";
    /** version of the app package it serves as files/app.apk */
    public volatile String upgradeVersion = "2.0.0";
    /** synthesis audio: 2 for 16 kHz 16-bit PCM, else MP3 */
    public volatile int ttsSuffix = 1;
    /** false: speech synthesis requests get no reply */
    public volatile boolean ttsReplies = true;
    /** acks received, as "sessionId payload" */
    public final List<String> acks = new CopyOnWriteArrayList<>();
    /** users bound, user id to connection */
    public final Map<String, Link> bound = new ConcurrentHashMap<>();

    private final StandInServer server;
    private final AtomicInteger sessionIds = new AtomicInteger(1000);
    private ServerSocket socket;

    PushServer(StandInServer server) {
        this.server = server;
    }

    /** the address the allot GET answers */
    String start() throws IOException {
        if (socket == null) {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final Link link = new Link(socket.accept());
                            new Thread(link, "push-link").start();
                        }
                    } catch (IOException e) {
                        StandInServer.log("push server stopped");
                    }
                }
            }, "push-accept");
            accept.setDaemon(true);
            accept.start();
        }
        return "127.0.0.1:" + socket.getLocalPort();
    }

    void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closed
        }
        for (Link link : bound.values()) {
            link.close();
        }
        bound.clear();
    }

    /** the push server's HTTP side: allot, upgrade check, language config, ip-api */
    boolean handle(String host, String path, HttpExchange exchange) throws IOException {
        String route = host + path;
        if (path.equals("/app/push")) {
            StandInServer.send(exchange, 200, "text/plain", start().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/mono-biz-app/update/getVersion")) {
            StandInServer.sendJson(exchange, iq(QUERY_UPGRADE, null).toString());
        } else if (route.equals("config.example/webapi/mono-biz-app/translation/translationLanguageFile")) {
            StandInServer.sendJson(exchange, iq(QUERY_LANGUAGE, null).toString());
        } else if (route.equals("ip-api.com/json")) {
            // The reply holds only countryCode, while the real ip-api service also returns status,
            // country, region, city and other fields.
            StandInServer.sendJson(exchange, "{\"countryCode\":\"" + countryCode + "\"}");
        } else {
            return false;
        }
        return true;
    }

    /** sends a push packet (JSON) to a bound user; returns its session id, or -1 when not bound */
    public int push(String userId, String packet) {
        Link link = bound.get(userId);
        if (link == null) {
            return -1;
        }
        int sessionId = sessionIds.incrementAndGet();
        link.send(PushConnection.PUSH, sessionId, packet.getBytes(StandardCharsets.UTF_8));
        return sessionId;
    }

    /** the server's request for the device's log file of the given day (0 the newest) */
    public int pushLogRequest(String userId, int dateIndex) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 8000);
        JsonObject body = new JsonObject();
        body.addProperty("dateIndex", dateIndex);
        reply.add("body", body);
        JsonObject content = new JsonObject();
        content.addProperty("content", reply.toString());
        JsonObject packet = new JsonObject();
        packet.addProperty("msgName", "push");
        packet.addProperty("query", QUERY_LOGGER);
        packet.addProperty("body", content.toString());
        return push(userId, packet.toString());
    }

    /** the reply to an iq query, {code, msg, body} */
    JsonObject iq(String query, JsonElement request) throws IOException {
        JsonObject reply = new JsonObject();
        JsonObject body = new JsonObject();
        int code = 8000;
        if (QUERY_LANGUAGE.equals(query) || QUERY_FLAG.equals(query)) {
            File file = new File(server.filesDir, QUERY_LANGUAGE.equals(query) ? "language.json" : "flag.json");
            if (file.isFile()) {
                body.addProperty("countryCode", countryCode);
                body.addProperty("fileUrl", "https://config.example/files/" + file.getName());
                body.addProperty("md5", HttpServices.md5(Files.readAllBytes(file.toPath())));
            } else {
                code = 9002;
            }
        } else if (QUERY_UPGRADE.equals(query)) {
            File file = new File(server.filesDir, "app.apk");
            if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                body.addProperty("versionCode", Integer.parseInt(upgradeVersion.replaceAll("\\D", "")));
                body.addProperty("versionName", upgradeVersion);
                body.addProperty("description", "app " + upgradeVersion);
                body.addProperty("forces", 0);
                body.addProperty("firmwareType", 1);
                body.addProperty("packageSize", data.length);
                body.addProperty("url", "https://www.cn.vendor.example/files/app.apk");
                body.addProperty("md5", HttpServices.md5(data));
            } else {
                code = 9002;
            }
        } else if (QUERY_TRANSLATE.equals(query)) {
            JsonObject data = request.getAsJsonObject().getAsJsonObject("body");
            String text = data.has("sourceText") ? data.get("sourceText").getAsString() : "";
            if (text.isEmpty()) {
                code = 9005;
            } else {
                body.add("mid", data.get("mid"));
                body.addProperty("sourceText", text);
                body.addProperty("translateText", HttpServices.translate(text, data.get("targetTid").getAsString()));
            }
        } else if (!QUERY_REPORT.equals(query)) {
            code = 9006;
        }
        reply.addProperty("code", code);
        reply.addProperty("msg", code == 8000 ? "ok" : "not served: " + query);
        if (body.size() > 0) {
            reply.add("body", body);
        }
        StandInServer.log("iq " + query + " -> " + code);
        return reply;
    }

    /** one device's connection */
    public class Link implements Runnable {
        private final Socket link;
        private final DataOutputStream out;
        String userId;
        private final java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();

        Link(Socket link) throws IOException {
            this.link = link;
            this.out = new DataOutputStream(link.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(link.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    ByteBuffer buffer = ByteBuffer.wrap(frame);
                    byte type = buffer.get();
                    int sessionId = buffer.getInt();
                    byte[] payload = new byte[buffer.remaining()];
                    buffer.get(payload);
                    receive(type, sessionId, payload);
                }
            } catch (IOException e) {
                close();
            }
        }

        private void receive(byte type, int sessionId, byte[] payload) throws IOException {
            String[] fields = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
            switch (type) {
                case PushConnection.HANDSHAKE:
                    StandInServer.log("handshake from " + fields[0]);
                    send(PushConnection.HANDSHAKE_OK, sessionId, PushConnection.text("30000"));
                    break;
                case PushConnection.BIND:
                    userId = fields[0];
                    bound.put(userId, this);
                    StandInServer.log("bind " + userId + " tags " + fields[1]);
                    send(PushConnection.BIND, sessionId, PushConnection.text("1", userId));
                    break;
                case PushConnection.UNBIND:
                    bound.remove(fields[0]);
                    send(PushConnection.UNBIND, sessionId, PushConnection.text("1", fields[0]));
                    break;
                case PushConnection.HEARTBEAT:
                    send(PushConnection.HEARTBEAT, sessionId, payload);
                    break;
                case PushConnection.ACK:
                    acks.add(sessionId + " " + new String(payload, StandardCharsets.UTF_8));
                    StandInServer.log("ack " + sessionId);
                    break;
                case PushConnection.PUSH:
                    JsonObject packet = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (packet.has("msgName") && "iq".equals(packet.get("msgName").getAsString())) {
                        String query = packet.get("query").getAsString();
                        JsonObject reply = new JsonObject();
                        reply.addProperty("msgName", "iq");
                        reply.addProperty("query", query);
                        reply.addProperty("from", "server");
                        reply.add("body", iq(query, packet.get("body")));
                        send(PushConnection.PUSH, sessionId, reply.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case PushConnection.BINARY:
                    speech(sessionId, ByteBuffer.wrap(payload));
                    break;
                default:
                    break;
            }
        }

        /** a speech frame: [int json length][json packet][raw audio]; the reply has the same form */
        private void speech(int sessionId, ByteBuffer frame) {
            byte[] head = new byte[frame.getInt()];
            frame.get(head);
            byte[] audio = new byte[frame.remaining()];
            frame.get(audio);
            JsonObject packet = JsonParser.parseString(new String(head, StandardCharsets.UTF_8)).getAsJsonObject();
            String query = packet.get("query").getAsString();
            JsonObject speech = packet.getAsJsonObject("body").getAsJsonObject("body");
            JsonObject body = new JsonObject();
            body.add("mid", speech.get("mid"));
            body.add("tid", speech.get("tid"));
            byte[] tail = new byte[0];
            int code = 8000;
            if (QUERY_TTS.equals(query)) {
                if (!ttsReplies) {
                    return;
                }
                String text = speech.has("content") ? speech.get("content").getAsString() : "";
                body.addProperty("suffix", ttsSuffix);
                tail = ttsSuffix == 2 ? new byte[text.length() * 3200] : HttpServices.mp3(text);
            } else if (QUERY_STT_STREAM.equals(query)) {
                stream.write(audio, 0, audio.length);
                if (speech.get("sign").getAsInt() != 0) {
                    return;
                }
                code = recognise(stream.toByteArray(), body);
                stream.reset();
            } else if (QUERY_STT.equals(query)) {
                code = recognise(audio, body);
            } else {
                code = 9006;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", code);
            reply.add("body", body);
            packet.add("body", reply);
            packet.addProperty("from", "server");
            byte[] json = packet.toString().getBytes(StandardCharsets.UTF_8);
            StandInServer.log("speech " + query + " -> " + code);
            send(PushConnection.BINARY, sessionId, ByteBuffer.allocate(4 + json.length + tail.length)
                    .putInt(json.length).put(json).put(tail).array());
        }

        /** the stand-in cannot recognise speech: the "transcript" says how long the audio was */
        private int recognise(byte[] audio, JsonObject body) {
            if (audio.length == 0) {
                return 9005;
            }
            body.addProperty("content", "audio of " + audio.length / 32 + " ms");
            return 8000;
        }

        synchronized void send(byte type, int sessionId, byte[] payload) {
            try {
                out.writeInt(payload.length + 5);
                out.writeByte(type);
                out.writeInt(sessionId);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            if (userId != null) {
                bound.remove(userId, this);
            }
            try {
                link.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }
}
