/*
 * Plays a second chat user against the test server. The constructor logs in over HTTP and keeps
 * the session cookie and skey. connect opens a WebSocket that authenticates with them and queues
 * every incoming text frame; send, revoke and next then write and read chat packets on that
 * socket. request and post reuse the cookie for plain HTTP calls. connect must come before send,
 * revoke or next, since the socket field stays null until then.
 */
package net.peltevel.chat;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * The other user of a two-user test: logs in to the stand-in over HTTP as the app does
 * (getkey.jsp, logon.jsp), talks over its own WebSocket and posts with its session cookie.
 */
class Peer {
    final String id;
    final String name;
    private final String base;
    private String cookie;
    private String skey;
    private WebSocketClient socket;
    /**
     * Filled on the WebSocket's callback thread and drained by connect and next; a frame that next
     * takes is gone for later calls.
     */
    final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
    // one sequence for all peers, so two peers sending in the same millisecond give different tags
    private static long lastTag = 0;

    Peer(int port, String id, String password, String name) throws Exception {
        this.id = id;
        this.name = name;
        this.base = "http://127.0.0.1:" + port + "/oa/";
        // The key reply is read as GBK and split into at most three parts. The first is sent back
        // as the logon index, and the third, which may hold line breaks of its own, is the Base64
        // key.
        String[] key = new String(request("getkey.jsp", null, null), "GBK").split("\n", 3);
        // The MIME decoder skips the line breaks inside the Base64 text, which the plain decoder
        // would reject.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key[2])));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The password's GBK bytes are RSA-encrypted with PKCS#1 padding and Base64-encoded;
        // Base64 can contain '+', '/' and '=', so the next step URL-encodes it.
        String secret = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(Charset.forName("GBK"))));
        // cookie is still null here, so open adds no Cookie header; read sends the GET and throws
        // on an error status.
        HttpURLConnection conn = open("logon.jsp?userName=" + id + "&password=" + URLEncoder.encode(secret, "GBK") + "&index=" + key[0], null);
        read(conn);
        // Keeps only the name=value pair before the first ';', the form a Cookie request header
        // takes; open sends it on every later request.
        cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        // The first WebSocket frame in connect carries this skey.
        skey = conn.getHeaderField("skey");
    }

    /** Connects the WebSocket and authenticates as the app does. */
    Peer connect() throws Exception {
        socket = new WebSocketClient(new URI(base.replace("http", "ws").replace("/oa/", "/websocket"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The authentication frame is the id, the skey and the fixed field 6, separated by
                // commas.
                send(id + "," + skey + ",6");
            }

            @Override
            public void onMessage(String message) {
                frames.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        socket.connectBlocking(60, TimeUnit.SECONDS);
        // The reply to the authentication frame must be exactly "OK". If the connection fails or
        // times out, the queue stays empty, poll returns null and the check throws.
        if (!"OK".equals(frames.poll(60, TimeUnit.SECONDS))) throw new AssertionError("websocket not authenticated");
        return this;
    }

    void close() throws Exception {
        // A peer that never connected can still be closed without error.
        if (socket != null) socket.closeBlocking();
    }

    /** Sends a chat packet of the given type as the client does: "I0<type><len>,s<millis>;<peer>;<peerName>;<time>;;<content>". */
    String send(int type, String peerId, String peerName, String content) {
        // a distinct tag for each message, as the app's millisecond tags are
        lastTag = Math.max(lastTag + 1, System.currentTimeMillis());
        // If lastTag is 1000 and the clock still reads 1000, the tag is s1001; once the clock
        // moves ahead, the tag takes the clock value again.
        String tag = "s" + lastTag;
        // The length is content.length() in UTF-16 chars: type 2 with
        // "a.wav;3{F}1700000000011.wav" (27 chars) gives the header "I0227". The time is given to
        // the minute.
        socket.send("I0" + type + content.length() + "," + tag + ";" + peerId + ";" + peerName + ";"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + ";;" + content);
        return tag;
    }

    void revoke(String tag, String peerId, String peerName) {
        // Uses the same field layout as send, with a fixed header, the tag marked by a leading '-'
        // and no content.
        socket.send("I011,-" + tag + ";" + peerId + ";" + peerName + ";" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + ";;");
    }

    /** The next frame starting with the prefix (others are skipped), or null after 60 s, the tests' common bound. */
    String next(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Polls in 200 ms slices so the deadline is checked between waits; frames with another
            // prefix are taken off the queue and dropped.
            String frame = frames.poll(200, TimeUnit.MILLISECONDS);
            if (frame != null && frame.startsWith(prefix)) return frame;
        }
        return null;
    }

    /** A request with the session cookie: form parameters (UTF-8) or a raw body, and headers. */
    byte[] request(String path, byte[] body, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = open(path, headers);
        // Setting a body makes HttpURLConnection send a POST; without one it sends a GET.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return read(conn);
    }

    String post(String path, String... params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Parameters come as name, value pairs, and an odd last element is ignored. post("x", "a",
        // "1 2", "b", "c") sends "a=1+2&b=c"; names are not encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = open(path, null);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(read(conn), StandardCharsets.UTF_8);
    }

    private HttpURLConnection open(String path, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        // Headers passed in are set after the cookie, so a "Cookie" entry there replaces it.
        if (headers != null) headers.forEach(conn::setRequestProperty);
        return conn;
    }

    private static byte[] read(HttpURLConnection conn) throws Exception {
        // getInputStream throws for an error status, so a refused request reaches the caller as an
        // exception.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
