// Stand-in for the app's game server: POST /<ApiName>
// answers {"errorCode","errorMsg","version","body"} from members kept in memory; GET /res/<name>.zip zips
// data/res/<name>/, GET /img/<name> serves data/img (banners) and GET /photo/<name> serves uploaded photos.
// Data: data/raw.json ("{base}" = base URL).
// It also stands in for the news host (the app's NewsServerUrl): GET /feed-<name>.atom lists data/news.json's titles.
// The pet cafe: data/notices.json holds the operator's notices; GET /web/<name> serves data/web/, pages for link previews.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("unchecked")
public class GameServer {
    interface Api { Object run(Req r, Member m) throws Exception; }

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String msg) { super(msg); this.code = code; }
    }

    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String msg = "OK"; // the envelope's errorMsg, which some screens show on success
        String s(String k) { return params.get(k); }
        String s(String k, String def) { String v = params.get(k); return v == null || v.isEmpty() ? def : v; }
        long l(String k, long def) { try { return Long.parseLong(params.get(k).trim()); } catch (Exception e) { return def; } }
        int i(String k, int def) { return (int) l(k, def); }
    }

    static class Room { int no, color = 1; String name; boolean def; final List<String> items = new ArrayList<>(); }

    static class Article {
        long uid, date; String reg, text, pub;
        boolean notice;
        final List<Map<String, Object>> media = new ArrayList<>(), cmts = new ArrayList<>();
        final Set<String> likes = new HashSet<>();
    }

    /** A member; pets, items and toys are kept in the shape the app reads. */
    static class Member {
        String uid, nick, photo, bf = "", gameItems = "0,0,0,0,0,0";
        long reg, heart, heartTime, lastAtt, noticeDate, gradeDate, lastGift;
        int cookie = 100, spin = 3, attProc, tokenNo, noticeRoom, txno, score, level, today, clear, maxGrade;
        int totalToday; long gameDay, gameDate; // the puzzle's plays for the day, the day, the best score's date
        int road = -2, earned; // master road: -2 closed, 0 open, n the stage walked, -1 done; cookies ever earned
        long roadBase; // the goal's count when the stage began
        int videos, videosToday; long videoDay; // rewarded views the ad networks reported: all; today's cookie videos, their day
        final Map<String, Integer> petVideos = new LinkedHashMap<>(); // pet action videos toward the next action, by pet id
        boolean fb, gg, noti = true;
        final List<Map<String, Object>> pets = new ArrayList<>(), items = new ArrayList<>(), toys = new ArrayList<>(),
                feeds = new ArrayList<>(), comments = new ArrayList<>(), history = new ArrayList<>();
        final List<Room> rooms = new ArrayList<>();
        final Map<String, String> actions = new LinkedHashMap<>();
        final Set<String> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(), promoCodes = new HashSet<>();
        final Set<String> achieved = new LinkedHashSet<>();
        final Set<String> events = new HashSet<>(); // event gifts received
        int spinsUsed, gifts; // wheel spins and gift boxes dealt
        final Map<String, Map<String, Object>> waits = new LinkedHashMap<>();
        final Map<String, Long> likes = new HashMap<>();
    }

    static final Set<String> OPEN = new HashSet<>(Arrays.asList("RegisterMember", "GetRawData", "CheckServer",
            "SyncExternalAuth", "RecoveryMember", "ReportBug", "GetHelpList", "GetPetInfo", "GetItemInfo", "VideoReward"));
    static final Pattern TAG = Pattern.compile("#\\w+", Pattern.UNICODE_CHARACTER_CLASS); // as the app's HashTagTextView finds them
    static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    final HttpServer http;
    final File data;
    final String base;
    final Map<String, Object> raw, etc;
    final Map<String, Object> game; // data/game.json: the puzzle's missions, items, config
    /** The bug reports received (ReportBug's fields), oldest first. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    final int dataVersion;
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, String> ext = new HashMap<>();
    final TreeMap<Long, Article> arts = new TreeMap<>();
    final Member op = new Member(); // the cafe's operator, who posts the notices; no member
    final Map<String, List<String>> bookmarks = new HashMap<>(); // member uid -> bookmarked tags without '#', newest first
    final Map<String, byte[]> photos = new HashMap<>(), zips = new HashMap<>();
    final Map<String, Api> apis = new HashMap<>();
    Map<String, Object> news, daily; // data/news.json (feed titles), data/daily.json (the day's texts by kind)
    final long started = now();
    final Map<String, Object> ads;
    final Map<String, Integer> adViews = new HashMap<>(); // "<user>/<ad id>" -> times shown
    final Map<String, Map<String, Object>> personaApps = new HashMap<>(), impressions = new HashMap<>(); // by token; by impression id
    final List<Map<String, Object>> notices = new ArrayList<>();
    long seq = 100000;
    static int lastPort;

    /** Data from the system property gameserver.data, else stubs/server/data. */
    public GameServer(int port) throws IOException {
        this(port, new File(System.getProperty("gameserver.data", "stubs/server/data")));
    }

    public GameServer(int port, File dataDir) throws IOException {
        data = dataDir;
        http = bind(port);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text = new String(Files.readAllBytes(new File(data, "raw.json").toPath()), StandardCharsets.UTF_8);
        raw = (Map<String, Object>) Json.parse(text.replace("{base}", base));
        dataVersion = ((Number) raw.get("dataVersion")).intValue();
        ads = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(data, "ads.json").toPath()), StandardCharsets.UTF_8));
        game = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(data, "game.json").toPath()), StandardCharsets.UTF_8));
        text = new String(Files.readAllBytes(new File(data, "etc.json").toPath()), StandardCharsets.UTF_8);
        etc = (Map<String, Object>) Json.parse(text.replace("{base}", base)); // help list, promotion codes
        http.createContext("/", this::handle);
        news = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(data, "news.json").toPath()), StandardCharsets.UTF_8));
        daily = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(data, "daily.json").toPath()), StandardCharsets.UTF_8));
        init();
    }

    /**
     * Port 0 takes the port of this JVM's previous stand-in while it is free, else any free one: an app that got its
     * raw data (whose URLs name the port) from one stand-in finds the next at the same address.
     */
    static HttpServer bind(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (port == 0 && lastPort != 0)
            try {
                return HttpServer.create(new InetSocketAddress(local, lastPort), 0);
            } catch (IOException busy) { /* another one holds it: any free port */ }
        HttpServer h = HttpServer.create(new InetSocketAddress(local, port), 0);
        if (port == 0) lastPort = h.getAddress().getPort();
        return h;
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int getPort() { return http.getAddress().getPort(); }
    public String getBaseUrl() { return base; }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        s.start();
        System.out.println("Game server stand-in at " + s.getBaseUrl());
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        byte[] out;
        int status = 200;
        try {
            synchronized (this) {
                if (path.startsWith("/res/")) {
                    out = zip(path.substring(5));
                    type = "application/zip";
                } else if (path.startsWith("/feed-")) {
                    out = feed(path.substring(6));
                    type = "application/atom+xml; charset=utf-8";
                } else if (path.startsWith("/img/") && !path.contains("..")) { // banners: data/img/<name>
                    File f = new File(data, path.substring(1));
                    out = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                    type = "image/png";
                } else if (path.startsWith("/services/") || path.startsWith("/ad/") || path.startsWith("/persona/")) { // the ad services (AdServerUrl)
                    out = path.startsWith("/persona/") ? persona(path.substring(9), x) : ad(path, x);
                    if (path.endsWith(".png")) type = "image/png";
                    else if (path.startsWith("/ad/click") || path.endsWith("/") || path.endsWith(".html")) type = "text/html; charset=utf-8";
                } else if (path.startsWith("/photo/")) {
                    out = photos.get(path.substring(7));
                    type = "image/jpeg";
                } else if (path.startsWith("/web/")) { // pages for the cafe's link previews: data/web/
                    out = web(path.substring(5));
                    type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".ico") ? "image/x-icon" : "image/png";
                } else if (path.endsWith(".html") && path.lastIndexOf('/') == 0) { // data/pages: agreement, privacy, help
                    File page = new File(data, "pages" + path);
                    out = page.isFile() ? Files.readAllBytes(page.toPath()) : null;
                    type = "text/html; charset=utf-8";
                } else out = api(path.substring(1), x);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
            status = 500;
        }
        if (out == null && status == 200) status = 404;
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
        if (out != null && out.length > 0) x.getResponseBody().write(out);
        x.close();
    }

    byte[] api(String name, HttpExchange x) throws Exception {
        Api a = apis.get(name);
        if (a == null) return null;
        Req r = request(x);
        Map<String, Object> env = map("errorCode", 0, "errorMsg", "OK", "version", "1." + dataVersion);
        try {
            Member m = members.get(r.s("memberUid", ""));
            if (m == null && !OPEN.contains(name)) throw new Err(1, "Unknown member.");
            env.put("body", a.run(r, m));
            env.put("errorMsg", r.msg);
        } catch (Err e) {
            env.put("errorCode", e.code);
            env.put("errorMsg", e.getMessage());
        }
        return Json.write(env).getBytes(StandardCharsets.UTF_8);
    }

    static Req request(HttpExchange x) throws IOException {
        Req r = new Req();
        byte[] body = readAll(x);
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (ct.startsWith("multipart/") && b >= 0) {
            String s = new String(body, StandardCharsets.ISO_8859_1), d = "\r\n--" + ct.substring(b + 9).replace("\"", "");
            s = "\r\n" + s;
            for (int i = s.indexOf(d); i >= 0 && !s.startsWith("--", i + d.length()); ) {
                int hs = i + d.length() + 2, he = s.indexOf("\r\n\r\n", hs), next = he < 0 ? -1 : s.indexOf(d, he + 4);
                if (next < 0) break;
                String h = s.substring(hs, he);
                Matcher m = PART_NAME.matcher(h);
                if (m.find()) {
                    byte[] v = Arrays.copyOfRange(body, he + 2, next - 2); // s has 2 extra chars in front
                    if (h.contains("filename=")) r.files.put(m.group(1), v);
                    else r.params.put(m.group(1), new String(v, StandardCharsets.UTF_8));
                }
                i = next;
            }
        } else form(new String(body, StandardCharsets.UTF_8), r.params);
        form(x.getRequestURI().getRawQuery(), r.params);
        return r;
    }

    static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    static byte[] readAll(HttpExchange x) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** data/res/<name without .zip>/ zipped in memory, entries named by their relative paths. */
    byte[] zip(String name) throws IOException {
        byte[] z = zips.get(name);
        File dir = new File(data, "res/" + (name.endsWith(".zip") ? name.substring(0, name.length() - 4) : ""));
        if (z != null || !name.endsWith(".zip") || name.contains("/") || !dir.isDirectory()) return z;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream zo = new ZipOutputStream(bo); Stream<Path> w = Files.walk(dir.toPath())) {
            for (Path p : w.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zo.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace('\\', '/')));
                zo.write(Files.readAllBytes(p));
                zo.closeEntry();
            }
        }
        zips.put(name, z = bo.toByteArray());
        return z;
    }

    /** The news feed NewsServerUrl names (feed-<name>.atom): the titles of data/news.json under <name>, as Atom entries. */
    byte[] feed(String file) throws IOException {
        String name = file.replace(".atom", "");
        List<Object> titles = news == null ? null : (List<Object>) news.get(name);
        if (titles == null) return null;
        String date = java.time.Instant.ofEpochSecond(started).toString();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><updated>" + date + "</updated>\n");
        for (int i = 0; i < titles.size(); i++)
            x.append("<entry><title>").append(String.valueOf(titles.get(i)).replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</title><link href=\"").append(base).append("news/").append(name).append('/').append(i)
                    .append("\"/><updated>").append(date).append("</updated></entry>\n");
        return x.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] web(String name) throws IOException {
        File f = new File(data, "web/" + name);
        if (name.contains("/") || !f.isFile()) return null;
        byte[] b = Files.readAllBytes(f.toPath());
        return name.endsWith(".html") ? new String(b, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8) : b;
    }

    // ---- helpers ------------------------------------------------------------------------------

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    /** Midnight of the day in the member's zone (the app's timeOffset: minutes east of UTC), in seconds. */
    static long dayStart(Req r) { return now() - (now() + r.l("timeOffset", 0) * 60) % 86400; }
    static String yn(boolean b) { return b ? "Y" : "N"; }
    static List<String> csv(String s) { return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(","))); }
    static int num(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).intValue() : 0; }
    String uid() { return String.valueOf(++seq); }

    Map<String, Object> raw(String list, String id) {
        for (Object o : (List<Object>) raw.get(list))
            if (String.valueOf(((Map<String, Object>) o).get("id")).equals(id)) return (Map<String, Object>) o;
        throw new Err(1, "Unknown " + list + " id: " + id);
    }

    static Map<String, Object> sale(Map<String, Object> e) {
        Object s = e.get("sale");
        return s == null ? new LinkedHashMap<>() : (Map<String, Object>) s;
    }

    /** The raw list's sale info as GetPetInfo / GetItemInfo answer it: [{id, …sale}]; what has none (the game pets) isn't sold. */
    List<Object> saleList(String list) {
        List<Object> l = new ArrayList<>();
        for (Object o : (List<Object>) raw.get(list)) {
            if (!((Map<String, Object>) o).containsKey("sale")) continue;
            Map<String, Object> e = new LinkedHashMap<>(sale((Map<String, Object>) o));
            e.put("id", ((Map<String, Object>) o).get("id"));
            l.add(e);
        }
        return l;
    }

    Member member(String uid) {
        Member m = uid == null ? null : members.get(uid);
        if (m == null) throw new Err(1, "Unknown member.");
        return m;
    }

    static Map<String, Object> find(List<Map<String, Object>> l, String k, String v, String what) {
        for (Map<String, Object> e : l) if (String.valueOf(e.get(k)).equals(v)) return e;
        throw new Err(1, "Unknown " + what + ".");
    }

    static Room room(Member m, int no) {
        for (Room r : m.rooms) if (r.no == no) return r;
        throw new Err(1, "Unknown room.");
    }

    static void pay(Member m, int cookies, String text) {
        if (m.cookie < cookies) throw new Err(1, "Not enough cookies.");
        gain(m, -cookies, text);
    }

    static void gain(Member m, int cookies, String text) {
        m.cookie += cookies;
        if (cookies > 0) m.earned += cookies;
        if (cookies != 0) m.history.add(map("cookie", cookies, "text", text, "regDate", now()));
    }

    Map<String, Object> newPet(Member m, String petId, String name, int status, String adopt) {
        Map<String, Object> p = map("petUid", uid(), "petId", petId, "name", name, "point", 0, "status", status,
                "roomNo", m.rooms.stream().filter(r -> r.def).findFirst().orElse(m.rooms.get(0)).no, "regDate", now(), "adopt", adopt);
        m.pets.add(p);
        m.actions.putIfAbsent(petId, String.valueOf(raw("pets", petId).get("acts")));
        return p;
    }

    String addItem(Member m, String itemId) {
        String u = uid();
        m.items.add(map("itemUid", u, "itemId", itemId, "cnt", 1, "totalCnt", 1, "expiredDate", 0));
        return u;
    }

    /** A new room gets the first wallpaper and floor of the raw data (the room can't be decorated without them). */
    void furnish(Member m, Room rm) {
        for (String pre : new String[]{"11", "12"})
            for (Object o : (List<Object>) raw.get("items")) {
                String id = String.valueOf(((Map<String, Object>) o).get("id"));
                if (!id.startsWith(pre)) continue;
                rm.items.add(addItem(m, id) + "/" + id + "/0.0/0.0/0/" + rm.items.size() + "/ ");
                break;
            }
    }

    String photo(Req r, String key) {
        byte[] b = r.files.get(key);
        if (b == null) return null;
        String n = "p" + (++seq) + ".jpg";
        photos.put(n, b);
        return base + "photo/" + n;
    }

    void feed(Member to, String type, Member from, String message, Object... more) {
        Map<String, Object> f = map("feedUid", uid(), "type", type, "regDate", now(), "message", message,
                "friendUid", from.uid, "nickname", from.nick, "imageUrl", from.photo);
        f.putAll(map(more));
        to.feeds.add(0, f);
    }

    /** The raw data's heart rewards whose goal the member's hearts passed since `was`: credited, each with an HR feed. */
    void heartRewards(Member m, long was) {
        for (Object o : (List<Object>) raw.get("heartRewards")) {
            Map<String, Object> h = (Map<String, Object>) o;
            long goal = num(h, "goal");
            if (was >= goal || m.heart < goal) continue;
            String type = String.valueOf(h.get("type")), reward = String.valueOf(h.get("reward"));
            if (type.equals("P")) newPet(m, reward, "", 3, "R");
            else if (type.equals("I")) addItem(m, reward);
            else gain(m, Integer.parseInt(reward), "Heart reward");
            feed(m, "HR", m, "You collected " + goal + " hearts!", "rewardType", type, "reward", reward,
                    "goal", goal, "petId", type.equals("P") ? reward : null);
        }
    }

    /** A reward of etc.json's tables credited as its kind (the spin's "kind", else its "type") says: cookies (C, 2), spin
     *  coins (S), cnt items (I) or toys (T), a pet to the default room (P), a pet's action (A, 1); the rest gives nothing here. */
    void credit(Member m, Map<String, Object> w, String text) {
        String kind = String.valueOf(w.getOrDefault("kind", w.get("type"))), id = String.valueOf(w.getOrDefault("itemId", w.get("petId")));
        int cnt = Math.max(1, num(w, "cnt"));
        if (kind.equals("C") || kind.equals("2")) gain(m, num(w, "cookie"), text);
        else if (kind.equals("S")) m.spin += num(w, "spin");
        else if (kind.equals("I")) for (int k = 0; k < cnt; k++) addItem(m, id);
        else if (kind.equals("P")) newPet(m, id, "", 3, "R");
        else if (kind.equals("A") || kind.equals("1")) addAction(m, id, String.valueOf(w.get("actionId")));
        else if (kind.equals("T")) addToy(m, id, cnt);
    }

    /** The pet's action, unless the member has it already. */
    static void addAction(Member m, String petId, String act) {
        if (!csv(m.actions.get(petId)).contains(act)) m.actions.merge(petId, act, (a, b) -> a + "," + b);
    }

    /** n plays of the toy, to the member's one of that toy or a new one. */
    void addToy(Member m, String itemId, int n) {
        Map<String, Object> t = m.toys.stream().filter(x -> itemId.equals(x.get("itemId"))).findFirst().orElse(null);
        if (t == null) m.toys.add(t = map("itemUid", uid(), "itemId", itemId, "cnt", 0, "totalCnt", 0, "expiredDate", 0));
        t.put("cnt", num(t, "cnt") + n);
        t.put("totalCnt", num(t, "totalCnt") + n);
    }

    static List<Object> roomsJ(Member m) {
        List<Object> l = new ArrayList<>();
        for (Room r : m.rooms)
            l.add(map("roomNo", r.no, "roomName", r.name, "color", r.color, "isDefault", yn(r.def), "items", String.join(",", r.items)));
        return l;
    }

    /** The login data MyProfile.setLoginData reads: profile keys at top level, then the sections. */
    Map<String, Object> login(Member m) {
        m.txno++;
        List<Object> acts = new ArrayList<>();
        m.actions.forEach((k, v) -> acts.add(map("petId", k, "actionIds", v)));
        return map("serverDate", now(), "memberUid", m.uid, "nickname", m.nick, "profileImage", m.photo, "regDate", m.reg,
                "heart", m.heart, "cookie", m.cookie, "spin", m.spin, "level", m.level, "gameLevel", m.level,
                "masterGrade", grade(m), "masterMaxGrade", m.maxGrade, "friendCnt", m.friends.size(), "waitCnt", m.waits.size(),
                "bestFriendUid", m.bf, "facebook", yn(m.fb), "google", yn(m.gg), "friendNoti", yn(m.noti),
                "socialPoint", m.friends.size(), "tokenNo", m.tokenNo, "lastAttDate", m.lastAtt, "attProc", m.attProc,
                "lastHeartDate", m.lastGift, "roadProc", roadProc(m),
                "heartTime", m.heartTime, "allowPetcafe", "Y", "c2Proc", c2Proc(m), "pProc", pProc(m),
                "sProc", sProc(m), "adProc", m.petVideos.entrySet().stream().map(e -> e.getKey() + "|" + e.getValue()).collect(Collectors.joining(",")),
                "showPackage", "Y", "packageBeginDate", m.reg,
                "pets", section(m, m.pets), "actions", section(m, acts), "rooms", section(m, roomsJ(m)),
                "items", section(m, m.items), "toys", section(m, m.toys),
                "blocks", m.blocks.isEmpty() ? null : map("txno", m.txno, "blockList", String.join(",", m.blocks)),
                "achievements", achievementsJ(m), "noticeList", raw.get("noticeList"));
    }

    /** AchievementManager's shape: each achieved key "Y". */
    static Map<String, Object> achievementsJ(Member m) {
        Map<String, Object> a = map("txno", m.txno);
        for (String k : m.achieved) a.put(k, "Y");
        return a;
    }

    /** The cookie chance: cookie purchases made, of the count the raw data's c2Info asks for. */
    String c2Proc(Member m) {
        return m.history.stream().filter(h -> "Cookie purchase".equals(h.get("text"))).count() + "/" + String.valueOf(raw.get("c2Info")).split("/")[1];
    }

    /** The pet chance: the kinds of pet on sale in the park that the member has, of all those on sale. */
    String pProc(Member m) {
        Set<Object> sold = saleList("pets").stream().map(e -> ((Map<String, Object>) e).get("id")).collect(Collectors.toSet());
        return m.pets.stream().map(p -> p.get("petId")).filter(sold::contains).distinct().count() + "/" + sold.size();
    }

    /** The pets the member keeps (named ones). */
    static long kept(Member m) { return m.pets.stream().filter(p -> num(p, "status") == 1).count(); }

    /** Stars of a pet's badge: the member's kept pets of that kind, all five at once for a heart pet. */
    int stars(Member m, String petId) {
        int n = (int) m.pets.stream().filter(p -> num(p, "status") == 1 && petId.equals(p.get("petId"))).count();
        return n > 0 && num(sale(raw("pets", petId)), "heartCnt") > 0 ? 5 : n;
    }

    /** Pet master grade: the raw data's pets whose badge has all five stars, at most 5. A new highest grade is news. */
    int grade(Member m) {
        int g = 0;
        for (Object o : (List<Object>) raw.get("pets")) if (stars(m, String.valueOf(((Map<String, Object>) o).get("id"))) >= 5) g++;
        g = Math.min(5, g);
        if (g > m.maxGrade) {
            m.maxGrade = g;
            m.gradeDate = now();
            feed(m, "PM", m, "You became a grade " + g + " pet master!");
            for (String u : m.friends) if (members.containsKey(u)) feed(members.get(u), "FM", m, "[[FRIEND_UID]] became a grade " + g + " pet master!");
        }
        return g;
    }

    Map<String, Object> mission(int stage) {
        List<Object> l = (List<Object>) raw.get("missions");
        return (Map<String, Object>) l.get(Math.max(0, Math.min(stage, l.size()) - 1));
    }

    /** What a stage's goal counts: hearts (H), cookies earned (C), videos watched (W, which only an ad network's callback reports), or pets adopted since (A: the uid counter). */
    long roadCount(Member m, String type) {
        return type.equals("H") ? m.heart : type.equals("C") ? m.earned : type.equals("W") ? m.videos : type.equals("A") ? seq : 0;
    }

    /** The cookie videos rewarded today of videoAdView's count a day ("Y/<cookies>/<a day>/…"), which the wheel shows as its videos. */
    String sProc(Member m) {
        if (m.videoDay != now() / 86400) {
            m.videoDay = now() / 86400;
            m.videosToday = 0;
        }
        return m.videosToday + "/" + String.valueOf(raw.get("videoAdView")).split("/")[2];
    }

    void startStage(Member m, int stage) {
        m.road = stage;
        if (stage > 0) m.roadBase = roadCount(m, String.valueOf(mission(stage).get("type")));
    }

    /** The stage's state: the count since it began, or for A one digit a target pet, 1 once one was adopted since. */
    String roadState(Member m) {
        Map<String, Object> ms = mission(m.road);
        String type = String.valueOf(ms.get("type"));
        if (!type.equals("A")) return String.valueOf(Math.max(0, roadCount(m, type) - m.roadBase));
        StringBuilder b = new StringBuilder();
        for (String id : csv(String.valueOf(ms.get("targets"))))
            b.append(m.pets.stream().anyMatch(p -> id.equals(p.get("petId")) && Long.parseLong(String.valueOf(p.get("petUid"))) > m.roadBase) ? '1' : '0');
        return b.toString();
    }

    /** stage/type/goal/state/targets/version as RoadProc reads it; none while the road is closed. */
    String roadProc(Member m) {
        if (m.road == -2) return null;
        if (m.road == -1) return "-1/-/0/0//" + raw.get("roadVersion");
        Map<String, Object> ms = mission(Math.max(1, m.road));
        return m.road + "/" + ms.get("type") + "/" + ms.get("goal") + "/" + (m.road == 0 ? "0" : roadState(m)) + "/"
                + ms.getOrDefault("targets", "") + "/" + raw.get("roadVersion");
    }

    static Map<String, Object> section(Member m, Object data) { return map("txno", m.txno, "isAll", "Y", "data", data); }

    /** Another member as friend lists show them (HelloPetFriend). */
    Map<String, Object> friendJ(Member t) {
        List<Object> pets = new ArrayList<>();
        for (Map<String, Object> p : t.pets) if (num(p, "status") == 1) pets.add(map("petId", p.get("petId"), "name", p.get("name")));
        List<String> colors = new ArrayList<>();
        int def = 1;
        for (Room r : t.rooms) {
            colors.add(String.valueOf(r.color));
            if (r.def) def = colors.size();
        }
        return map("memberUid", t.uid, "nickname", t.nick, "profileImage", t.photo, "masterGrade", grade(t), "heart", t.heart,
                "pets", pets, "rooms", String.join(",", colors), "defaultRoom", def);
    }

    Map<String, Object> authorJ(Map<String, Object> c) {
        Map<String, Object> j = new LinkedHashMap<>(c);
        Member w = members.get(String.valueOf(c.get("regUid")));
        if (w != null) j.putAll(map("nickname", w.nick, "profileImage", w.photo, "masterGrade", grade(w), "isNew", 0));
        return j;
    }

    Map<String, Object> artJ(Article a, Member me) {
        Member w = a.reg.equals(op.uid) ? op : members.get(a.reg);
        Map<String, Object> j = w == null ? map() : friendJ(w);
        j.putAll(map("articleUid", a.uid, "text", a.text, "commentCnt", a.cmts.size(), "likeCnt", a.likes.size(),
                "petCount", w == null ? 0 : w.pets.size(), "regDate", a.date, "liked", yn(a.likes.contains(me.uid)),
                "publicType", a.pub, "regUid", a.reg, "media", a.media));
        return j;
    }

    /** The member's own article. */
    Article mine(Member m, String uid) {
        Article a = art(uid);
        if (!a.reg.equals(m.uid)) throw new Err(1, "That is not your post.");
        return a;
    }

    Article art(String uid) {
        Article a = arts.get(Long.valueOf(uid == null ? "-1" : uid));
        if (a == null) throw new Err(1, "The article was deleted.");
        return a;
    }

    Article newArt(Member m) {
        Article a = new Article();
        a.uid = ++seq;
        a.reg = m.uid;
        a.date = now();
        arts.put(a.uid, a);
        return a;
    }

    /** The text's hashtags, '#' included, each once. */
    static Set<String> tags(String text) {
        Set<String> l = new LinkedHashSet<>();
        for (Matcher t = TAG.matcher(text); t.find(); ) l.add(t.group());
        return l;
    }

    /** The ten tags most used in the public articles, most used first. */
    String hotTags() {
        Map<String, Integer> n = new LinkedHashMap<>();
        for (Article a : arts.descendingMap().values()) if ("A".equals(a.pub)) for (String t : tags(a.text)) n.merge(t, 1, Integer::sum);
        return n.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(10).map(Map.Entry::getKey).collect(Collectors.joining(" "));
    }

    /**
     * A list's page from after the entry prevUid names (0: from the start; a newest-first list's entry since deleted: from
     * the older ones), ten at most, with hasMore and the next prevUid.
     */
    static Map<String, Object> page(List<Map<String, Object>> all, String uidKey, long prevUid, String listKey) {
        int at = all.stream().map(c -> String.valueOf(c.get(uidKey))).collect(Collectors.toList()).indexOf(String.valueOf(prevUid));
        List<Map<String, Object>> l = at >= 0 ? all.subList(at + 1, all.size()) : all.stream()
                .filter(c -> prevUid <= 0 || Long.parseLong(String.valueOf(c.get(uidKey))) < prevUid).collect(Collectors.toList());
        List<Map<String, Object>> p = l.subList(0, Math.min(10, l.size()));
        return map("hasMore", yn(l.size() > p.size()), "prevUid", p.isEmpty() ? "0" : String.valueOf(p.get(p.size() - 1).get(uidKey)), listKey, p);
    }

    List<Map<String, Object>> articles(Member m, java.util.function.Predicate<Article> p) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Article a : arts.descendingMap().values())
            if (p.test(a) && !m.blocks.contains(a.reg) && ("A".equals(a.pub) || a.reg.equals(m.uid) || m.friends.contains(a.reg)))
                l.add(artJ(a, m));
        return l;
    }

    /** The puzzle data GameDataManager.updateData reads; a new day gives the member the default plays again. */
    Map<String, Object> gameData(Member m) {
        if (m.gameDay != now() / 86400) {
            m.gameDay = now() / 86400;
            m.today = m.clear = 0;
            m.totalToday = num(game, "defaultTotal");
        }
        return map("updateDate", game.get("updateDate"), "lastRankDate", 0, "user", map("rank", ranked(members.values(), false).indexOf(m) + 1,
                "score", m.score, "level", m.level, "heart", m.heart, "items", m.gameItems, "today", m.today, "clear", m.clear,
                "totalToday", m.totalToday, "totalClear", game.get("totalClear")), "defaultTotal", game.get("defaultTotal"),
                "items", game.get("items"), "missions", game.get("missions"), "config", game.get("config"));
    }

    /** Members with a best score (or a cleared level), best first. */
    static List<Member> ranked(Collection<Member> ms, boolean byLevel) {
        List<Member> l = ms.stream().filter(t -> (byLevel ? t.level : t.score) > 0).collect(Collectors.toList());
        l.sort((a, b) -> byLevel && a.level != b.level ? b.level - a.level : b.score - a.score);
        return l;
    }

    /** A game item of game.json, whose "cost" and "effect" hold one value a level ("10/20/40"). */
    Map<String, Object> gameItem(String id) {
        for (Object o : (List<Object>) game.get("items")) if (id.equals(((Map<String, Object>) o).get("id"))) return (Map<String, Object>) o;
        throw new Err(1, "Unknown game item.");
    }

    static double[] levels(Map<String, Object> item, String k) {
        return Arrays.stream(String.valueOf(item.get(k)).split("/")).mapToDouble(Double::parseDouble).toArray();
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    // ---- APIs ---------------------------------------------------------------------------------

    void on(String name, Api a) { apis.put(name, a); }

    void init() {
        Api empty = (r, m) -> map();
        for (String n : "CheckServer ServiceLog ProcHeartReward".split(" ")) on(n, empty);
        Api login = (r, m) -> login(m);
        for (String n : "GetUserData SetAchievement".split(" ")) on(n, login);

        on("GetRawData", (r, m) -> raw);
        for (Object o : (List<Object>) raw.get("notices")) {
            Map<String, Object> n = new LinkedHashMap<>((Map<String, Object>) o);
            n.putAll(map("feedUid", uid(), "regDate", now()));
            notices.add(n);
        }
        on("RegisterMember", (r, m) -> {
            raw("pets", r.s("petId"));
            Member n = new Member();
            n.uid = uid();
            n.reg = now();
            Room rm = new Room();
            rm.no = 1;
            rm.def = true;
            n.rooms.add(rm);
            furnish(n, rm);
            newPet(n, r.s("petId"), r.s("name", ""), 1, "F");
            members.put(n.uid, n);
            return login(n);
        });
        on("RecoveryMember", (r, m) -> login(member(r.s("recoveryUid"))));
        on("SyncExternalAuth", (r, m) -> {
            String key = r.s("type", "G") + ":" + r.s("userId");
            Member t = members.get(ext.get(key));
            if (m != null && (t == null || "Y".equals(r.s("overWrite")))) ext.put(key, (t = m).uid);
            if (t == null) throw new Err(1, "No account is linked to this sign-in yet.");
            if (key.startsWith("F")) t.fb = true; else t.gg = true;
            return login(t);
        });
        on("DisconnectExternalAuth", (r, m) -> {
            String type = r.s("type", "G");
            ext.entrySet().removeIf(e -> e.getKey().startsWith(type + ":") && e.getValue().equals(m.uid));
            if (type.equals("F")) m.fb = false; else m.gg = false;
            return login(m);
        });
        on("Deregister", (r, m) -> {
            members.remove(m.uid);
            ext.values().removeIf(m.uid::equals);
            for (Member t : members.values()) {
                t.friends.remove(m.uid);
                t.waits.remove(m.uid);
                if (m.uid.equals(t.bf)) t.bf = "";
            }
            return map();
        });
        on("SetPromotionCode", (r, m) -> {
            Map<String, Object> code = (Map<String, Object>) ((Map<String, Object>) etc.get("promotions")).get(r.s("pCode", ""));
            if (code == null) throw new Err(1, "This promotion code is not valid.");
            if (!m.promoCodes.add(r.s("pCode"))) throw new Err(1, "This promotion code has already been used.");
            gain(m, num(code, "cookie"), "Promotion code");
            r.msg = String.valueOf(code.get("message"));
            return login(m);
        });
        on("ReportBug", (r, m) -> {
            reports.add(new LinkedHashMap<>(r.params));
            return map();
        });
        on("SetPushToken", (r, m) -> { m.tokenNo = r.i("tokenNo", 0); return map(); });
        on("SetLocale", (r, m) -> map("ccBeginDate", dayStart(r))); // the member's new zone: the chance day begins at its midnight
        on("SetNotification", (r, m) -> { m.noti = !"N".equals(r.s("friendNoti")); return map(); });
        on("SetProfile", (r, m) -> {
            m.nick = r.s("nickname", m.nick);
            String p = photo(r, "image");
            if (p != null) m.photo = p;
            return login(m);
        });
        on("GetDailyData", (r, m) -> { // the day's texts unless the app holds them already; the chance day when asked
            Map<String, Object> b = map("updateDate", started, "data", r.l("updateDate", 0) == started ? null : daily);
            if ("chance".equals(r.s("type"))) b.putAll(map("regDate", m.reg, "ccBeginDate", dayStart(r)));
            return b;
        });
        on("GetPetInfo", (r, m) -> {
            Map<String, Object> s = sale(raw);
            Map<String, Object> gift = (Map<String, Object>) s.get("eventGift"); // {eventUid, petId, actionId}
            boolean offer = gift != null && m != null && !m.events.contains(String.valueOf(gift.get("eventUid")));
            return map("pets", saleList("pets"), "updateDate", now(), "ads", s.get("ads"), "cookies", s.get("cookies"),
                    "banner", s.get("banner"), "linkUrl", s.get("linkUrl"), "eventGift", offer ? map("eventUid", gift.get("eventUid")) : null);
        });
        on("GetItemInfo", (r, m) -> map("items", saleList("items"), "updateDate", now()));

        // pets, rooms, items
        Api name = (r, m) -> {
            Map<String, Object> p = find(m.pets, "petUid", r.s("petUid"), "pet");
            p.put("name", r.s("name", ""));
            p.put("status", 1);
            return login(m);
        };
        on("SetPetName", name);
        on("ReceivePet", name);
        on("FeedingPet", (r, m) -> {
            find(m.pets, "petUid", r.s("petUid"), "pet");
            pay(m, r.i("cookie", 1), "Feeding");
            return login(m);
        });
        on("SetAchievement", (r, m) -> { // the first time pays the raw data's reward
            String type = r.s("type", "");
            if (m.achieved.add(type))
                for (Object o : (List<Object>) raw.get("achievementRewards"))
                    if (type.equals(((Map<String, Object>) o).get("goal")) && "C".equals(((Map<String, Object>) o).get("type")))
                        gain(m, num((Map<String, Object>) o, "cnt"), "Achievement");
            return login(m);
        });
        on("MovePet", (r, m) -> {
            int no = room(m, r.i("roomNo", 1)).no;
            for (String u : csv(r.s("petUids"))) find(m.pets, "petUid", u, "pet").put("roomNo", no);
            return login(m);
        });
        on("SetHeart", (r, m) -> {
            long was = m.heart;
            for (int k = 0; r.s("heart[" + k + "]") != null; k++) {
                m.heart += r.l("heart[" + k + "]", 0);
                m.heartTime = Math.max(m.heartTime, r.l("time[" + k + "]", 0));
            }
            heartRewards(m, was);
            Map<String, Object> b = login(m);
            b.put("myHeart", m.heart);
            b.put("myTime", m.heartTime);
            return b;
        });
        on("SetRoomDeco", (r, m) -> {
            Room rm = room(m, r.i("roomNo", 1));
            List<String> add = csv(r.s("itemsAdd")), up = csv(r.s("itemsMod"));
            int cost = 0;
            for (String s : add) if (s.startsWith("0/")) cost += num(sale(raw("items", s.split("/")[1])), "H".equals(r.s("costType")) ? "heartCost" : "cookieCost");
            if ("H".equals(r.s("costType"))) {
                if (m.heart < cost) throw new Err(1, "Not enough hearts.");
                m.heart -= cost;
            } else pay(m, cost, "Room decoration");
            for (String s : add) up.add(s.startsWith("0/") ? addItem(m, s.split("/")[1]) + s.substring(1) : s);
            for (String s : csv(r.s("itemsDel"))) rm.items.removeIf(e -> e.split("/")[0].equals(s.split("/")[0]));
            for (String s : up) {
                String[] a = s.split("/", -1);
                if (a.length > 6 && a[6].startsWith("img_")) { // a photo uploaded as image[<n-1>]
                    String url = photo(r, "image[" + (Integer.parseInt(a[6].substring(4)) - 1) + "]");
                    if (url != null) a[6] = URLEncoder.encode(url, "UTF-8");
                }
                rm.items.removeIf(e -> e.split("/")[0].equals(a[0]));
                rm.items.add(String.join("/", a));
            }
            if ("Y".equals(r.s("isNotice"))) {
                m.noticeDate = now();
                m.noticeRoom = rm.no;
            }
            return login(m);
        });
        on("BuyRoom", (r, m) -> {
            pay(m, 100, "Room");
            Room rm = new Room();
            rm.no = m.rooms.stream().mapToInt(x -> x.no).max().orElse(0) + 1;
            rm.color = r.i("color", 1);
            rm.name = r.s("roomName");
            m.rooms.add(rm);
            furnish(m, rm);
            return login(m);
        });
        on("SetRoomDefault", (r, m) -> {
            int no = room(m, r.i("roomNo", 1)).no;
            for (Room x : m.rooms) x.def = x.no == no;
            return login(m);
        });
        on("SetRoomName", (r, m) -> { room(m, r.i("roomNo", 1)).name = r.s("roomName"); return login(m); });
        on("UseItem", (r, m) -> {
            Map<String, Object> t = find(m.toys, "itemUid", r.s("itemUid"), "toy");
            t.put("cnt", Math.max(0, num(t, "cnt") - 1));
            return login(m);
        });
        on("SyncPurchaseInfo", (r, m) -> {
            String petId = r.s("petId"), itemId = r.s("itemId"), type = r.s("type", "P");
            if (r.s("actionId") != null) {
                pay(m, num(sale(raw("pets", petId)), "cookie"), "Pet action");
                m.actions.put(petId, m.actions.containsKey(petId) ? m.actions.get(petId) + "," + r.s("actionId") : r.s("actionId"));
            } else if (petId != null) {
                Map<String, Object> rp = raw("pets", petId);
                if (type.equals("C")) { // the price less the share of the pet's actions already owned, as the app shows it
                    List<String> acts = csv(String.valueOf(rp.get("acts")));
                    int owned = (int) csv(m.actions.get(petId)).stream().filter(acts::contains).distinct().count();
                    pay(m, num(sale(rp), "cookieCost") * (acts.size() - owned) / acts.size(), "Adoption");
                } else if (type.equals("H")) {
                    if (m.heart < num(sale(rp), "heartCnt")) throw new Err(1, "Not enough hearts.");
                    m.heart -= num(sale(rp), "heartCnt");
                } else if (type.equals("S") && m.friends.size() < num(sale(rp), "socialPoint")) throw new Err(1, "Not enough social points.");
                Member to = r.s("friendUid") == null ? m : member(r.s("friendUid"));
                Map<String, Object> p = newPet(to, petId, "", to == m ? 3 : 2, type);
                if (to != m) p.putAll(map("friendUid", m.uid, "giftMessage", r.s("giftMessage", "")));
            } else if (itemId != null && itemId.startsWith("cookie_")) {
                for (Object o : (List<Object>) sale(raw).get("cookies"))
                    if (itemId.equals(((Map<String, Object>) o).get("itemId")))
                        gain(m, num((Map<String, Object>) o, "count") + num((Map<String, Object>) o, "bonus"), "Cookie purchase");
            } else if (itemId != null) {
                Map<String, Object> s = sale(raw("items", itemId));
                pay(m, num(s, "cookieCost"), "Toy");
                addToy(m, itemId, Math.max(1, num(s, "count")));
            }
            return login(m);
        });

        // rewards
        on("GetAttReward", (r, m) -> { // the week of etc.json's attendance; the day the app asks for, once a day
            List<Object> week = (List<Object>) etc.get("attendance");
            Map<String, Object> reward = null;
            if (r.s("day") != null && m.lastAtt / 86400 != now() / 86400) {
                m.attProc = r.i("day", 1);
                m.lastAtt = now();
                if (m.road == -2) m.road = 0; // the first check-in opens the master road
                credit(m, reward = (Map<String, Object>) week.get((m.attProc - 1) % week.size()), "Attendance");
            }
            Map<String, Object> b = login(m);
            b.putAll(map("attReward", week, "reward", reward));
            return b;
        });
        on("GetSpinReward", (r, m) -> { // deals the wheels' slots of etc.json's spins in turn (types 1-6 basic, 7-12 bonus)
            if (m.spin <= 0) throw new Err(1, "No spin coins left.");
            List<Object> slots = (List<Object>) etc.get("spins");
            Map<String, Object> reward = (Map<String, Object>) slots.get(m.spinsUsed++ % slots.size());
            m.spin--;
            credit(m, reward, "Pet spin");
            Map<String, Object> b = login(m);
            b.put("reward", reward);
            return b;
        });
        on("GetSpecialReward", (r, m) -> { // the park's event gift: an action, recorded in my news as an SG feed of the same uid
            Map<String, Object> gift = (Map<String, Object>) sale(raw).get("eventGift");
            String uid = r.s("eventUid", "");
            if (gift == null || !uid.equals(String.valueOf(gift.get("eventUid")))) throw new Err(1, "The event is over.");
            if (!m.events.add(uid)) throw new Err(1, "You already received this gift.");
            String petId = String.valueOf(gift.get("petId")), act = String.valueOf(gift.get("actionId"));
            addAction(m, petId, act);
            m.feeds.add(0, map("feedUid", uid, "type", "SG", "regDate", now(), "petId", petId, "message", "A special gift: a new action for [[PET_ID]]!"));
            Map<String, Object> b = login(m);
            b.put("reward", map("petId", petId, "actionId", gift.get("actionId")));
            return b;
        });
        on("GetHeartReward", (r, m) -> { // the gift box: etc.json's gifts in turn
            List<Object> gifts = (List<Object>) etc.get("gifts");
            Map<String, Object> reward = (Map<String, Object>) gifts.get(m.gifts++ % gifts.size());
            m.lastGift = now();
            credit(m, reward, "Gift box");
            Map<String, Object> b = login(m);
            b.put("reward", reward);
            return b;
        });
        on("GetCookieHistory", (r, m) -> {
            List<Object> h = new ArrayList<>(m.history);
            Collections.reverse(h);
            return map("history", h);
        });

        // friends
        on("GetUserInfo", (r, m) -> {
            Member t = member(r.s("targetUid", m.uid));
            Map<String, Object> b = friendJ(t);
            b.putAll(map("isFriend", yn(m.friends.contains(t.uid)), "friendCnt", t.friends.size(), "level", t.level,
                    "rooms", roomsJ(t), "pets", t.pets.stream().filter(p -> num(p, "status") == 1).collect(Collectors.toList()),
                    "roomNoticeDate", t.noticeDate, "roomNotice", t.noticeRoom, "likeDate", m.likes.getOrDefault(t.uid, 0L)));
            return b;
        });
        on("GetFriendList", (r, m) -> {
            List<Object> waits = new ArrayList<>(), bf = new ArrayList<>(), friends = new ArrayList<>();
            if (r.i("page", 1) <= 1) {
                m.waits.forEach((u, w) -> {
                    Member t = members.get(u);
                    if (t == null) return;
                    Map<String, Object> p = t.pets.isEmpty() ? map() : t.pets.get(0);
                    ("Y".equals(w.get("isBF")) ? bf : waits).add(map("memberUid", u, "nickname", t.nick, "profileImage", t.photo,
                            "petId", p.get("petId"), "petName", p.get("name"), "message", w.get("message")));
                });
                for (String u : m.friends) if (members.containsKey(u)) friends.add(friendJ(members.get(u)));
            }
            return map("hasMore", "N", "waits", waits, "bfWaits", bf, "friends", friends);
        });
        on("RequestFriend", (r, m) -> {
            String bfReq = r.s("isBF", "N");
            for (String u : csv(r.s("friendUid"))) {
                Member t = member(u);
                if (t == m) throw new Err(1, "That is your own member id.");
                t.waits.put(m.uid, map("message", r.s("friendMessage", ""), "isBF", bfReq));
                Map<String, Object> p = m.pets.isEmpty() ? map() : m.pets.get(0);
                feed(t, "Y".equals(bfReq) ? "BQ" : "FQ", m, "[[FRIEND_UID]] wants to be your friend.", "petId", p.get("petId"),
                        "petName", p.get("name"), "petMessage", r.s("friendMessage", ""));
            }
            return map();
        });
        on("ResponseFriend", (r, m) -> {
            Member t = member(r.s("friendUid"));
            m.waits.remove(t.uid);
            if ("Y".equals(r.s("accept"))) {
                m.friends.add(t.uid);
                t.friends.add(m.uid);
                if ("Y".equals(r.s("isBF"))) {
                    m.bf = t.uid;
                    t.bf = m.uid;
                }
                feed(t, "FA", m, "[[FRIEND_UID]] accepted your friend request.");
            }
            return login(m);
        });
        on("DeleteFriend", (r, m) -> {
            Member t = member(r.s("friendUid"));
            if (!"Y".equals(r.s("isBF"))) {
                m.friends.remove(t.uid);
                t.friends.remove(m.uid);
            }
            if (t.uid.equals(m.bf)) m.bf = t.bf = "";
            return login(m);
        });
        on("SetLike", (r, m) -> {
            Member t = member(r.s("friendUid"));
            t.heart++;
            m.likes.put(t.uid, now());
            return map("myHeart", m.heart, "friendHeart", t.heart);
        });
        on("VisitFriend", (r, m) -> {
            Member t = member(r.s("friendUid"));
            Map<String, Object> p = find(m.pets, "petUid", r.s("petUid"), "pet");
            feed(t, "FC", m, "[[PET_NAME]] came to say hello.", "petUid", p.get("petUid"), "petId", p.get("petId"),
                    "petName", p.get("name"), "petMessage", r.s("petMessage"), "actionId", r.s("actionId"));
            return map();
        });
        on("SetBlockUser", (r, m) -> { m.blocks.add(r.s("targetUid", "")); return map(); });
        on("GetFeedList", (r, m) -> map("hasMore", "N", "prevUid", 0, // P: my news; N: the notices of the raw data
                "feedList", r.i("prevUid", 0) > 0 ? new ArrayList<>() : "P".equals(r.s("filter")) ? m.feeds : notices));

        // guest book
        on("GetCommentList", (r, m) -> map("hasMore", "N", "prevUid", "0", "blockList", String.join(",", m.blocks),
                "commentList", r.i("prevUid", 0) > 0 ? new ArrayList<>()
                        : member(r.s("targetUid", m.uid)).comments.stream().map(this::authorJ).collect(Collectors.toList())));
        on("SetComment", (r, m) -> {
            Member t = member(r.s("targetUid", m.uid));
            Map<String, Object> c = map("commentUid", uid(), "regDate", now(), "regUid", m.uid, "comment", r.s("comment", ""));
            t.comments.add(0, c); // newest first: the guest book stacks each page upwards
            if (t != m) feed(t, "GC", m, "[[FRIEND_UID]] left a note in your guest book.");
            return authorJ(c);
        });
        on("DeleteComment", (r, m) -> {
            for (Member t : members.values()) t.comments.removeIf(c -> c.get("commentUid").equals(r.s("commentUid")));
            return map();
        });

        // pet cafe
        on("GetLastArticleUid", (r, m) -> map("lastArticleUid", arts.isEmpty() ? 0 : arts.lastKey()));
        op.uid = "1";
        op.nick = "Pet cafe";
        try {
            String text = new String(Files.readAllBytes(new File(data, "notices.json").toPath()), StandardCharsets.UTF_8);
            for (Object t : (List<Object>) Json.parse(text)) {
                Article a = newArt(op);
                a.text = String.valueOf(t);
                a.pub = "A";
                a.notice = true;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        on("GetArticleList", (r, m) -> {
            String au = r.s("articleUid"), tag = r.s("tag"), tg = r.s("target", "");
            List<Map<String, Object>> l = articles(m, a -> au != null ? String.valueOf(a.uid).equals(au)
                    : tag != null ? tags(a.text).contains("#" + tag)
                    : tg.equals("LIKE") ? a.likes.contains(m.uid)
                    : tg.equals("FRIEND") ? m.friends.contains(a.reg)
                    : tg.equals("NOTICE") ? a.notice
                    : tg.equals("HOT") ? !a.likes.isEmpty()
                    : tg.equals("ISSUE") ? !a.cmts.isEmpty()
                    : tg.isEmpty() || a.reg.equals(tg));
            if (tg.equals("HOT") || tg.equals("ISSUE")) // most liked, most commented first
                l.sort(Comparator.comparingInt(a -> -num(a, tg.equals("HOT") ? "likeCnt" : "commentCnt")));
            List<String> mine = bookmarks.getOrDefault(m.uid, new ArrayList<>());
            String hot = hotTags();
            Map<String, Object> b = page(l, "articleUid", r.l("prevUid", 0), "articleList");
            b.putAll(map("hashtags", hot.isEmpty() ? null : hot,
                    "myHashtags", mine.isEmpty() ? null : mine.stream().map(t -> "#" + t).collect(Collectors.joining(" "))));
            return b;
        });
        on("SetBookmark", (r, m) -> {
            List<String> mine = bookmarks.computeIfAbsent(m.uid, k -> new ArrayList<>());
            mine.remove(r.s("tag", ""));
            if (!"N".equals(r.s("isBookmark"))) mine.add(0, r.s("tag", ""));
            return map();
        });
        on("GetPhotoList", (r, m) -> {
            List<Map<String, Object>> l = articles(m, a -> a.media.stream().anyMatch(x -> "P".equals(x.get("mediaType"))));
            if ("HOT".equals(r.s("target"))) l.sort(Comparator.comparingInt(a -> -num(a, "likeCnt")));
            return page(l, "articleUid", r.l("prevUid", 0), "articleList");
        });
        on("WriteArticle", (r, m) -> {
            Article a = r.s("articleUid") != null ? mine(m, r.s("articleUid")) : newArt(m);
            a.text = r.s("text", "");
            a.pub = r.s("publicType", "A");
            List<String> del = csv(r.s("deletedUids"));
            a.media.removeIf(x -> del.contains(String.valueOf(x.get("mediaUid"))));
            for (int k = 0; r.s("updatedUid[" + k + "]") != null; k++)
                find(a.media, "mediaUid", r.s("updatedUid[" + k + "]"), "photo").put("mediaCaption", r.s("updatedCaption[" + k + "]"));
            for (int k = 0; r.s("linkUrl[" + k + "]") != null; k++)
                a.media.add(map("mediaUid", uid(), "mediaType", "W", "mediaUrl", r.s("linkUrl[" + k + "]")));
            for (int k = 0; r.files.containsKey("image[" + k + "]"); k++)
                a.media.add(map("mediaUid", uid(), "mediaType", "P", "mediaUrl", photo(r, "image[" + k + "]"), "mediaCaption", r.s("caption[" + k + "]")));
            return map("articleUid", a.uid);
        });
        on("DeleteArticle", (r, m) -> { arts.remove(mine(m, r.s("articleUid")).uid); return map(); });
        on("SetArticleLike", (r, m) -> {
            Article a = art(r.s("articleUid"));
            if ("N".equals(r.s("like"))) a.likes.remove(m.uid); else a.likes.add(m.uid);
            return map("likeCnt", a.likes.size());
        });
        on("GetArticleCommentList", (r, m) -> {
            List<Map<String, Object>> l = art(r.s("articleUid")).cmts.stream().map(this::authorJ).collect(Collectors.toList());
            Collections.reverse(l);
            Map<String, Object> b = page(l, "commentUid", r.l("prevUid", 0), "comments");
            b.put("blockList", String.join(",", m.blocks));
            return b;
        });
        on("WriteArticleComment", (r, m) -> {
            Article a = art(r.s("articleUid"));
            Map<String, Object> c = map("commentUid", uid(), "comment", r.s("comment", ""), "regDate", now(), "regUid", m.uid);
            a.cmts.add(c);
            if (members.containsKey(a.reg) && !a.reg.equals(m.uid))
                feed(members.get(a.reg), "CW", m, "[[FRIEND_UID]] commented on your post.", "param", String.valueOf(a.uid));
            return authorJ(c);
        });
        on("DeleteArticleComment", (r, m) -> {
            art(r.s("articleUid")).cmts.removeIf(c -> c.get("commentUid").equals(r.s("commentUid")) && c.get("regUid").equals(m.uid));
            return map();
        });

        // puzzle game, road, lists
        on("GetGameData", (r, m) -> gameData(m));
        on("StartMission", (r, m) -> {
            gameData(m);
            if (m.totalToday >= 0 && m.today >= m.totalToday) throw new Err(1, "No plays left today.");
            return map("today", ++m.today, "items", m.gameItems);
        });
        on("CompleteMission", (r, m) -> {
            String sig = md5(m.uid + r.s("missionNo") + r.s("score") + r.s("target") + r.s("second") + r.s("move") + r.s("item", "")
                    + r.s("grade") + r.s("time") + "YOUR_SIGNATURE_SALT");
            int no = r.i("missionNo", 0), score = r.i("score", 0);
            List<Object> missions = (List<Object>) game.get("missions");
            if (!sig.equals(r.s("signature")) || no < 1 || no > missions.size()) throw new Err(1, "The game result is not valid.");
            Map<String, Object> mission = (Map<String, Object>) missions.get(no - 1);
            if (score < num(mission, "score")) throw new Err(1, "The goal score was not reached.");
            String[] h = String.valueOf(game.get("hearts")).split("/"); // basic / all goal pieces / a new best score
            String hearts = h[0] + "/" + (r.i("target", 0) >= num(mission, "target") ? h[1] : "0") + "/" + (score > m.score ? h[2] : "0");
            for (String x : hearts.split("/")) m.heart += Integer.parseInt(x);
            if (score > m.score) {
                m.score = score;
                m.gameDate = now();
            }
            m.level = Math.max(m.level, no);
            m.clear++;
            Map<String, Object> b = gameData(m);
            b.put("heart", hearts);
            return b;
        });
        on("UseGameItem", (r, m) -> {
            String[] items = m.gameItems.split(",");
            int k = Arrays.asList("TM", "CR", "CB", "MP", "KK").indexOf(r.s("itemId", ""));
            if (k < 3 || Integer.parseInt(items[k]) <= 0) throw new Err(1, "You have none of this item.");
            items[k] = String.valueOf(Integer.parseInt(items[k]) - 1);
            m.gameItems = String.join(",", items);
            return map("items", m.gameItems);
        });
        on("BuyGameItem", (r, m) -> {
            String id = r.s("itemId", "");
            Map<String, Object> item = gameItem(id);
            double[] cost = levels(item, "cost"), effect = levels(item, "effect");
            String[] items = m.gameItems.split(",");
            int k = Arrays.asList("TM", "CR", "CB", "MP", "KK").indexOf(id), n = k < 0 ? 0 : Integer.parseInt(items[k]);
            gameData(m);
            if (k < 0) { // the Unlimited ticket: more plays today
                pay(m, (int) cost[0], "Game ticket");
                m.totalToday += (int) effect[0];
            } else if (k < 3) { // Timer, Cross, Combo: the next level
                if (n >= cost.length) throw new Err(1, "This item is at its highest level.");
                pay(m, (int) cost[n], "Game item");
                items[k] = String.valueOf(n + 1);
            } else { // Magic potion, Pig: effect items a purchase
                pay(m, (int) cost[0], "Game item");
                items[k] = String.valueOf(n + Math.max(1, (int) effect[0]));
            }
            m.gameItems = String.join(",", items);
            return map("items", m.gameItems, "cookie", m.cookie, "totalToday", m.totalToday);
        });
        on("GetGameRankList", (r, m) -> {
            int type = r.i("type", 1), size = num(game, "rankPage"), page = Math.max(1, r.i("page", 1));
            List<Member> l = ranked(type == 1 ? members.values().stream().filter(t -> t == m || m.friends.contains(t.uid))
                    .collect(Collectors.toList()) : members.values(), type == 3);
            List<Object> rows = new ArrayList<>();
            for (Member t : l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size)))
                rows.add(map("score", t.score, "level", t.level, "nickname", t.nick, "profileImage", t.photo, "masterGrade", 0,
                        "regDate", t.gameDate, "memberUid", t.uid));
            return map("myRank", l.indexOf(m) + 1, "hasMore", yn(page * size < l.size()), "ranking", rows);
        });
        Api road = (r, m) -> map("roadVersion", raw.get("roadVersion"), "missions", raw.get("missions"));
        on("StartRoad", (r, m) -> {
            if (m.road == -2) throw new Err(1, "The master road is not open yet.");
            if (m.road == 0) startStage(m, 1);
            return road.run(r, m);
        });
        on("GetRoadData", road);
        on("ReceiveRoadReward", (r, m) -> {
            int stage = r.i("stage", 0);
            if (stage != m.road || stage <= 0) throw new Err(1, "That stage is not open.");
            Map<String, Object> ms = mission(stage);
            String state = roadState(m), goal = String.valueOf(ms.get("goal"));
            if (ms.get("type").equals("A") ? !state.equals(goal) : Long.parseLong(state) < Long.parseLong(goal))
                throw new Err(1, "The mission is not complete yet.");
            for (String id : csv(String.valueOf(ms.get("reward")))) newPet(m, id, "", 3, "R");
            startStage(m, stage < ((List<Object>) raw.get("missions")).size() ? stage + 1 : -1);
            return login(m);
        });
        on("VideoReward", (r, m) -> { // an ad network's server: a completed view for the user id the app set (memberUid_timeOffset[_petId])
            String[] user = r.s("user", "").split("_"), view = String.valueOf(raw.get("videoAdView")).split("/");
            Member v = member(user[0]);
            String place = r.s("placement", "");
            if (place.equals("PetActionVideo") && user.length > 2) { // the pet's adCnt videos give its next action
                String pet = user[2];
                if (v.petVideos.merge(pet, 1, Integer::sum) >= num(raw("pets", pet), "adCnt")) {
                    v.petVideos.remove(pet);
                    List<String> owned = csv(v.actions.get(pet));
                    csv(String.valueOf(raw("pets", pet).get("acts"))).stream().filter(a -> !owned.contains(a)).findFirst()
                            .ifPresent(a -> addAction(v, pet, a));
                }
            } else if (place.equals("VideoAd") || r.s("zone") != null) { // the cookie video: Tapjoy's VideoAd, AdColony's zone
                sProc(v); // a new day's count starts at 0
                if (v.videosToday < Integer.parseInt(view[2])) {
                    v.videosToday++;
                    gain(v, Integer.parseInt(view[1]), "Video");
                }
            }
            if (!place.equals("CookieStore")) v.videos++; // the road's W goal; the offer wall's placement is no video
            return map();
        });
        on("GetHelpList", (r, m) -> { // the whole list when it changed since the app's updateDate, else none
            List<Object> help = (List<Object>) etc.get("help");
            long changed = help.stream().mapToLong(h -> num((Map<String, Object>) h, "regDate")).max().orElse(0);
            return map("help", r.l("updateDate", 0) >= changed ? new ArrayList<>() : help, "updateDate", changed);
        });
        on("GetHonorList", (r, m) -> { // the grade's masters, most pets first, then most hearts
            int[] cnt = new int[6];
            List<Member> all = new ArrayList<>();
            for (Member t : members.values()) {
                int g = grade(t);
                cnt[g]++;
                if (g == r.i("grade", 5)) all.add(t);
            }
            all.sort(Comparator.comparingLong((Member t) -> -kept(t)).thenComparingLong(t -> -t.heart));
            List<Object> l = new ArrayList<>();
            for (Member t : r.i("prevUid", 0) > 0 ? new ArrayList<Member>() : all)
                l.add(map("memberUid", t.uid, "nickname", t.nick, "masterGrade", grade(t), "profileImage", t.photo,
                        "petCount", kept(t), "heart", t.heart, "regDate", t.gradeDate));
            return map("totalCnt", cnt[1] + "/" + cnt[2] + "/" + cnt[3] + "/" + cnt[4] + "/" + cnt[5], "myRank", all.indexOf(m) + 1,
                    "prevUid", "0", "hasMore", "N", "honors", l);
        });
    }

    // ---- ad services (data/ads.json; images in data/ads) ---------------------------------------

    /** GET: Dable's multi list for a user, the ads it showed that user least first; their images, expose logs and clicks. */
    byte[] ad(String path, HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), q);
        if (path.startsWith("/ad/") && path.endsWith(".png")) {
            File f = new File(data, "ads/" + new File(path).getName());
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        if (path.equals("/ad/expose")) {
            adViews.merge(q.get("uid") + "/" + q.get("id"), 1, Integer::sum);
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/ad/click")) return ("<html><body>" + q.get("id") + "</body></html>").getBytes(StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("/services/([^/]+)/users/([^/]+)/multi").matcher(path);
        if (!m.matches() || q.get("public_key") == null) return null;
        String user = m.group(2);
        List<Map<String, Object>> l = new ArrayList<>((List<Map<String, Object>>) ads.get("dable"));
        l.sort(Comparator.comparing(a -> adViews.getOrDefault(user + "/" + a.get("id"), 0)));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> a : l)
            result.add(map("title", a.get("title"), "thumbnail", base + "ad/" + a.get("image"), "link", base + "ad/click?id=" + a.get("id"),
                    "exposelog_link", base + "ad/expose?id=" + a.get("id") + "&uid=" + user));
        return Json.write(map("result", result)).getBytes(StandardCharsets.UTF_8);
    }

    /** Persona.ly's service: init (the token, the placements), a placement's campaigns, native ads, app wall and popup
     *  offer, the impressions tracked and the rewards they earn, the offer wall page; its media come from data/ads. */
    byte[] persona(String what, HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), q);
        Map<String, Object> p = (Map<String, Object>) ads.get("persona");
        String placement = q.get("placement");
        if (what.endsWith(".png")) return ad("/ad/" + what, x);
        if (what.equals("error")) return "{}".getBytes(StandardCharsets.UTF_8); // an error report: nothing to answer
        if (what.equals("androidwidget/") || what.equals("popup.html")) {
            StringBuilder h = new StringBuilder("<html><body><h1>Offers for " + q.get("userid") + "</h1><ul>");
            for (Map<String, Object> o : (List<Map<String, Object>>) p.get("offers")) h.append("<li>").append(o.get("title")).append(": ").append(o.get("reward")).append("</li>");
            return h.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (what.equals("init")) {
            String token = "pt" + (++seq);
            personaApps.put(token, (Map<String, Object>) Json.parse(new String(readAll(x), StandardCharsets.UTF_8)));
            return Json.write(map("status", "ok", "token", token, "isTest", false, "placements", p.get("placements"))).getBytes(StandardCharsets.UTF_8);
        }
        if (!personaApps.containsKey(q.get("token"))) return null;
        String type = "";
        for (Map<String, Object> pl : (List<Map<String, Object>>) p.get("placements")) if (pl.get("id").equals(placement)) type = (String) pl.get("type");
        List<Object> l = new ArrayList<>();
        Map<String, Object> b = map();
        if (what.equals("campaigns") || what.equals("canview") || what.equals("native")) {
            List<String> cached = csv(q.get("cached"));
            for (Map<String, Object> c : (List<Map<String, Object>>) p.get(what.equals("native") ? "native" : "campaigns")) {
                if (!c.get("placement").equals(placement) || cached.contains(c.get("id")) || l.size() >= Integer.parseInt(q.getOrDefault("count", "1"))) continue;
                String imp = c.get("id") + "-" + uid(), media = base + "persona/" + c.getOrDefault("media", c.get("icon"));
                impressions.put(imp, map("token", q.get("token"), "placement", placement));
                Map<String, Object> j = new LinkedHashMap<>(c);
                j.putAll(map("impressionId", imp, "icon", media, "clickUrl", base + "ad/click?id=" + c.get("id"), "orientation", "portrait",
                        "videoUrl", media, "rewarded", num(c, "reward") > 0, "trackingUrl", base + "ad/click?id=" + c.get("id"), "appId", "app." + c.get("id"),
                        "impression", map("impressionId", imp, "type", c.get("type"), "rewardMethod", "server", "adUnitType", type, "rewardedAmount", num(c, "reward"))));
                l.add(j);
            }
            b = map("campaigns", l, "items", l, "canView", !l.isEmpty());
        } else if (what.equals("appwall") && type.equals("app_wall")) {
            b = map("html", new String(persona("androidwidget/", x), StandardCharsets.UTF_8), "clickUrl", base + "ad/click?id=" + placement);
        } else if (what.equals("popup") && type.equals("popup_offer")) {
            b = map("url", base + "persona/popup.html", "rewardUrl", base + "ad/click?id=reward", "clickUrl", base + "ad/click?id=" + placement);
        } else if (what.equals("track") && impressions.containsKey(q.get("impression"))) {
            impressions.get(q.get("impression")).put(q.get("event"), true);
        } else if (what.equals("canreward")) { // an impression of the placement finished and not yet rewarded earns one reward
            Map<String, Object> due = impressions.values().stream().filter(i -> placement.equals(i.get("placement")) && q.get("token").equals(i.get("token"))
                    && i.containsKey("finish") && !i.containsKey("rewarded")).findFirst().orElse(null);
            if (due != null) due.put("rewarded", true);
            b = map("canReward", due != null);
        } else if (!what.equals("track")) return null;
        return Json.write(b).getBytes(StandardCharsets.UTF_8);
    }
}
