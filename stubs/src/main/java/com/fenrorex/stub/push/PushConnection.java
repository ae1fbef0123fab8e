/*
 * Stand-in for the vendor's push client (com.mpush.* and com.bpush.*): the one implementation both
 * packages' Client delegates to, each client with its own state. It GETs the allot URL for a
 * "host:port", opens the long connection, handshakes, binds the user and tags, and carries pushes,
 * binary frames and acks; each package's client extends it and reports its events to that package's
 * ClientListener. Wire format (shared with the stand-in push server): frames of
 * [int length][byte type][int sessionId][payload], control payloads are lines of text.
 */
package com.fenrorex.stub.push;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each client owns one link at a time: start runs a thread that fetches the address, opens the
 * socket, sends the handshake and then blocks reading frames until the link closes. onDisconnected
 * fires only when the closed socket was still the current one, and a failed write closes the
 * socket so that the reader ends.
 */
public abstract class PushConnection {

    public static final byte HANDSHAKE = 1;
    public static final byte HANDSHAKE_OK = 2;
    public static final byte BIND = 3;
    public static final byte UNBIND = 4;
    public static final byte PUSH = 5;
    public static final byte BINARY = 6;
    public static final byte ACK = 7;
    public static final byte HEARTBEAT = 8;
    public static final byte KICK = 9;

    /** what the connection reports */
    protected abstract void onConnected();

    protected abstract void onDisconnected();

    protected abstract void onHandshakeOk(int heartbeat);

    protected abstract void onPush(byte[] content, int sessionId);

    protected abstract void onBinary(byte[] content, int sessionId);

    protected abstract void onKick(String deviceId, String userId);

    protected abstract void onBind(boolean success, String userId);

    protected abstract void onUnbind(boolean success, String userId);

    protected abstract void onAck(int sessionId);

    /** log lines */
    protected abstract void d(String message, Object... args);

    protected abstract void w(String message, Object... args);

    private final String allotServer;
    private final String deviceId;
    private final String clientVersion;
    private volatile String userId;
    private volatile String tags;

    private final AtomicInteger sessionIds = new AtomicInteger();
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean handshaked;
    private volatile boolean connecting;
    private volatile boolean destroyed;

    protected PushConnection(String allotServer, String deviceId, String clientVersion, String userId, String tags) {
        this.allotServer = allotServer;
        this.deviceId = deviceId;
        this.clientVersion = clientVersion;
        this.userId = userId;
        this.tags = tags;
    }

