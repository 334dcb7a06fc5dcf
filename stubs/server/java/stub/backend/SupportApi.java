// Stand-in for the support service of the SDK's backend: the session action, account deletion tickets, the unread count, the widget page and the ticket socket.
package stub.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import stub.backend.BackendServer.Request;
import stub.backend.BackendServer.Response;

/**
 * The legacy action my_games_support_auth opens a session (token, channel, socket address);
 * api/{app}/support/deleteProfile/ and cancelProfileDeletion/ keep one deletion ticket a user;
 * api/tickets/unread/ and the widget page (widget/...) take the session's bearer token or token
 * parameter; the socket speaks centrifuge's JSON protocol (connect, subscribe, pushes of
 * {"unread": n}) over TLS. Unread counts start from stubs/server/data/support.json;
 * {@link #answerTicket} stands for an agent's answer, and opening the widget reads them all.
 */
public final class SupportApi {
    /** One support session. */
    static final class Session {
        final String appId;
        final String userId;
        final String channel;

        Session(String appId, String userId) {
            this.appId = appId;
            this.userId = userId;
            this.channel = "support:tickets#" + userId;
        }
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> UNREAD = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> TICKETS = new ConcurrentHashMap<>();
    private static final Map<String, Set<DataOutputStream>> SUBSCRIBERS = new ConcurrentHashMap<>();
    private static final AtomicLong TICKET_IDS = new AtomicLong(7000);
    private static final long CANCEL_PERIOD = 30L * 24 * 3600;

    private SupportApi() {
    }

    static void register(BackendServer server) {
        int socketPort = startSocket();
        CoreApi.action("my_games_support_auth", r -> {
            String appId = r.post.optString("project_id");
            String userId = r.post.optString("user_id");
            if (appId.isEmpty() || userId.isEmpty()) return new JSONObject().put("errorText", "project_id and user_id are required");
            String token = UUID.randomUUID().toString();
            Session session = new Session(appId, userId);
            SESSIONS.put(token, session);
            return new JSONObject().put("response", new JSONObject().put("token", token).put("channel", session.channel)
                    .put("socket_url", "wss://localhost:" + socketPort + "/connection/websocket"));
        });
        server.on("api/([^/]+)/support/(deleteProfile|cancelProfileDeletion)/?", r -> json(() -> deletion(r)));
        server.on("api/tickets/unread/?", r -> {
            Session session = SESSIONS.get(r.headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""));
            return session == null ? new Response(401, "{\"error\":\"no session\"}")
                    : new Response(200, "{\"unread\":" + unread(session.userId) + "}");
        });
        server.on("widget(/.*)?", r -> {
            Session session = SESSIONS.get(CoreApi.query(r.query).getOrDefault("token", ""));
            if (session == null) return new Response(401, "<html><body>Support session expired.</body></html>");
            int unread = unread(session.userId);
            setUnread(session.userId, 0);
            return new Response(200, "<html><body><h1>Support</h1><p>User " + session.userId + ", page /" + r.path
                    + ", " + unread + " new answers.</p><button onclick=\"MRGSSupport.close()\">Close</button></body></html>");
        });
    }

    /** An agent answers one of the user's tickets: one more unread answer, pushed to the user's socket. */
    public static void answerTicket(String userId) {
        setUnread(userId, unread(userId) + 1);
    }

    /** Whether the user's ticket channel has a socket subscribed. */
    public static boolean hasSubscriber(String userId) {
        return !SUBSCRIBERS.getOrDefault("support:tickets#" + userId, Set.of()).isEmpty();
    }

