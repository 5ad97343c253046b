// Stand-in for the app's API server (the calls of helper/CocolService.java), which can't be had:
// a small working replacement that keeps everything in memory and answers under /v1 with JSON in
// the models' own field names. Start it with: mvn test-compile exec:java -Dexec.args=PORT
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StubApiServer implements HttpHandler {

    /** Metres around the user's point within which messages are listed. */
    public static final int RADIUS = 3000;
    /** A message's lifetime in seconds. */
    public static final int LIMITS = 6 * 3600;
    /** The default avatars; the locked ones are unlocked by a review or an introduction. */
    static final int AVATAR_COUNT = 9;
    static final Set<Integer> UNLOCKED_BY_REVIEW = new HashSet<Integer>(java.util.Arrays.asList(7, 8));
    static final Set<Integer> UNLOCKED_BY_INTRODUCTION = new HashSet<Integer>(java.util.Arrays.asList(9));

    static class User {
        String userId;
        transient Double latitude;
        transient Double longitude;
    }

    static class Message {
        String messageId;
        String userId;
        String userName;
        String userImageUrl;
        String messageText;
        String createdAt;
        transient long createdMillis;
    }

    public static class PrimaryMessage extends Message {
        double messageLatitude;
        double messageLongitude;
        boolean hiddenLocation;
        int additionalLifetime;
        int comments;
        String attachImageUrl;
    }

    public static class SecondaryMessage extends Message {
        String parentMessageId;
    }

    public static class Device {
        String _id;
        String userId;
        String platform;
        String token;
    }

    public static class UserConfig {
        String _id;
        transient String userId;
        boolean commentNotify = true;
        boolean messageNotify = true;
        boolean messageTimeoutNotify = true;
        boolean commentTimeoutNotify = true;
        boolean reactionNotify = true;
        boolean reminderNotify = true;
    }

    static class Avatar {
        int avatarNumber;
        boolean locked;
        String url;
    }

    static class Notice {
        String noticeText;
        String createdAt;
        int priority;
    }

    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong();
    private int port;
    private HttpServer server;

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, PrimaryMessage> messages = new LinkedHashMap<String, PrimaryMessage>();
    public final Map<String, SecondaryMessage> comments = new LinkedHashMap<String, SecondaryMessage>();
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();
    public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    public final Map<String, UserConfig> configs = new LinkedHashMap<String, UserConfig>();
    /** user id to the avatars that its reviews and introductions unlocked */
    public final Map<String, Set<Integer>> unlocked = new HashMap<String, Set<Integer>>();
    public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

    public StubApiServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubApiServer stub = new StubApiServer(port);
        stub.start();
        System.out.println("Stub API server on http://127.0.0.1:" + stub.getPort() + "/v1/");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 takes a free port; a restart after stop() takes the same one again.
        port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public int getPort() {
        return port;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            synchronized (this) {
                reply = route(exchange);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(reply.body);
                os.close();
            }
        } finally {
            exchange.close();
        }
    }

    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private Reply notFound() {
        return json(404, Collections.singletonMap("error", "not found"));
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
        String resource = path[0];
        String id = path.length > 1 ? path[1] : null;
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, Object> form = readBody(exchange);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/";

        if ("users".equals(resource)) {
            if ("POST".equals(method) && id == null) {
                return json(200, createUser());
            } else if ("PUT".equals(method) && id != null) {
                User user = users.get(id);
                if (user == null) {
                    return notFound();
                }
                user.latitude = Double.valueOf((String) form.get("latitude"));
                user.longitude = Double.valueOf((String) form.get("longitude"));
                return json(200, user);
            }
        } else if ("primary_messages".equals(resource)) {
            if ("GET".equals(method) && id == null && query.containsKey("type")) {
                List<PrimaryMessage> mine = new ArrayList<PrimaryMessage>();
                for (PrimaryMessage m : liveMessages()) {
                    if (m.userId != null && m.userId.equals(query.get(query.get("type")))) {
                        mine.add(m);
                    }
                }
                return json(200, messagesReply(mine, null, null, null));
            } else if ("GET".equals(method) && id == null) {
                double lat = Double.parseDouble(query.get("user_latitude"));
                double lng = Double.parseDouble(query.get("user_longitude"));
                boolean ext = Boolean.parseBoolean(query.get("ext"));
                List<PrimaryMessage> found = new ArrayList<PrimaryMessage>();
                for (PrimaryMessage m : liveMessages()) {
                    boolean within = distance(lat, lng, m.messageLatitude, m.messageLongitude) <= RADIUS;
                    if (within != ext) {
                        found.add(m);
                    }
                }
                return json(200, messagesReply(found, null, lat, lng));
            } else if ("GET".equals(method)) {
                PrimaryMessage m = messages.get(id);
                if (m == null || !isLive(m)) {
                    return notFound();
                }
                return json(200, messagesReply(null, m, null, null));
            } else if ("POST".equals(method)) {
                return json(200, createMessage(form, host));
            } else if ("DELETE".equals(method)) {
                PrimaryMessage m = messages.remove(id);
                return m == null ? notFound() : json(200, m);
            }
        } else if ("secondary_messages".equals(resource)) {
            if ("GET".equals(method)) {
                PrimaryMessage parent = messages.get(query.get("parent_message_id"));
                if (parent == null || !isLive(parent)) {
                    return notFound();
                }
                List<SecondaryMessage> found = new ArrayList<SecondaryMessage>();
                for (SecondaryMessage c : comments.values()) {
                    if (c.parentMessageId.equals(parent.messageId)) {
                        found.add(c);
                    }
                }
                return json(200, found);
            } else if ("POST".equals(method)) {
                PrimaryMessage parent = messages.get((String) form.get("parent_message_id"));
                if (parent == null || !isLive(parent)) {
                    return notFound();
                }
                SecondaryMessage c = new SecondaryMessage();
                fill(c, form);
                c.parentMessageId = parent.messageId;
                comments.put(c.messageId, c);
                parent.comments++;
                return json(200, c);
            } else if ("DELETE".equals(method)) {
                SecondaryMessage c = comments.remove(id);
                if (c == null) {
                    return notFound();
                }
                PrimaryMessage parent = messages.get(c.parentMessageId);
                if (parent != null) {
                    parent.comments--;
                }
                return json(200, c);
            }
        } else if ("avatars".equals(resource) && "GET".equals(method)) {
            String userId = query.get("user_id");
            List<Avatar> avatars = new ArrayList<Avatar>();
            for (int n = 1; n <= AVATAR_COUNT; n++) {
                boolean locked = UNLOCKED_BY_REVIEW.contains(n) || UNLOCKED_BY_INTRODUCTION.contains(n);
                if (userId != null && locked && unlocked.containsKey(userId) && unlocked.get(userId).contains(n)) {
                    locked = false;
                }
                if (userId != null && locked) {
                    continue;
                }
                Avatar a = new Avatar();
                a.avatarNumber = n;
                a.locked = locked;
                a.url = host + "avatar_images/" + n;
                avatars.add(a);
            }
            return json(200, avatars);
        } else if ("avatar_images".equals(resource) && "GET".equals(method)) {
            int n = Integer.parseInt(id);
            if (n < 1 || n > AVATAR_COUNT) {
                return notFound();
            }
            return new Reply(200, "image/png", avatarImage(n));
        } else if ("attach_images".equals(resource) && "GET".equals(method)) {
            // Served as plain bytes: the app reads them with URL.getContent(), which on a JVM
            // would turn an image/jpeg answer into an AWT image instead of a stream.
            byte[] image = images.get(id);
            return image == null ? notFound() : new Reply(200, "application/octet-stream", image);
        } else if (("reviews".equals(resource) || "introductions".equals(resource)) && "POST".equals(method)) {
            String userId = (String) form.get("user_id");
            if (!users.containsKey(userId)) {
                return notFound();
            }
            if (!unlocked.containsKey(userId)) {
                unlocked.put(userId, new HashSet<Integer>());
            }
            unlocked.get(userId).addAll("reviews".equals(resource) ? UNLOCKED_BY_REVIEW : UNLOCKED_BY_INTRODUCTION);
            return json(201, form);
        } else if ("harmful_contents".equals(resource) && "POST".equals(method)) {
            Map<String, String> report = new LinkedHashMap<String, String>();
            for (String key : new String[] {"user_id", "content_id", "content_type", "parent_id"}) {
                report.put(key, (String) form.get(key));
            }
            reports.add(report);
            return json(201, report);
        } else if ("devices".equals(resource)) {
            if ("GET".equals(method)) {
                List<Device> found = new ArrayList<Device>();
                for (Device d : devices.values()) {
                    if (d.userId.equals(query.get("user_id"))) {
                        found.add(d);
                    }
                }
                return json(200, found);
            }
            Device d;
            if ("POST".equals(method)) {
                d = new Device();
                d._id = "device-" + ids.incrementAndGet();
                d.userId = (String) form.get("user_id");
                devices.put(d._id, d);
            } else if ("PUT".equals(method) && devices.containsKey(id)) {
                d = devices.get(id);
            } else {
                return notFound();
            }
            d.platform = (String) form.get("platform");
            d.token = (String) form.get("token");
            return json(200, d);
        } else if ("user_configs".equals(resource)) {
            if ("GET".equals(method)) {
                List<UserConfig> found = new ArrayList<UserConfig>();
                for (UserConfig c : configs.values()) {
                    if (c.userId.equals(query.get("user_id"))) {
                        found.add(c);
                    }
                }
                return json(200, found);
            } else if ("PUT".equals(method) && configs.containsKey(id)) {
                UserConfig c = configs.get(id);
                c.commentNotify = Boolean.parseBoolean((String) form.get("comment_notify"));
                c.messageNotify = Boolean.parseBoolean((String) form.get("message_notify"));
                c.messageTimeoutNotify = Boolean.parseBoolean((String) form.get("message_timeout_notify"));
                c.commentTimeoutNotify = Boolean.parseBoolean((String) form.get("comment_timeout_notify"));
                c.reactionNotify = Boolean.parseBoolean((String) form.get("reaction_notify"));
                c.reminderNotify = Boolean.parseBoolean((String) form.get("reminder_notify"));
                return json(200, c);
            }
        } else if ("notices".equals(resource) && "GET".equals(method)) {
            List<Notice> notices = gson.fromJson(
                    new String(Files.readAllBytes(Paths.get("stubs/server/notices.json")), StandardCharsets.UTF_8),
                    new TypeToken<List<Notice>>() {}.getType());
            Collections.sort(notices, new Comparator<Notice>() {
                @Override
                public int compare(Notice a, Notice b) {
                    return b.createdAt.compareTo(a.createdAt);
                }
            });
            return json(200, notices);
        }
        return notFound();
    }

    private User createUser() {
        User user = new User();
        user.userId = UUID.randomUUID().toString();
        users.put(user.userId, user);
        UserConfig config = new UserConfig();
        config._id = "config-" + ids.incrementAndGet();
        config.userId = user.userId;
        configs.put(config._id, config);
        return user;
    }

    private PrimaryMessage createMessage(Map<String, Object> form, String host) {
        PrimaryMessage m = new PrimaryMessage();
        fill(m, form);
        m.messageLatitude = Double.parseDouble((String) form.get("message_latitude"));
        m.messageLongitude = Double.parseDouble((String) form.get("message_longitude"));
        m.hiddenLocation = Boolean.parseBoolean((String) form.get("hidden_location"));
        if (form.get("attach_image") instanceof byte[]) {
            images.put(m.messageId, (byte[]) form.get("attach_image"));
            m.attachImageUrl = host + "attach_images/" + m.messageId;
        }
        messages.put(m.messageId, m);
        return m;
    }

    private void fill(Message m, Map<String, Object> form) {
        m.messageId = "msg-" + ids.incrementAndGet();
        m.userId = (String) form.get("user_id");
        m.userName = (String) form.get("user_name");
        m.userImageUrl = (String) form.get("user_image_url");
        m.messageText = (String) form.get("message_text");
        m.createdMillis = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        m.createdAt = format.format(new Date(m.createdMillis));
    }

    private boolean isLive(PrimaryMessage m) {
        return System.currentTimeMillis() < m.createdMillis + (LIMITS + m.additionalLifetime) * 1000L;
    }

    /** The live messages, newest first. */
    private List<PrimaryMessage> liveMessages() {
        List<PrimaryMessage> live = new ArrayList<PrimaryMessage>();
        for (PrimaryMessage m : messages.values()) {
            if (isLive(m)) {
                live.add(0, m);
            }
        }
        return live;
    }

    private Map<String, Object> messagesReply(List<PrimaryMessage> list, PrimaryMessage one, Double lat, Double lng) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("primaryMessages", list);
        reply.put("primaryMessage", one);
        reply.put("userLatitude", lat);
        reply.put("userLongitude", lng);
        reply.put("radius", RADIUS);
        reply.put("limits", LIMITS);
        return reply;
    }

    /** Metres between two points on the earth's surface. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A solid disc in a colour of its own for avatar n, as a PNG. */
    static byte[] avatarImage(int n) throws IOException {
        int size = 64;
        int rgb = java.awt.Color.HSBtoRGB(n / (float) AVATAR_COUNT, 0.7f, 0.9f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x - (size - 1) / 2.0;
                double dy = y - (size - 1) / 2.0;
                boolean inside = dx * dx + dy * dy <= size * size / 4.0;
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
                raw.write(inside ? 0xff : 0);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        java.io.DataOutputStream h = new java.io.DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream deflater = new java.util.zip.DeflaterOutputStream(compressed);
        deflater.write(raw.toByteArray());
        deflater.close();
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        java.io.DataOutputStream out = new java.io.DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** Form fields of an url-encoded or a multipart body; a part with a file name keeps its bytes. */
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> form = new HashMap<String, Object>();
        if (type == null) {
            return form;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String value = part.substring(headerEnd + 4, part.length() - 2);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                form.put(name.group(1), headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, String> parseForm(String encoded) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
