// Stand-in for the app's production backend server (REST under /api and the WebSocket at /websocket/connect), which can't be had here.
package net.raltevo.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One MockWebServer on 127.0.0.1 whose dispatcher answers every request from the handlers that the
 * area Api classes register over the Store (loaded from seed.json).
 *
 * <p>HTTP: {@code <anything>/api/<path>} (duplicate slashes collapsed, any context prefix such as
 * /Backend2 ignored) goes to the handler registered for {@code /api/<path>}. The handler's return value
 * becomes {@code {"status":"success","result":<value>}}; a {@link Refusal} becomes
 * {@code {"status":"error","errorList":[message]}} (HTTP 200); a returned MockResponse is sent as is;
 * any other exception becomes HTTP 500 {@code {"title":...}}; an unknown path HTTP 404
 * {@code {"title":"Not found: <path>"}}. Every call except {@link #OPEN_PATHS} needs a
 * {@code sessionToken} header of an open session (login opens one), else HTTP 401. Handlers run one at
 * a time (synchronized on the store).
 *
 * <p>JSON: bodies and seed are read with Gson: every number is a Double, except integer literals of
 * more than 15 digits (SSCCs), which are read as Long so no digit is lost. Answers are written with
 * Gson (nulls left out), so a Double id goes out as 5.0.
 *
 * <p>WebSocket: {@code <anything>/websocket/connect} is upgraded; a socket that sends
 * {@code /addParam context <name>} is subscribed to that context; {@code /ping ...} frames are
 * ignored. {@link #broadcast} sends a text frame to every socket subscribed to a context.
 */
public final class Backend {

    /** Answers one /api call: returns the result value (or a MockResponse to answer raw). */
    public interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** Thrown by a handler to refuse a call: the app shows the message. */
    public static final class Refusal extends RuntimeException {
        public Refusal(String message) {
            super(message);
        }
    }

    /** One /api request as a handler sees it. */
    public static final class Call {
        /** "/api/..." as registered. */
        public final String path;
        /** The JSON body (empty map when the body is not a JSON object). */
        public final Map<String, Object> body;
        /** The raw body bytes. */
        public final byte[] raw;
        /**
         * The caller's session or null: a fresh map holding the employee row's fields plus
         * token, userId, username, employeeId, and the live rows under "user" and "employee".
         */
        public final Map<String, Object> session;
        private final RecordedRequest request;

        Call(String path, Map<String, Object> body, byte[] raw, Map<String, Object> session, RecordedRequest request) {
            this.path = path;
            this.body = body;
            this.raw = raw;
            this.session = session;
            this.request = request;
        }

        public String header(String name) {
            return request.getHeader(name);
        }

        public String str(String key) {
            Object v = body.get(key);
            return v == null ? null : v instanceof Number ? Store.numberText((Number) v) : v.toString();
        }

        /** The body value as a Long (a Double or a numeric string), null when absent. */
        public Long id(String key) {
            return Store.toLong(body.get(key));
        }

        public Double num(String key) {
            Object v = body.get(key);
            if (v == null) return null;
            if (v instanceof Number) return ((Number) v).doubleValue();
            return Double.valueOf(v.toString());
        }

        public Boolean bool(String key) {
            Object v = body.get(key);
            return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
        }

        @SuppressWarnings("unchecked")
        public List<Object> list(String key) {
            return (List<Object>) body.get(key);
        }

        /** The session's live employee row, or null without a session. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> employee() {
            return session == null ? null : (Map<String, Object>) session.get("employee");
        }

        /** The session's live user row, or null without a session. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> user() {
            return session == null ? null : (Map<String, Object>) session.get("user");
        }
    }

    /** Calls answered without a session: the ones the app makes before login or without its token. */
    static final Set<String> OPEN_PATHS = new HashSet<>(Arrays.asList(
            "/api/mfg/mfg-android/login",
            "/api/mfg/mfg-android/logout",
            "/api/mfg/mfg-android/check-for-update",
            "/api/mfg/mfg-android/get-apk-file-stream",
            "/api/mfg/mfg-android/upload-device-log-file",
            "/api/SystemLog/createSystemLog"));

    static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(new SsccSafeNumbers())
            .disableHtmlEscaping()
            .create();

    public final Store store;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    /** sessionToken → {userId, employeeId} */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public Backend(Store store) {
        this.store = store;
        StartApi.register(this);
        CoreApi.register(this);
        TaskMainApi.register(this);
        TaskListApi.register(this);
        OutputApi.register(this);
        QualityApi.register(this);
        JobsApi.register(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Starts on 127.0.0.1 with the seed from the working directory (0 = any free port). */
    public static Backend start(int port) {
        return start(port, Store.DEFAULT_SEED);
    }

    public static Backend start(int port, String seedPath) {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        Backend backend = new Backend(Store.load(seedPath));
        try {
            backend.server.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in backend on port " + port, e);
        }
        return backend;
    }

    public int port() {
        return server.getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        for (Socket s : sockets) {
            // a server-side socket has no call to cancel: close it; shutdown then drops the connection
            s.ws.close(1001, null);
        }
        sockets.clear();
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** Registers the handler of "/api/..."; a later registration of the same path replaces it. */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Opens a session for a user row (what login does); returns its token. */
    public String openSession(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("userId", user.get("id"));
        s.put("employeeId", user.get("employeeId"));
        sessions.put(token, s);
        return token;
    }

    public void closeSession(String token) {
        if (token != null) sessions.remove(token);
    }

    /** Sends a text frame to every socket subscribed to the context; returns how many got it. */
    public int broadcast(String context, String message) {
        int n = 0;
        for (Socket s : sockets) {
            if (s.contexts.contains(context)) {
                s.ws.send(message);
                n++;
            }
        }
        return n;
    }

    /** Whether some open socket has subscribed to the context (tests wait on it). */
    public boolean subscribed(String context) {
        for (Socket s : sockets) {
            if (s.contexts.contains(context)) return true;
        }
        return false;
    }

    /** The JSON text of a value, as answers are written (for broadcast payloads). */
    public static String json(Object value) {
        return GSON.toJson(value);
    }

    // ------------------------------------------------------------------------------------ HTTP

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath() == null ? "/" : request.getPath();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        path = path.replaceAll("/{2,}", "/");
        if (path.endsWith("/websocket/connect")) {
            // answered after a network's delay, as a remote server is: on loopback the app's onOpen
            // could otherwise run before its newWebSocket(...) result is stored in the field onOpen sends on
            return new MockResponse().withWebSocketUpgrade(new Socket()).setHeadersDelay(100, TimeUnit.MILLISECONDS);
        }
        int api = path.indexOf("/api/");
        if (api < 0) {
            return json(404, map("title", "Not found: " + path));
        }
        path = path.substring(api);
        Handler handler = handlers.get(path);
        if (handler == null) {
            return json(404, map("title", "Not found: " + path));
        }
        byte[] raw = request.getBody().readByteArray();
        synchronized (store) {
            Map<String, Object> session = session(request.getHeader("sessionToken"));
            if (session == null && !OPEN_PATHS.contains(path)) {
                return json(401, map("title", "Session expired"));
            }
            Call call = new Call(path, parseBody(raw), raw, session, request);
            try {
                Object result = handler.handle(call);
                if (result instanceof MockResponse) return (MockResponse) result;
                Map<String, Object> envelope = new LinkedHashMap<>();
                envelope.put("status", "success");
                envelope.put("result", result);
                return json(200, envelope);
            } catch (Refusal r) {
                Map<String, Object> envelope = new LinkedHashMap<>();
                envelope.put("status", "error");
                envelope.put("errorList", List.of(String.valueOf(r.getMessage())));
                return json(200, envelope);
            } catch (Exception | Error e) {
                System.err.println("stand-in backend: " + path + " failed");
                e.printStackTrace();
                return json(500, map("title", e.toString()));
            }
        }
    }

    private Map<String, Object> session(String token) {
        if (token == null || token.isEmpty()) return null;
        Map<String, Object> s = sessions.get(token);
        if (s == null) return null;
        Map<String, Object> user = store.find("users", "id", s.get("userId"));
        Map<String, Object> employee = store.find("employees", "id", s.get("employeeId"));
        Map<String, Object> view = new LinkedHashMap<>();
        if (employee != null) view.putAll(employee);
        view.put("token", token);
        view.put("userId", s.get("userId"));
        view.put("employeeId", s.get("employeeId"));
        view.put("username", user == null ? null : user.get("username"));
        view.put("user", user);
        view.put("employee", employee);
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseBody(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                Map<String, Object> m = GSON.fromJson(text, Map.class);
                if (m != null) return m;
            } catch (RuntimeException ignored) {
                // not JSON: the handler reads raw
            }
        }
        return new LinkedHashMap<>();
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    // ------------------------------------------------------------------------------ WebSocket

    private final class Socket extends WebSocketListener {
        volatile WebSocket ws;
        final Set<String> contexts = ConcurrentHashMap.newKeySet();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            sockets.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            String prefix = "/addParam context ";
            if (text.startsWith(prefix)) {
                contexts.add(text.substring(prefix.length()).trim());
            }
            // "/ping <epoch ms>" keeps the socket open; nothing to answer
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(this);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(this);
        }
    }

    /** Gson numbers: Double, except integer literals longer than 15 digits (SSCCs) → Long. */
    private static final class SsccSafeNumbers implements ToNumberStrategy {
        @Override
        public Number readNumber(com.google.gson.stream.JsonReader in) throws IOException {
            String s = in.nextString();
            if (s.length() > 15 && s.matches("-?\\d+")) return Long.parseLong(s);
            return Double.parseDouble(s);
        }
    }

    // ---------------------------------------------------------------------------------- main

    /** Runs the stand-in alone: port from args[0] (default 8080), seed path from args[1]. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : Store.DEFAULT_SEED;
        Backend backend = start(port, seed);
        System.out.println("Stand-in backend listening on " + backend.url());
        new CountDownLatch(1).await();
    }
}
