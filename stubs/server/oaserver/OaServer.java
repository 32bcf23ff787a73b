package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Stand-in for the OA server that the Android client talks to, which can't be had. It serves the
 * client's HTTP endpoints under /oa/ (Parameter.SERVER_URL) and its WebSocket at /websocket on one
 * port of 127.0.0.1, and computes every answer from the data file stubs/oa-data.txt (kept in
 * memory) and the request. The areas of the client register their endpoints in the *Area classes.
 *
 * Start: java oaserver.OaServer [port] [data file]; tests use start(0) and getPort().
 */
public class OaServer {
    public interface Handler {
        /** Returns a String (text in req.charset), byte[] (raw) or List of String[] (XML rows). */
        Object handle(Req req) throws Exception;
    }

    public static final String BASE = "/oa/";

    public final Data data;
    final KeyPair keyPair;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Handler> lists = new HashMap<>();
    private final Map<String, Handler> posts = new HashMap<>();
    /** Session id of the cookie -> login id, session key (skey) -> login id. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
    /** Alerts waiting for the next poll of a user: "title,body". */
    final Map<String, List<String>> alerts = new ConcurrentHashMap<>();
    /** The badge counts last sent to each connected user. */
    private final Map<String, String> counts = new ConcurrentHashMap<>();
    /** Headers added to a login reply and a poll reply, per area. */
    public final List<BiConsumer<Req, String>> onLogin = new ArrayList<>();
    public final List<BiConsumer<Req, String>> onPoll = new ArrayList<>();
    /** Badge counts "n0,n1,n2,n3" of a user. */
    public Function<String, String> msgCount = user -> "0,0,0,0";
    /** Handlers of WebSocket frames sent by a logged-in user, by the frame's first character. */
    public final Map<Character, BiConsumer<String, String>> frames = new ConcurrentHashMap<>();

    private HttpServer http;
    private Hub hub;
    private ServerSocket front;
    private volatile boolean running;

    public OaServer(Data data) throws Exception {
        this.data = data;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        LoginArea.register(this);
        MainArea.register(this);
        ChatArea.register(this);
        ProcArea.register(this);
        OfficeArea.register(this);
        AttendArea.register(this);
        AppsArea.register(this);
        AssetsArea.register(this);
        MeArea.register(this);
        WebArea.register(this);
    }