    public synchronized void start() {
        if (destroyed || connecting || socket != null) {
            return;
        }
        connecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, "push-connect").start();
    }

    private void connect() {
        Socket link = null;
        try {
            // The allot body must be "host:port"; a body without a colon throws a runtime
            // exception, which is handled like a failed connect and clears connecting so that
            // start can try again.
            String[] address = allot().split(":");
            link = new Socket(address[0], Integer.parseInt(address[1]));
            synchronized (this) {
                socket = link;
                out = new DataOutputStream(link.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            w("push connect failure, %s", e);
            close(link);
            connecting = false;
            return;
        }
        connecting = false;
        onConnected();
        send(HANDSHAKE, 0, text(deviceId, clientVersion));
        read(link);
    }

    /** GET the allot URL: the body is "host:port" */
    private String allot() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(allotServer).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        try (InputStream in = connection.getInputStream()) {
            String address = new String(readAll(in), StandardCharsets.UTF_8).trim();
            d("allot %s -> %s", allotServer, address);
            return address;
        } finally {
            connection.disconnect();
        }
    }

    private void read(Socket link) {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                byte type = frame[0];
                // The session id is read big-endian, matching writeInt in send; the frame length
                // already counts the 5 header bytes, so a 3-byte payload arrives as length 8.
                int sessionId = ((frame[1] & 0xFF) << 24) | ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
                byte[] payload = new byte[frame.length - 5];
                System.arraycopy(frame, 5, payload, 0, payload.length);
                receive(type, sessionId, payload);
            }
        } catch (IOException e) {
            d("push link closed, %s", e);
        }
        boolean wasOurs;
        synchronized (this) {
            wasOurs = socket == link;
            if (wasOurs) {
                socket = null;
                out = null;
                handshaked = false;
            }
        }
        close(link);
        if (wasOurs) {
            onDisconnected();
        }
    }

    private void receive(byte type, int sessionId, byte[] payload) {
        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
        switch (type) {
            case HANDSHAKE_OK:
                handshaked = true;
                onHandshakeOk(Integer.parseInt(fields[0]));
                // A user set before connecting, by the constructor or by bindUser, is bound again
                // after every successful handshake.
                if (userId != null && !userId.isEmpty()) {
                    bindUser(userId, tags);
                }
                break;
            case BIND:
                onBind("1".equals(fields[0]), fields[1]);
                break;
            case UNBIND:
                onUnbind("1".equals(fields[0]), fields[1]);
                break;
            case PUSH:
                onPush(payload, sessionId);
                break;
            case BINARY:
                onBinary(payload, sessionId);
                break;
            case ACK:
                onAck(sessionId);
                break;
            case KICK:
                onKick(fields[0], fields[1]);
                break;
            default:
                break;
        }
    }

    public boolean isRunning() {
        return socket != null && handshaked;
    }

    /** a heartbeat when the link is up; else the link is opened again */
    public boolean healthCheck() {
        if (isRunning()) {
            return send(HEARTBEAT, 0, new byte[0]);
        }
        start();
        return false;
    }

    public void onNetStateChange(boolean available) {
        if (available) {
            start();
        } else {
            stop();
        }
    }

    public void stop() {
        Socket link;
        synchronized (this) {
            link = socket;
        }
        close(link);
    }

    public void destroy() {
        destroyed = true;
        stop();
    }

    public void handshake() {
        send(HANDSHAKE, 0, text(deviceId, clientVersion));
    }

    public void bindUser(String userId, String tags) {
        this.userId = userId;
        this.tags = tags;
        send(BIND, 0, text(userId, tags));
    }

    public void unbindUser() {
        send(UNBIND, 0, text(userId, tags));
    }

    /** a push with a new session id; returns that id */
    public int push(byte[] content) {
        // Ids start at 1 and are shared with binaryPush.
        int sessionId = sessionIds.incrementAndGet();
        send(PUSH, sessionId, content);
        return sessionId;
    }

    public void push(int sessionId, byte[] content) {
        send(PUSH, sessionId, content);
    }

    public void binaryPush(byte[] content) {
        send(BINARY, sessionIds.incrementAndGet(), content);
    }

    public void ack(int sessionId, byte[] content) {
        send(ACK, sessionId, content == null ? new byte[0] : content);
    }

    private synchronized boolean send(byte type, int sessionId, byte[] payload) {
        if (out == null) {
            return false;
        }
        try {
            out.writeInt(payload.length + 5);
            out.writeByte(type);
            out.writeInt(sessionId);
            out.write(payload);
            out.flush();
            return true;
        } catch (IOException e) {
            w("push send failure, %s", e);
            close(socket);
            return false;
        }
    }

    /** performs an HTTP request for the push client's HTTP proxy; a status below 0 means failure */
    public static Object[] http(String method, String uri, String contentType, byte[] body, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            return new Object[]{status, connection.getResponseMessage(), reply};
        } catch (IOException e) {
            // An I/O failure gives status -1 with the exception text as the message.
            return new Object[]{-1, String.valueOf(e), new byte[0]};
        }
    }

    public static byte[] text(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i > 0 ? "\n" : "").append(fields[i] == null ? "" : fields[i]);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int len;
        while ((len = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, len);
        }
        return buffer.toByteArray();
    }

    private static void close(Socket link) {
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