    private static JSONObject deletion(Request r) throws JSONException {
        String endpoint = r.path.replaceFirst("/$", "").replaceFirst("^api/[^/]+/", "");
        JSONObject body = new JSONObject(r.body);
        JSONObject answer = new JSONObject().put("action", endpoint.replace('/', '_')).put("currentTime", now());
        String userId = body.optString("userId");
        if (userId.isEmpty()) return answer.put("errorText", "userId is required");
        if (endpoint.endsWith("deleteProfile")) {
            JSONObject ticket = TICKETS.computeIfAbsent(userId, u -> {
                long created = now();
                try {
                    return new JSONObject().put("id", TICKET_IDS.incrementAndGet()).put("mask", "DEL-" + Math.abs(u.hashCode() % 100000))
                            .put("dateline", created).put("cancel_to", created + CANCEL_PERIOD);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            return answer.put("response", ticket);
        }
        JSONObject ticket = TICKETS.get(userId);
        if (ticket == null || ticket.getLong("id") != body.optLong("ticketId") || ticket.getLong("cancel_to") < now()) {
            return answer.put("errorText", "ticket not found").put("errorCode", 1023);
        }
        TICKETS.remove(userId);
        return answer.put("response", "OK");
    }

    private static int unread(String userId) {
        return UNREAD.computeIfAbsent(userId, u -> {
            try {
                JSONObject seed = new JSONObject(BackendServer.data("support.json")).getJSONObject("unread");
                return seed.has(u) ? seed.getInt(u) : seed.getInt("*");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void setUnread(String userId, int count) {
        UNREAD.put(userId, count);
        for (DataOutputStream out : SUBSCRIBERS.getOrDefault("support:tickets#" + userId, Set.of())) {
            send(out, "{\"push\":{\"channel\":\"support:tickets#" + userId + "\",\"pub\":{\"data\":{\"unread\":" + count + "}}}}");
        }
    }

    // --- the ticket socket: RFC 6455 over TLS on its own port of this machine ---

    private static int startSocket() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            File stubs = new File(System.getProperty("user.dir")).getAbsoluteFile();
            while (stubs != null && !new File(stubs, "stubs/server").isDirectory()) stubs = stubs.getParentFile();
            try (InputStream in = new FileInputStream(new File(stubs, "stubs/server/localhost.p12"))) {
                keyStore.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "stubpass".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Thread t = new Thread(() -> serve(socket), "support-socket");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "support-socket-accept");
            accept.setDaemon(true);
            accept.start();
            return server.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException("the support socket did not start", e);
        }
    }

    private static void serve(Socket socket) {
        String channel = null;
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            String key = null;
            // Only the Sec-WebSocket-Key header is read here. The request line and the Upgrade,
            // Connection and Sec-WebSocket-Version headers go unchecked, whereas RFC 6455 has a
            // server refuse such a handshake with an HTTP error such as 400. A request without the
            // key is closed below with no HTTP answer at all.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            }
            if (key == null) return;
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Session session = null;
            while (true) {
                // The FIN and RSV bits are ignored, and continuation frames (opcode 0) fall to the
                // skip below. A text message that the client splits over several frames is
                // therefore lost, while RFC 6455 lets a client fragment any message and has the
                // server join the pieces.
                int head = in.readUnsignedByte();
                int opcode = head & 0x0f;
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                byte[] mask = new byte[4];
                // An unmasked client frame is read as if its mask were four zero bytes, whereas
                // RFC 6455 has the server close the connection on any frame the client sends
                // unmasked.
                if ((second & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                if (opcode == 0x8) {
                    frame(out, 0x8, payload);
                    return;
                }
                if (opcode == 0x9) {
                    frame(out, 0xA, payload);
                    continue;
                }
                if (opcode != 0x1) continue;
                JSONObject command = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                int id = command.optInt("id");
                if (command.has("connect")) {
                    session = SESSIONS.get(command.getJSONObject("connect").optString("token"));
                    if (session == null) {
                        // Centrifuge's "session expired" close.
                        frame(out, 0x8, new byte[]{0x0b, (byte) 0xbd});
                        return;
                    }
                    send(out, "{\"id\":" + id + ",\"connect\":{\"client\":\"" + UUID.randomUUID() + "\"}}");
                } else if (command.has("subscribe")) {
                    String wanted = command.getJSONObject("subscribe").optString("channel");
                    if (session == null || !session.channel.equals(wanted)) {
                        send(out, "{\"id\":" + id + ",\"error\":{\"code\":103,\"message\":\"permission denied\"}}");
                        continue;
                    }
                    channel = wanted;
                    SUBSCRIBERS.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(out);
                    send(out, "{\"id\":" + id + ",\"subscribe\":{}}");
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            if (channel != null) SUBSCRIBERS.getOrDefault(channel, Set.of()).remove(out);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(DataOutputStream out, String text) {
        try {
            frame(out, 0x1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the subscriber went away
        }
    }

    // Server frames go unmasked, as the protocol asks.
    private static void frame(DataOutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(0x80 | opcode);
            if (payload.length <= 125) {
                out.writeByte(payload.length);
            } else if (payload.length <= 0xffff) {
                out.writeByte(126);
                out.writeShort(payload.length);
            } else {
                out.writeByte(127);
                out.writeLong(payload.length);
            }
            out.write(payload);
            out.flush();
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private interface Answer {
        JSONObject get() throws JSONException;
    }

    private static Response json(Answer answer) {
        try {
            return new Response(200, answer.get().toString());
        } catch (JSONException | RuntimeException e) {
            return new Response(400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }
}
