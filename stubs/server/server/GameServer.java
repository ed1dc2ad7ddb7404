// Stand-in for the app's game server (DESIGN.md "The game server and the app's protocol"): POST /<ApiName>
// answers {"errorCode","errorMsg","version","body"} from members kept in memory; GET /res/<name>.zip zips
// data/res/<name>/ and GET /photo/<name> serves uploaded photos. Data: data/raw.json ("{base}" = base URL).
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
    interface Api { Object run(Req r, M m) throws Exception; }

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String msg) { super(msg); this.code = code; }
    }

    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> f = new HashMap<>();
        String msg = "OK"; // the envelope's errorMsg, which some screens show on success
        String s(String k) { return p.get(k); }
        String s(String k, String def) { String v = p.get(k); return v == null || v.isEmpty() ? def : v; }
        long l(String k, long def) { try { return Long.parseLong(p.get(k).trim()); } catch (Exception e) { return def; } }
        int i(String k, int def) { return (int) l(k, def); }
    }

    static class Room { int no, color = 1; String name; boolean def; final List<String> items = new ArrayList<>(); }

    static class Art {
        long uid, date; String reg, text, pub;
        final List<Map<String, Object>> media = new ArrayList<>(), cmts = new ArrayList<>();
        final Set<String> likes = new HashSet<>();
    }

    /** A member; pets, items and toys are kept in the shape the app reads. */
    static class M {
        String uid, nick, photo, bf = "", gameItems = "0,0,0,0,0,0";
        long reg, heart, heartTime, lastAtt, noticeDate;
        int cookie = 100, spin = 3, attProc, tokenNo, noticeRoom, txno, score, level = 1, today, clear;
        boolean fb, gg, noti = true;
        final List<Map<String, Object>> pets = new ArrayList<>(), items = new ArrayList<>(), toys = new ArrayList<>(),
                feeds = new ArrayList<>(), comments = new ArrayList<>(), history = new ArrayList<>();
        final List<Room> rooms = new ArrayList<>();
        final Map<String, String> actions = new LinkedHashMap<>();
        final Set<String> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(), promoCodes = new HashSet<>();
        final Map<String, Map<String, Object>> waits = new LinkedHashMap<>();
        final Map<String, Long> likes = new HashMap<>();
    }

    static final Set<String> OPEN = new HashSet<>(Arrays.asList("RegisterMember", "GetRawData", "CheckServer",
            "SyncExternalAuth", "RecoveryMember", "ReportBug", "GetHelpList", "GetPetInfo", "GetItemInfo"));
    static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    final HttpServer http;
    final File data;
    final String base;
    final Map<String, Object> raw, etc;
    /** The bug reports received (ReportBug's fields), oldest first. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    final int dataVersion;
    final Map<String, M> members = new LinkedHashMap<>();
    final Map<String, String> ext = new HashMap<>();
    final TreeMap<Long, Art> arts = new TreeMap<>();
    final Map<String, byte[]> photos = new HashMap<>(), zips = new HashMap<>();
    final Map<String, Api> apis = new HashMap<>();
    long seq = 100000;

    /** Data from the system property gameserver.data, else stubs/server/data. */
    public GameServer(int port) throws IOException {
        this(port, new File(System.getProperty("gameserver.data", "stubs/server/data")));
    }

    public GameServer(int port, File dataDir) throws IOException {
        data = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text = new String(Files.readAllBytes(new File(data, "raw.json").toPath()), StandardCharsets.UTF_8);
        raw = (Map<String, Object>) Json.parse(text.replace("{base}", base));
        dataVersion = ((Number) raw.get("dataVersion")).intValue();
        text = new String(Files.readAllBytes(new File(data, "etc.json").toPath()), StandardCharsets.UTF_8);
        etc = (Map<String, Object>) Json.parse(text.replace("{base}", base)); // help list, promotion codes
        http.createContext("/", this::handle);
        init();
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
                } else if (path.startsWith("/photo/")) {
                    out = photos.get(path.substring(7));
                    type = "image/jpeg";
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
            M m = members.get(r.s("memberUid", ""));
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
                    if (h.contains("filename=")) r.f.put(m.group(1), v);
                    else r.p.put(m.group(1), new String(v, StandardCharsets.UTF_8));
                }
                i = next;
            }
        } else form(new String(body, StandardCharsets.UTF_8), r.p);
        form(x.getRequestURI().getRawQuery(), r.p);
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

    // ---- helpers ------------------------------------------------------------------------------

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long now() { return System.currentTimeMillis() / 1000; }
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

    /** The raw list's sale info as GetPetInfo / GetItemInfo answer it: [{id, …sale}]. */
    List<Object> saleList(String list) {
        List<Object> l = new ArrayList<>();
        for (Object o : (List<Object>) raw.get(list)) {
            Map<String, Object> e = new LinkedHashMap<>(sale((Map<String, Object>) o));
            e.put("id", ((Map<String, Object>) o).get("id"));
            l.add(e);
        }
        return l;
    }

    M member(String uid) {
        M m = uid == null ? null : members.get(uid);
        if (m == null) throw new Err(1, "Unknown member.");
        return m;
    }

    static Map<String, Object> find(List<Map<String, Object>> l, String k, String v, String what) {
        for (Map<String, Object> e : l) if (String.valueOf(e.get(k)).equals(v)) return e;
        throw new Err(1, "Unknown " + what + ".");
    }

    static Room room(M m, int no) {
        for (Room r : m.rooms) if (r.no == no) return r;
        throw new Err(1, "Unknown room.");
    }

    static void pay(M m, int cookies, String text) {
        if (m.cookie < cookies) throw new Err(1, "Not enough cookies.");
        gain(m, -cookies, text);
    }

    static void gain(M m, int cookies, String text) {
        m.cookie += cookies;
        if (cookies != 0) m.history.add(map("cookie", cookies, "text", text, "regDate", now()));
    }

    Map<String, Object> newPet(M m, String petId, String name, int status, String adopt) {
        Map<String, Object> p = map("petUid", uid(), "petId", petId, "name", name, "point", 0, "status", status,
                "roomNo", m.rooms.stream().filter(r -> r.def).findFirst().orElse(m.rooms.get(0)).no, "regDate", now(), "adopt", adopt);
        m.pets.add(p);
        m.actions.putIfAbsent(petId, String.valueOf(raw("pets", petId).get("acts")));
        return p;
    }

    String addItem(M m, String itemId) {
        String u = uid();
        m.items.add(map("itemUid", u, "itemId", itemId, "cnt", 1, "totalCnt", 1, "expiredDate", 0));
        return u;
    }

    String photo(Req r, String key) {
        byte[] b = r.f.get(key);
        if (b == null) return null;
        String n = "p" + (++seq) + ".jpg";
        photos.put(n, b);
        return base + "photo/" + n;
    }

    void feed(M to, String type, M from, String message, Object... more) {
        Map<String, Object> f = map("feedUid", uid(), "type", type, "regDate", now(), "message", message,
                "friendUid", from.uid, "nickname", from.nick, "imageUrl", from.photo);
        f.putAll(map(more));
        to.feeds.add(0, f);
    }

    static List<Object> roomsJ(M m) {
        List<Object> l = new ArrayList<>();
        for (Room r : m.rooms)
            l.add(map("roomNo", r.no, "roomName", r.name, "color", r.color, "isDefault", yn(r.def), "items", String.join(",", r.items)));
        return l;
    }

    /** The login data MyProfile.setLoginData reads: profile keys at top level, then the sections. */
    Map<String, Object> login(M m) {
        m.txno++;
        List<Object> acts = new ArrayList<>();
        m.actions.forEach((k, v) -> acts.add(map("petId", k, "actionIds", v)));
        return map("serverDate", now(), "memberUid", m.uid, "nickname", m.nick, "profileImage", m.photo, "regDate", m.reg,
                "heart", m.heart, "cookie", m.cookie, "spin", m.spin, "level", m.level, "gameLevel", m.level,
                "masterGrade", 0, "masterMaxGrade", 0, "friendCnt", m.friends.size(), "waitCnt", m.waits.size(),
                "bestFriendUid", m.bf, "facebook", yn(m.fb), "google", yn(m.gg), "friendNoti", yn(m.noti),
                "socialPoint", 0, "tokenNo", m.tokenNo, "lastAttDate", m.lastAtt, "attProc", m.attProc,
                "heartTime", m.heartTime, "allowPetcafe", "Y", "allowHungry", "Y", "c2Proc", "0/5",
                "pets", section(m, m.pets), "actions", section(m, acts), "rooms", section(m, roomsJ(m)),
                "items", section(m, m.items), "toys", section(m, m.toys),
                "blocks", m.blocks.isEmpty() ? null : map("txno", m.txno, "blockList", String.join(",", m.blocks)));
    }

    static Map<String, Object> section(M m, Object data) { return map("txno", m.txno, "isAll", "Y", "data", data); }

    /** Another member as friend lists show them (HelloPetFriend). */
    static Map<String, Object> friendJ(M t) {
        List<Object> pets = new ArrayList<>();
        for (Map<String, Object> p : t.pets) if (num(p, "status") == 1) pets.add(map("petId", p.get("petId"), "name", p.get("name")));
        List<String> colors = new ArrayList<>();
        int def = 1;
        for (Room r : t.rooms) {
            colors.add(String.valueOf(r.color));
            if (r.def) def = colors.size();
        }
        return map("memberUid", t.uid, "nickname", t.nick, "profileImage", t.photo, "masterGrade", 0, "heart", t.heart,
                "pets", pets, "rooms", String.join(",", colors), "defaultRoom", def);
    }

    Map<String, Object> authorJ(Map<String, Object> c) {
        Map<String, Object> j = new LinkedHashMap<>(c);
        M w = members.get(String.valueOf(c.get("regUid")));
        if (w != null) j.putAll(map("nickname", w.nick, "profileImage", w.photo, "masterGrade", 0, "isNew", 0));
        return j;
    }

    Map<String, Object> artJ(Art a, M me) {
        M w = members.get(a.reg);
        Map<String, Object> j = w == null ? map() : friendJ(w);
        j.putAll(map("articleUid", a.uid, "text", a.text, "commentCnt", a.cmts.size(), "likeCnt", a.likes.size(),
                "petCount", w == null ? 0 : w.pets.size(), "regDate", a.date, "liked", yn(a.likes.contains(me.uid)),
                "publicType", a.pub, "regUid", a.reg, "media", a.media));
        return j;
    }

    Art art(String uid) {
        Art a = arts.get(Long.valueOf(uid == null ? "-1" : uid));
        if (a == null) throw new Err(1, "The article was deleted.");
        return a;
    }

    List<Object> articles(M m, java.util.function.Predicate<Art> p) {
        List<Object> l = new ArrayList<>();
        for (Art a : arts.descendingMap().values())
            if (p.test(a) && !m.blocks.contains(a.reg) && ("A".equals(a.pub) || a.reg.equals(m.uid) || m.friends.contains(a.reg)))
                l.add(artJ(a, m));
        return l;
    }

    Map<String, Object> gameData(M m) {
        return map("updateDate", 1, "lastRankDate", 0, "user", map("rank", 1, "score", m.score, "level", m.level, "heart", m.heart,
                "items", m.gameItems, "today", m.today, "clear", m.clear, "totalToday", 5, "totalClear", m.clear),
                "defaultTotal", 5, "items", new ArrayList<>(), "missions", new ArrayList<>());
    }

    // ---- APIs ---------------------------------------------------------------------------------

    void on(String name, Api a) { apis.put(name, a); }

    void init() {
        Api empty = (r, m) -> map();
        for (String n : "CheckServer ServiceLog SetLocale SetBookmark ProcHeartReward".split(" ")) on(n, empty);
        Api login = (r, m) -> login(m);
        for (String n : "GetUserData SetAchievement GetSpecialReward ReceiveRoadReward".split(" ")) on(n, login);

        on("GetRawData", (r, m) -> raw);
        on("RegisterMember", (r, m) -> {
            raw("pets", r.s("petId"));
            M n = new M();
            n.uid = uid();
            n.reg = now();
            Room rm = new Room();
            rm.no = 1;
            rm.def = true;
            n.rooms.add(rm);
            for (String pre : new String[]{"11", "12"}) // the starting wallpaper and floor
                for (Object o : (List<Object>) raw.get("items")) {
                    String id = String.valueOf(((Map<String, Object>) o).get("id"));
                    if (!id.startsWith(pre)) continue;
                    rm.items.add(addItem(n, id) + "/" + id + "/0.0/0.0/0/" + rm.items.size() + "/ ");
                    break;
                }
            newPet(n, r.s("petId"), r.s("name", ""), 1, "F");
            members.put(n.uid, n);
            return login(n);
        });
        on("RecoveryMember", (r, m) -> login(member(r.s("recoveryUid"))));
        on("SyncExternalAuth", (r, m) -> {
            String key = r.s("type", "G") + ":" + r.s("userId");
            M t = members.get(ext.get(key));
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
            for (M t : members.values()) {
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
            reports.add(new LinkedHashMap<>(r.p));
            return map();
        });
        on("SetPushToken", (r, m) -> { m.tokenNo = r.i("tokenNo", 0); return map(); });
        on("SetNotification", (r, m) -> { m.noti = !"N".equals(r.s("friendNoti")); return map(); });
        on("SetProfile", (r, m) -> {
            m.nick = r.s("nickname", m.nick);
            String p = photo(r, "image");
            if (p != null) m.photo = p;
            return login(m);
        });
        on("GetDailyData", (r, m) -> map("updateDate", now(), "data", map()));
        on("GetPetInfo", (r, m) -> {
            Map<String, Object> s = sale(raw);
            return map("pets", saleList("pets"), "updateDate", now(), "ads", s.get("ads"), "cookies", s.get("cookies"));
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
        on("MovePet", (r, m) -> {
            int no = room(m, r.i("roomNo", 1)).no;
            for (String u : csv(r.s("petUids"))) find(m.pets, "petUid", u, "pet").put("roomNo", no);
            return login(m);
        });
        on("SetHeart", (r, m) -> {
            for (int k = 0; r.s("heart[" + k + "]") != null; k++) {
                m.heart += r.l("heart[" + k + "]", 0);
                m.heartTime = Math.max(m.heartTime, r.l("time[" + k + "]", 0));
            }
            Map<String, Object> b = login(m);
            b.put("myHeart", m.heart);
            b.put("myTime", m.heartTime);
            return b;
        });
        on("SetRoomDeco", (r, m) -> {
            Room rm = room(m, r.i("roomNo", 1));
            List<String> add = csv(r.s("itemsAdd")), up = csv(r.s("itemsMod"));
            int cost = 0;
            for (String s : add) if (s.startsWith("0/")) cost += num(sale(raw("items", s.split("/")[1])), "cookieCost");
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
                if (type.equals("C")) pay(m, num(sale(rp), "cookieCost"), "Adoption");
                else if (type.equals("H")) m.heart = Math.max(0, m.heart - num(sale(rp), "heartCnt"));
                M to = r.s("friendUid") == null ? m : member(r.s("friendUid"));
                Map<String, Object> p = newPet(to, petId, "", to == m ? 3 : 2, type);
                if (to != m) p.putAll(map("friendUid", m.uid, "giftMessage", r.s("giftMessage", "")));
            } else if (itemId != null && itemId.startsWith("cookie_")) {
                for (Object o : (List<Object>) sale(raw).get("cookies"))
                    if (itemId.equals(((Map<String, Object>) o).get("itemId")))
                        gain(m, num((Map<String, Object>) o, "count") + num((Map<String, Object>) o, "bonus"), "Cookie purchase");
            } else if (itemId != null) {
                Map<String, Object> s = sale(raw("items", itemId));
                pay(m, num(s, "cookieCost"), "Toy");
                Map<String, Object> t = m.toys.stream().filter(x -> itemId.equals(x.get("itemId"))).findFirst().orElse(null);
                if (t == null) m.toys.add(t = map("itemUid", uid(), "itemId", itemId, "cnt", 0, "totalCnt", 0, "expiredDate", 0));
                int n = Math.max(1, num(s, "count"));
                t.put("cnt", num(t, "cnt") + n);
                t.put("totalCnt", num(t, "totalCnt") + n);
            }
            return login(m);
        });

        // rewards
        on("GetAttReward", (r, m) -> {
            Map<String, Object> reward = null;
            if (r.s("day") != null && m.lastAtt / 86400 != now() / 86400) {
                m.attProc = r.i("day", 1);
                m.lastAtt = now();
                gain(m, 5, "Attendance");
                reward = map("day", m.attProc, "type", "C", "cookie", 5, "cnt", 1);
            }
            List<Object> days = new ArrayList<>();
            for (int d = 1; d <= 7; d++) days.add(map("day", d, "type", "C", "reward", "5", "cnt", 5));
            Map<String, Object> b = login(m);
            b.putAll(map("attReward", days, "reward", reward));
            return b;
        });
        on("GetSpinReward", (r, m) -> {
            if (m.spin <= 0) throw new Err(1, "No spin coins left.");
            m.spin--;
            gain(m, 10, "Pet spin");
            Map<String, Object> b = login(m);
            b.put("reward", map("type", 1, "reward", "10", "cnt", 10));
            return b;
        });
        on("GetHeartReward", (r, m) -> {
            gain(m, 5, "Gift box");
            Map<String, Object> b = login(m);
            b.put("reward", map("type", "2", "cookie", 5));
            return b;
        });
        on("GetCookieHistory", (r, m) -> {
            List<Object> h = new ArrayList<>(m.history);
            Collections.reverse(h);
            return map("history", h);
        });

        // friends
        on("GetUserInfo", (r, m) -> {
            M t = member(r.s("targetUid", m.uid));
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
                    M t = members.get(u);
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
                M t = member(u);
                if (t == m) throw new Err(1, "That is your own member id.");
                t.waits.put(m.uid, map("message", r.s("friendMessage", ""), "isBF", bfReq));
                feed(t, "Y".equals(bfReq) ? "BQ" : "FQ", m, "[[FRIEND_UID]] wants to be your friend.");
            }
            return map();
        });
        on("ResponseFriend", (r, m) -> {
            M t = member(r.s("friendUid"));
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
            M t = member(r.s("friendUid"));
            if (!"Y".equals(r.s("isBF"))) {
                m.friends.remove(t.uid);
                t.friends.remove(m.uid);
            }
            if (t.uid.equals(m.bf)) m.bf = t.bf = "";
            return login(m);
        });
        on("SetLike", (r, m) -> {
            M t = member(r.s("friendUid"));
            t.heart++;
            m.likes.put(t.uid, now());
            return map("myHeart", m.heart, "friendHeart", t.heart);
        });
        on("VisitFriend", (r, m) -> {
            M t = member(r.s("friendUid"));
            Map<String, Object> p = find(m.pets, "petUid", r.s("petUid"), "pet");
            feed(t, "SC", m, "[[PET_NAME]] came to say hello.", "petUid", p.get("petUid"), "petId", p.get("petId"),
                    "petName", p.get("name"), "petMessage", r.s("petMessage"), "actionId", r.s("actionId"));
            return map();
        });
        on("SetBlockUser", (r, m) -> { m.blocks.add(r.s("targetUid", "")); return map(); });
        on("GetFeedList", (r, m) -> map("hasMore", "N", "prevUid", 0,
                "feedList", "P".equals(r.s("filter")) && r.i("prevUid", 0) <= 0 ? m.feeds : new ArrayList<>()));

        // guest book
        on("GetCommentList", (r, m) -> map("hasMore", "N", "prevUid", "0", "blockList", String.join(",", m.blocks),
                "commentList", r.i("prevUid", 0) > 0 ? new ArrayList<>()
                        : member(r.s("targetUid", m.uid)).comments.stream().map(this::authorJ).collect(Collectors.toList())));
        on("SetComment", (r, m) -> {
            M t = member(r.s("targetUid", m.uid));
            Map<String, Object> c = map("commentUid", uid(), "regDate", now(), "regUid", m.uid, "comment", r.s("comment", ""));
            t.comments.add(c);
            if (t != m) feed(t, "GC", m, "[[FRIEND_UID]] left a note in your guest book.");
            return authorJ(c);
        });
        on("DeleteComment", (r, m) -> {
            for (M t : members.values()) t.comments.removeIf(c -> c.get("commentUid").equals(r.s("commentUid")));
            return map();
        });

        // pet cafe
        on("GetLastArticleUid", (r, m) -> map("lastArticleUid", arts.isEmpty() ? 0 : arts.lastKey()));
        on("GetArticleList", (r, m) -> {
            String au = r.s("articleUid"), tag = r.s("tag"), tg = r.s("target", "");
            List<Object> l = r.i("prevUid", 0) > 0 ? new ArrayList<>() : articles(m, a -> au != null ? String.valueOf(a.uid).equals(au)
                    : tag != null ? a.text.contains("#" + tag)
                    : tg.equals("LIKE") ? a.likes.contains(m.uid)
                    : tg.equals("FRIEND") ? m.friends.contains(a.reg)
                    : tg.isEmpty() || tg.equals("HOT") || tg.equals("ISSUE") || a.reg.equals(tg));
            return map("hasMore", "N", "prevUid", 0, "hashtags", "", "myHashtags", "", "articleList", l);
        });
        on("GetPhotoList", (r, m) -> map("hasMore", "N", "prevUid", "0", "articleList", r.i("prevUid", 0) > 0 ? new ArrayList<>()
                : articles(m, a -> a.media.stream().anyMatch(x -> "P".equals(x.get("mediaType"))))));
        on("WriteArticle", (r, m) -> {
            Art a;
            if (r.s("articleUid") != null) a = art(r.s("articleUid"));
            else {
                a = new Art();
                a.uid = ++seq;
                a.reg = m.uid;
                a.date = now();
                arts.put(a.uid, a);
            }
            a.text = r.s("text", "");
            a.pub = r.s("publicType", "A");
            List<String> del = csv(r.s("deletedUids"));
            a.media.removeIf(x -> del.contains(String.valueOf(x.get("mediaUid"))));
            for (int k = 0; r.s("updatedUid[" + k + "]") != null; k++)
                find(a.media, "mediaUid", r.s("updatedUid[" + k + "]"), "photo").put("mediaCaption", r.s("updatedCaption[" + k + "]"));
            for (int k = 0; r.s("linkUrl[" + k + "]") != null; k++)
                a.media.add(map("mediaUid", uid(), "mediaType", "W", "mediaUrl", r.s("linkUrl[" + k + "]")));
            for (int k = 0; r.f.containsKey("image[" + k + "]"); k++)
                a.media.add(map("mediaUid", uid(), "mediaType", "P", "mediaUrl", photo(r, "image[" + k + "]"), "mediaCaption", r.s("caption[" + k + "]")));
            return map("articleUid", a.uid);
        });
        on("DeleteArticle", (r, m) -> { arts.remove(art(r.s("articleUid")).uid); return map(); });
        on("SetArticleLike", (r, m) -> {
            Art a = art(r.s("articleUid"));
            if ("N".equals(r.s("like"))) a.likes.remove(m.uid); else a.likes.add(m.uid);
            return map("likeCnt", a.likes.size());
        });
        on("GetArticleCommentList", (r, m) -> map("hasMore", "N", "prevUid", "0", "blockList", String.join(",", m.blocks),
                "comments", r.i("prevUid", 0) > 0 ? new ArrayList<>()
                        : art(r.s("articleUid")).cmts.stream().map(this::authorJ).collect(Collectors.toList())));
        on("WriteArticleComment", (r, m) -> {
            Art a = art(r.s("articleUid"));
            Map<String, Object> c = map("commentUid", uid(), "comment", r.s("comment", ""), "regDate", now(), "regUid", m.uid);
            a.cmts.add(c);
            if (members.containsKey(a.reg) && !a.reg.equals(m.uid))
                feed(members.get(a.reg), "CW", m, "[[FRIEND_UID]] commented on your post.", "param", String.valueOf(a.uid));
            return authorJ(c);
        });
        on("DeleteArticleComment", (r, m) -> {
            art(r.s("articleUid")).cmts.removeIf(c -> c.get("commentUid").equals(r.s("commentUid")));
            return map();
        });

        // puzzle game, road, lists
        on("GetGameData", (r, m) -> gameData(m));
        on("StartMission", (r, m) -> map("today", ++m.today, "items", m.gameItems));
        on("CompleteMission", (r, m) -> {
            m.score = Math.max(m.score, r.i("score", 0));
            m.level = Math.max(m.level, r.i("missionNo", 1) + 1);
            m.clear++;
            Map<String, Object> b = gameData(m);
            b.put("heart", "0/0/0");
            return b;
        });
        on("UseGameItem", (r, m) -> map("items", m.gameItems));
        on("BuyGameItem", (r, m) -> map("items", m.gameItems, "cookie", m.cookie, "totalToday", 5));
        on("GetGameRankList", (r, m) -> {
            List<M> all = new ArrayList<>(members.values());
            all.sort((a, b) -> b.score - a.score);
            List<Object> l = new ArrayList<>();
            for (M t : r.i("page", 1) <= 1 ? all : new ArrayList<M>())
                l.add(map("rank", l.size() + 1, "score", t.score, "level", t.level, "nickname", t.nick, "profileImage", t.photo,
                        "masterGrade", 0, "regDate", t.reg, "memberUid", t.uid));
            return map("myRank", all.indexOf(m) + 1, "hasMore", "N", "ranking", l);
        });
        Api road = (r, m) -> map("roadVersion", 1, "missions", raw.get("missions"));
        on("StartRoad", road);
        on("GetRoadData", road);
        on("GetHelpList", (r, m) -> { // the whole list when it changed since the app's updateDate, else none
            List<Object> help = (List<Object>) etc.get("help");
            long changed = help.stream().mapToLong(h -> num((Map<String, Object>) h, "regDate")).max().orElse(0);
            return map("help", r.l("updateDate", 0) >= changed ? new ArrayList<>() : help, "updateDate", changed);
        });
        on("GetHonorList", (r, m) -> map("totalCnt", "0/0/0/0/0", "myRank", 0, "prevUid", "0", "hasMore", "N", "honors", new ArrayList<>()));
    }
}