    public static OaServer load(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return new OaServer(new Data(in));
        }
    }

    public void on(String path, Handler handler) {
        handlers.put(path.startsWith("/") ? path : BASE + path, handler);
    }

    /** A list of fetch/loaddata.jsp by its idx. */
    public void list(String idx, Handler handler) {
        lists.put(idx, handler);
    }

    /** A post of fetch/mpost.jsp by its idx. */
    public void post(String idx, Handler handler) {
        posts.put(idx, handler);
    }

    // ---------------------------------------------------------------- sessions and users

    public Map<String, String> user(String id) {
        return data.t("users").first("id", id);
    }

    String newSession(String user) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user);
        return sid;
    }

    String newSessionKey(String user) {
        String skey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        sessionKeys.put(skey, user);
        return skey;
    }

    static String sidOf(String cookie) {
        if (cookie == null) return null;
        int pos = cookie.indexOf("SID=");
        if (pos < 0) return null;
        String sid = cookie.substring(pos + 4);
        int end = sid.indexOf(';');
        return (end < 0 ? sid : sid.substring(0, end)).trim();
    }

    /** Sends an alert over the user's WebSocket, or queues it for the user's next poll when none is connected. */
    public void alert(String user, String tag, String title, String body) {
        if (!push(user, "M" + (tag == null ? "" : tag + "#") + title + "," + body)) {
            alerts.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<>())).add(title + "," + body);
        }
    }

    /** Sends a frame to every WebSocket of the user; false when none is connected. */
    public boolean push(String user, String frame) {
        return hub != null && hub.send(user, frame);
    }


    public boolean isOnline(String user) {
        return hub != null && hub.online(user);
    }

    /** A reconnect's AD: key answered by fetch/validlogin.jsp with the user's valid session. */
    boolean confirmReconnect(String key, String user) {
        return hub != null && hub.confirm(key, user);
    }

    /** Closes the user's WebSockets, as a dropped network would. */
    public void disconnect(String user) {
        if (hub != null) hub.drop(user);
    }

    /** Sends a D frame to every connected user whose badge counts changed since the last ones sent. */
    private void pushChangedCounts() {
        for (String user : counts.keySet()) {
            if (!isOnline(user)) continue;
            String now = msgCount.apply(user);
            if (!now.equals(counts.put(user, now))) push(user, "D" + now);
        }
    }

    // ---------------------------------------------------------------- replies

    /** XML rows as XmlParser reads them: root attributes = named parameters. */
    public static String xml(List<String[]> rows, String... attrs) {
        StringBuilder sb = new StringBuilder("<data");
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
        }
        sb.append('>');
        for (String[] row : rows) {
            sb.append("<r>");
            for (String cell : row) sb.append("<c>").append(escape(cell == null ? "" : cell)).append("</c>");
            sb.append("</r>");
        }
        return sb.append("</data>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String sid = sidOf(ex.getRequestHeaders().getFirst("Cookie"));
            String user = sid == null ? null : sessions.get(sid);
            Req req = new Req(ex, sid, user, path.endsWith("/logon.jsp") ? "GBK" : "UTF-8");
            Handler handler = handlers.get(path);
            if (path.equals(BASE + "fetch/loaddata.jsp")) handler = lists.get(req.ps("idx"));
            if (path.equals(BASE + "fetch/mpost.jsp")) handler = posts.get(req.ps("idx"));
            byte[] body;
            if (handler == null) {
                req.status = 404;
                body = ("no handler: " + path + " " + req.params).getBytes(StandardCharsets.UTF_8);
            } else {
                Object result = handler.handle(req);
                if (result instanceof byte[]) {
                    body = (byte[]) result;
                } else if (result instanceof List) {
                    @SuppressWarnings("unchecked") List<String[]> rows = (List<String[]>) result;
                    body = xml(rows).getBytes(req.charset);
                } else {
                    body = (result == null ? "" : result.toString()).getBytes(req.charset);
                }
            }
            ex.sendResponseHeaders(req.status, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
            pushChangedCounts();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- WebSocket

    private class Hub extends WebSocketServer {
        private final Map<WebSocket, String> users = new ConcurrentHashMap<>();
        private final Map<String, WebSocket> challenges = new ConcurrentHashMap<>();

        Hub(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        boolean send(String user, String frame) {
            boolean sent = false;
            for (Map.Entry<WebSocket, String> e : users.entrySet()) {
                if (e.getValue().equals(user) && e.getKey().isOpen()) {
                    e.getKey().send(frame);
                    sent = true;
                }
            }
            return sent;
        }

        boolean online(String user) {
            return users.containsValue(user);
        }

        void accept(WebSocket conn, String user) {
            users.put(conn, user);
            counts.put(user, msgCount.apply(user));
            conn.send("OK");
        }

        /** Answers a reconnect's AD: key when the HTTP session of that user is valid. */
        boolean confirm(String key, String user) {
            WebSocket conn = challenges.remove(key);
            if (conn == null || user == null || !conn.isOpen()) return false;
            accept(conn, user);
            return true;
        }

        void drop(String user) {
            for (Map.Entry<WebSocket, String> e : users.entrySet()) {
                if (e.getValue().equals(user) && users.remove(e.getKey()) != null) e.getKey().close(1001, "网络中断");
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            users.remove(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String user = users.get(conn);
            if (user == null) {
                // auth line "loginId,skey,6", "$loginId,skey,6" after a reconnect
                String[] parts = (message.startsWith("$") ? message.substring(1) : message).split(",");
                if (parts.length >= 2 && parts[0].equals(sessionKeys.get(parts[1]))) {
                    if (message.startsWith("$")) {
                        // a reconnect: the HTTP session must still be valid (fetch/validlogin.jsp with this key)
                        String key = UUID.randomUUID().toString().replace("-", "");
                        challenges.put(key, conn);
                        conn.send("AD:" + key);
                    } else {
                        accept(conn, parts[0]);
                    }
                } else {
                    conn.close(1000, "认证错误");
                }
                return;
            }
            BiConsumer<String, String> handler = message.isEmpty() ? null : frames.get(message.charAt(0));
            if (handler != null) handler.accept(user, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts on 127.0.0.1:port (0 = a free port); HTTP and WebSocket share that port. */
    public OaServer start(int port) throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, 0), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        int wsPort;
        try (ServerSocket probe = new ServerSocket(0, 1, local)) {
            wsPort = probe.getLocalPort();
        }
        hub = new Hub(new InetSocketAddress(local, wsPort));
        hub.start();
        front = new ServerSocket(port, 50, local);
        running = true;
        final int httpPort = http.getAddress().getPort();
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> route(client, httpPort, wsPort)).start();
                } catch (Exception e) {
                    if (!running) return;
                }
            }
        }, "oaserver-front");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** Hands one connection to the WebSocket server when it asks for an upgrade, else to HTTP. */
    private static void route(Socket client, int httpPort, int wsPort) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), upgrade ? wsPort : httpPort);
            backend.getOutputStream().write(head.toByteArray());
            Thread up = new Thread(() -> pipe(in, backend, client));
            up.start();
            pipe(backend.getInputStream(), client, backend);
        } catch (Exception e) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void pipe(InputStream from, Socket to, Socket other) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = from.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                to.close();
                other.close();
            } catch (Exception ignored) {
            }
        }
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            front.close();
        } catch (Exception ignored) {
        }
        http.stop(0);
        try {
            hub.stop(500);
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8090);
        String file = args.length > 1 ? args[1] : "stubs/oa-data.txt";
        OaServer server = load(file).start(port);
        System.out.println("OA stand-in server on http://127.0.0.1:" + server.getPort() + BASE);
    }
}
