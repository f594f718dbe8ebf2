/*
 * Stand-in for the news server, which can't be had: answers every URL the MIDlet builds from
 * stubs/server/news.data, keeps what clients post in memory, and computes each answer from the
 * request. Start: java -cp target/classes stubserver.NewsServer [port] [data file]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public final class NewsServer {
    /** Signature keys, by path, as the client's buildQuery uses them. */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put("/GData.aspx", "G87Data02.aspx");
        KEYS.put("/PostMsg.aspx", "PostMsg.aspx");
        KEYS.put("/Blog/UserMsg.aspx", "UserMsg.aspx");
        KEYS.put("/PUser.aspx", "B49PUser.aspx");
    }

    /** The user id given to a client that has none yet. */
    private static final int NEW_SESSION = 7;

    private final List<String[]> records = new ArrayList<>();
    private final List<String[]> posts = new ArrayList<>();
    private final Map<String, List<String[]>> comments = new HashMap<>();
    private final Map<String, List<String[]>> mailboxes = new HashMap<>();
    private final Map<Integer, String[]> profiles = new HashMap<>();
    private final Set<String> hidden = new HashSet<>();
    public final List<String> feedback = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 5000;
    private HttpServer http;

    public NewsServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.length() > 0 && !line.startsWith("#")) {
                String[] record = line.split("\\|", -1);
                (record[0].equals("B") ? posts : records).add(record);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        NewsServer server = new NewsServer(args.length > 1 ? args[1] : "stubs/server/news.data");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("News server on port " + server.port());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestMethod().equals("POST")
                ? new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1)
                : exchange.getRequestURI().getRawQuery();
            answer = answer(path, raw == null ? "" : raw, exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    synchronized byte[] answer(String path, String raw, String host) throws IOException {
        Map<String, String> q = parse(raw);
        String key = KEYS.get(path);
        String op = q.containsKey("op") ? q.get("op") : q.get("Op");
        if (key != null && !signed(raw, key)) {
            boolean zipped = path.equals("/PUser.aspx") || path.equals("/GData.aspx") && !"1".equals(op);
            return zipped ? zip(status(2)) : status(2);
        }
        switch (path) {
            case "/GData.aspx": return gdata(op, q);
            case "/Blog/Blog.aspx": return blog(op, q);
            case "/Blog/UserMsg.aspx": return userMessages(op, q);
            case "/PostMsg.aspx": return postMessage(op, q);
            case "/Buy.aspx": return buy(op, q);
            case "/PUser.aspx": return user(op, q);
            case "/tv.aspx": return tv(op, q);
            case "/plist2.txt": return serverList(host);
            default: return null;
        }
    }

    /** The signature is the hex String hash of key + everything before "&sig=". */
    public static boolean signed(String raw, String key) {
        int at = raw.indexOf("&sig=");
        if (at < 0) {
            return false;
        }
        int end = raw.indexOf('&', at + 5);
        String sig = raw.substring(at + 5, end < 0 ? raw.length() : end);
        return sig.equals(Integer.toHexString((key + raw.substring(0, at)).hashCode()));
    }

    private byte[] gdata(String op, Map<String, String> q) throws IOException {
        Out out = new Out();
        switch (op) {
            case "1":
                out.writeLong(System.currentTimeMillis());
                List<String[]> groups = select("G");
                out.writeInt(groups.size());
                for (String[] g : groups) {
                    out.writeInt(num(g[1]));
                    out.writeByte(num(g[2]));
                    out.writeInt(num(g[3]));
                    out.writeUTF(g[4]);
                    List<String[]> channels = channelsOf(g[1]);
                    out.writeInt(channels.size());
                    for (String[] c : channels) {
                        out.writeInt(num(c[1]));
                        out.writeByte(num(c[2]));
                        out.writeUTF(c[3]);
                    }
                }
                return zip(out.bytes());
            case "15":
            case "16":
                return zip(newsPage(q));
            case "5":
                String[] news = record("N", 2, q.get("rid"));
                if (news == null) {
                    return zip(status(4));
                }
                out.writeByte(0);
                out.writeLong(Long.parseLong(q.get("tse")) - num(news[2]));
                out.writeUTF(news[5] + "\n\n" + news[6]);
                return zip(out.bytes());
            case "4":
            case "9":
                String[] ids = q.get("ids").length() > 0 ? q.get("ids").split(",") : new String[0];
                out.writeByte(0);
                out.writeInt(ids.length);
                for (String id : ids) {
                    byte[] png = picture(id, Math.max(16, num(q.get("w"))));
                    if (op.equals("4")) {
                        out.writeLong(num(id));
                        out.writeInt(png.length);
                    } else {
                        out.writeInt(num(id));
                        out.writeInt(png.length);
                        out.writeUTF("image/png");
                        out.writeUTF(id + ".png");
                    }
                    out.write(png);
                }
                return zip(out.bytes());
            case "13":
                if (record("N", 2, q.get("nid")) == null) {
                    return zip(status(4));
                }
                comments.computeIfAbsent(q.get("nid"), k -> new ArrayList<>())
                    .add(new String[] { Integer.toString(++nextId), today(), q.get("a"), q.get("txt") });
                return zip(status(0));
            case "14":
                List<String[]> list = page(comments.getOrDefault(q.get("nid"), new ArrayList<>()), q);
                out.writeByte(0);
                out.writeInt(list.size());
                for (String[] c : list) {
                    out.writeInt(num(c[0]));
                    out.writeUTF(c[1]);
                    out.writeUTF(c[2]);
                    out.writeUTF(c[3]);
                }
                return zip(out.bytes());
            default:
                return zip(status(1));
        }
    }

    private byte[] newsPage(Map<String, String> q) throws IOException {
        if (record("C", 1, q.get("cid")) == null) {
            return status(4);
        }
        List<String[]> items = new ArrayList<>();
        for (String[] n : select("N")) {
            boolean found = !q.containsKey("srch") || n[4].toLowerCase().contains(q.get("srch").toLowerCase());
            boolean filtered = q.containsKey("faid") && n[4].toLowerCase().contains(q.get("faid").toLowerCase());
            if (n[1].equals(q.get("cid")) && found && !filtered && !hidden.contains(n[2])) {
                items.add(n);
            }
        }
        items = page(items, q);
        Out out = new Out();
        out.writeByte(0);
        out.writeLong(num(q.get("UID")) != 0 ? num(q.get("UID")) : NEW_SESSION);
        out.writeInt(items.size());
        for (String[] n : items) {
            boolean image = n[7].equals("I");
            boolean thumb = n[7].equals("T");
            out.writeLong(n[7].equals("*") ? num(n[2]) : -num(n[2]));
            out.writeUTF(image ? "png" : "");
            out.writeUTF(image ? "image/png" : "");
            out.writeInt(image ? picture(n[2], 176).length : 0);
            out.writeUTF(n[4]);
            out.writeUTF(record("C", 1, n[1])[3]);
            out.writeUTF(n[3]);
            out.writeInt(0);
            out.writeUTF("1".equals(q.get("full")) ? n[6] : n[5]);
            out.writeUTF(thumb ? "png" : "");
            out.writeUTF(thumb ? "image/png" : "");
            out.writeInt(0);
            out.writeInt(comments.getOrDefault(n[2], new ArrayList<>()).size());
        }
        return out.bytes();
    }

    private byte[] blog(String op, Map<String, String> q) throws IOException {
        if ("20".equals(op)) {
            String[] user = record("U", 1, q.get("un"));
            if (user == null || !user[2].equals(q.get("p"))) {
                return status(1);
            }
            if (!q.get("un").equals(q.get("bn"))) {
                return status(2);
            }
            String text = q.get("gre");
            posts.add(new String[] { "B", user[3], Integer.toString(++nextId), user[1], text, "phone", "0" });
            return status(0);
        }
        if (record("C", 1, q.get("cid")) == null) {
            return status(2);
        }
        List<String[]> list = new ArrayList<>();
        for (String[] p : posts) {
            if (p[1].equals(q.get("cid"))) {
                list.add(p);
            }
        }
        if ("1".equals(q.get("srt"))) {
            list.sort((a, b) -> a[4].compareToIgnoreCase(b[4]));
        } else {
            list.sort((a, b) -> num(b[2]) - num(a[2]));
        }
        list = page(list, q);
        Out out = new Out();
        out.writeInt(list.size() * 4);
        for (String[] p : list) {
            out.writeUTF(p[2]);
            out.writeUTF(p[4]);
            out.writeUTF(p[5]);
            out.writeUTF(p[6]);
        }
        return zip(out.bytes());
    }

    private byte[] userMessages(String op, Map<String, String> q) throws IOException {
        String[] user = record("U", 1, q.get("un"));
        if (user == null || !user[2].equals(q.get("p"))) {
            return status(5);
        }
        List<String[]> box = mailboxes.computeIfAbsent(user[1], k -> new ArrayList<>());
        Set<String> ids = new HashSet<>();
        for (String id : q.getOrDefault("ids", "").split(",")) {
            ids.add(id);
        }
        switch (op) {
            case "3":
                if (record("U", 1, q.get("to")) == null) {
                    return status(15);
                }
                byte[] data = q.containsKey("data") ? Base64.getMimeDecoder().decode(q.get("data")) : new byte[0];
                if (data.length > 102400) {
                    return status(10);
                }
                String name = q.getOrDefault("dn", "");
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.length() > 0 ? "text/plain" : "";
                mailboxes.computeIfAbsent(q.get("to"), k -> new ArrayList<>()).add(new String[] {
                    Integer.toString(++nextId), today(), user[1], q.get("t").trim(), q.get("msg").trim(), name, type,
                    name.length() > 0 ? Integer.toString(data.length) : "", q.get("to"), "0",
                    Base64.getEncoder().encodeToString(data) });
                return status(0);
            case "4":
                box.removeIf(m -> ids.contains(m[0]));
                return status(0);
            case "5":
                for (String[] m : box) {
                    if (ids.contains(m[0])) {
                        m[9] = "1";
                    }
                }
                return status(0);
            case "7":
                List<String[]> shown = new ArrayList<>();
                for (String[] m : box) {
                    if (m[9].equals("0")) {
                        shown.add(m);
                    }
                }
                shown = page(shown, q);
                if (shown.isEmpty()) {
                    return status(4);
                }
                Out out = new Out();
                out.writeInt(shown.size() * 10);
                for (String[] m : shown) {
                    for (int i = 0; i < 10; i++) {
                        out.writeUTF(m[i]);
                    }
                }
                return zip(out.bytes());
            case "8":
                for (String[] m : box) {
                    if (m[0].equals(q.get("aid")) && m[5].length() > 0) {
                        byte[] file = Base64.getDecoder().decode(m[10]);
                        Out attachment = new Out();
                        attachment.writeInt(1);
                        attachment.writeUTF(m[5]);
                        attachment.writeUTF(m[6]);
                        attachment.writeInt(file.length);
                        attachment.write(file);
                        return zip(attachment.bytes());
                    }
                }
                return status(8);
            default:
                return status(2);
        }
    }

    private byte[] postMessage(String op, Map<String, String> q) {
        if ("2".equals(op)) {
            for (String id : q.get("ids").split(",")) {
                hidden.add(id);
            }
        } else {
            feedback.add(q.get("Msg"));
        }
        return status(0);
    }

    private byte[] buy(String op, Map<String, String> q) throws IOException {
        List<String[]> fields = new ArrayList<>();
        for (String[] f : select("F")) {
            if (f[1].equals(q.get("tid"))) {
                fields.add(f);
            }
        }
        if (fields.isEmpty()) {
            return zip(status(4));
        }
        Out out = new Out();
        out.writeByte(0);
        if ("1".equals(op)) {
            out.writeInt(fields.size());
            for (String[] f : fields) {
                out.writeByte(num(f[2]));
                out.writeUTF(f[3]);
                out.writeUTF(f[4]);
                if (f[2].equals("6") || f[2].equals("7")) {
                    String[] choices = f[5].split(";");
                    out.writeInt(choices.length);
                    for (String choice : choices) {
                        out.writeUTF(choice);
                    }
                }
            }
            return zip(out.bytes());
        }
        if (!signed(q.get("raw"), "G53Buy02.aspx")) {
            return zip(status(2));
        }
        List<String[]> offers = new ArrayList<>();
        for (String[] o : select("O")) {
            Map<String, String> values = new HashMap<>();
            for (String pair : o[5].split(";")) {
                values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            boolean match = o[1].equals(q.get("tid"));
            String brand = q.getOrDefault("brand", "");
            match &= brand.length() == 0 || values.get("brand").equalsIgnoreCase(brand);
            String price = q.getOrDefault("maxprice", "");
            match &= price.length() == 0 || num(values.get("price")) <= num(price);
            String colour = q.getOrDefault("colour", "");
            match &= colour.length() == 0 || ("::" + colour + "::").contains("::" + values.get("colour") + "::");
            if (match) {
                offers.add(o);
            }
        }
        offers = page(offers, q);
        out.writeInt(offers.size());
        out.writeInt(4);
        for (String[] o : offers) {
            out.writeInt(num(o[2]));
            out.writeUTF(o[3]);
            out.writeUTF(o[4]);
            out.writeUTF(o[5].replace(';', ' '));
        }
        return zip(out.bytes());
    }

    private byte[] user(String op, Map<String, String> q) throws IOException {
        Out out = new Out();
        String[] profile = profiles.get(num(q.get("id")));
        switch (op) {
            case "1":
                List<String[]> plans = select("R");
                out.writeByte(0);
                out.writeInt(plans.size());
                for (String[] r : plans) {
                    out.writeInt(num(r[1]));
                    out.writeUTF(r[2]);
                    out.writeUTF(r[3]);
                    out.writeUTF(r[4]);
                }
                return zip(out.bytes());
            case "2":
                int id = ++nextId;
                long code = Math.abs(random.nextLong() % 100000000L);
                profiles.put(id, new String[] { q.get("ck1"), Long.toString(code), q.get("fname"), q.get("lname"), "0" });
                out.writeByte(0);
                out.writeInt(id);
                out.writeLong(code);
                return zip(out.bytes());
            case "3":
                if (profile == null || !profile[1].equals(q.get("ck2"))) {
                    return zip(status(3));
                }
                profile[0] = q.get("ck1");
                out.writeByte(0);
                out.writeLong(num(profile[1]));
                return zip(out.bytes());
            default:
                if (profile == null || !profile[0].equals(q.get("ck1")) || !profile[1].equals(q.get("ck2"))) {
                    return zip(status(3));
                }
                if (op.equals("5")) {
                    profile[4] = q.get("act");
                    return zip(status(0));
                }
                out.writeByte(0);
                out.writeUTF(profile[2]);
                out.writeUTF(profile[3]);
                out.writeByte(num(profile[4]));
                out.writeUTF(profile[4].equals("1") ? "31.12." + Calendar.getInstance().get(Calendar.YEAR) : "-");
                out.writeUTF(select("R").get(0)[2]);
                out.writeByte(0);
                return zip(out.bytes());
        }
    }

    private byte[] tv(String op, Map<String, String> q) throws IOException {
        Out out = new Out();
        List<String[]> channels = select("T");
        if ("2".equals(op)) {
            out.writeInt(channels.size() * 2);
            for (String[] t : channels) {
                out.writeInt(num(t[1]));
                out.writeUTF(t[2]);
            }
            return zip(out.bytes());
        }
        List<String> chosen = java.util.Arrays.asList(q.getOrDefault("chs", "").split(":"));
        List<String[]> shows = new ArrayList<>();
        for (String[] t : channels) {
            if (chosen.contains(t[1])) {
                for (int hour = 6; hour < 24; hour += 4) {
                    int local = (hour + num(q.get("dt")) + 24) % 24;
                    shows.add(new String[] { (local < 10 ? "0" : "") + local + ":00", t[2],
                        t[2] + " on " + q.get("d") + ", part " + (hour / 4) });
                }
            }
        }
        if (shows.isEmpty()) {
            return status(4);
        }
        out.writeInt(shows.size() * 3);
        for (String[] s : shows) {
            out.writeUTF(s[0]);
            out.writeUTF(s[1]);
            out.writeUTF(s[2]);
        }
        return zip(out.bytes());
    }

    private byte[] serverList(String host) {
        StringBuilder sb = new StringBuilder("\uFEFF");
        for (String[] s : select("S")) {
            sb.append(s[1].equals("@") ? host : s[1]).append('#').append(s[2]).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    private List<String[]> select(String kind) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].equals(kind)) {
                list.add(r);
            }
        }
        return list;
    }

    private String[] record(String kind, int field, String value) {
        for (String[] r : select(kind)) {
            if (r[field].equals(value)) {
                return r;
            }
        }
        return null;
    }

    private List<String[]> channelsOf(String groupId) {
        List<String[]> list = new ArrayList<>();
        boolean inGroup = false;
        for (String[] r : records) {
            if (r[0].equals("G")) {
                inGroup = r[1].equals(groupId);
            } else if (inGroup && r[0].equals("C")) {
                list.add(r);
            }
        }
        return list;
    }

    /** The slice asked for by s (start) and c (count). */
    private static List<String[]> page(List<String[]> list, Map<String, String> q) {
        int start = Math.max(0, num(q.getOrDefault("s", "0")));
        int end = Math.min(list.size(), start + num(q.getOrDefault("c", "1000")));
        return start >= end ? new ArrayList<>() : new ArrayList<>(list.subList(start, end));
    }

    /** A PNG w pixels wide that shows the id, drawn anew for each request; an image item's photo twice that. */
    private byte[] picture(String id, int width) throws IOException {
        String[] news = record("N", 2, id);
        width *= news != null && news[7].equals("I") ? 2 : 1;
        BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x336699 + num(id) * 7919 & 0xFFFFFF));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.drawString("#" + id, 4, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }

    static Map<String, String> parse(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        q.put("raw", raw);
        return q;
    }

    private static int num(String s) {
        try {
            return (int) Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static byte[] status(int code) {
        return new byte[] { (byte) code };
    }

    public static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream zip = new DeflaterOutputStream(out);
        zip.write(data);
        zip.close();
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
