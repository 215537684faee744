/*
 * Stand-in for the app's web service (the real server can't be had here). It is a small
 * working replacement: all answers are computed from stubs/webservice-data.txt (format described
 * at the top of that file) plus the reports received while it runs (kept in memory only).
 *
 * Run: java stubs/WebService.java [port [data-file]]   (JDK 17, no dependencies)
 *   port defaults to 8089, the server binds to localhost only. The data file defaults to
 *   stubs/webservice-data.txt, or webservice-data.txt, in the working directory.
 *
 * Endpoints: GET /data.php, /info.php, /timetable.php, /evangelium.php, /myreports.php and
 * POST /suggestion.php (multipart/form-data). Anything else is 404. One log line per request.
 *
 * data.php JSON (application/json; charset=utf-8):
 *   {"markers":[{"type":"marker"|"unknown"|"suggestion"|"cluster","id":"...","name":"...",
 *                "address":"...","lat":45.46,"lng":9.19,"open":"html","masses":"html","count":N}],
 *    "places":[{"name":"Milano","address":"Lombardia, Italia","lat":45.46,"lng":9.19}],
 *    "license":"one line licence text"}
 *   Every marker has all keys. "count" is 1 except for clusters. "places" and "license" are only in
 *   search replies. A cluster has id "", address "", open/masses "", name = count as text and the
 *   mean position of its members. "open"/"masses" are the day's times as short HTML
 *   ("<b>07:30-12:00</b>, <b>16:00-19:00</b>" / "<b>08:00</b>, <b>18:30</b>"), "" when none.
 * data.php rules:
 *   - search=TEXT (used only when no filter is sent): box and zoom are ignored; markers are the
 *     churches whose name or address contains TEXT, places the towns whose name contains it
 *     (case- and accent-insensitive). Never clustered, no suggestions; exclude= still applies.
 *   - otherwise: churches and new-church suggestions inside the ne/sw box (a box whose sw lng is
 *     greater than its ne lng crosses ±180), minus exclude=. Missing ne/sw = whole world, missing
 *     zoom = no clustering; unparsable values give 400. At zoom < 12 churches are grouped on a grid
 *     of 360/2^zoom/4 degrees (64 px) in lat and lng: a cell with 2+ churches becomes a cluster.
 *     Suggestions are never clustered.
 *   - filter=open (open now), masses (a Mass at or after now, today) or TYPE|dd/MM/yyyy|HH:mm|HH:mm
 *     (TYPE open/masses/confession; opening range overlapping, or Mass/confession time inside, the
 *     interval on that date's weekday, whose times are then shown). With a filter there are no
 *     suggestions, no "unknown" churches and no clustering. An unparsable filter gives 400.
 *   - "the day" is the server's local date, or the advanced filter's date.
 * evangelium.php shows the reading whose date is today; when none matches it cycles through the
 * readings in file order by day number (epochDay mod count).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {
    static final String[] DAY_KEYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    static final int MAX_BODY = 32 << 20;

    /** Times per weekday: index 0 = Monday; each entry {from, to} in minutes (from == to for a Mass). */
    record Church(String id, String name, String address, double lat, double lng, String notes,
                  List<List<int[]>> open, List<List<int[]>> masses, List<List<int[]>> conf) {
        boolean unknown() {
            for (int d = 0; d < 7; d++)
                if (!open.get(d).isEmpty() || !masses.get(d).isEmpty() || !conf.get(d).isEmpty()) return false;
            return true;
        }
    }

    record Town(String name, String region, double lat, double lng) {}

    record Reading(LocalDate date, String ref, String text) {}

    record Photo(String field, String filename, int size) {}

    record Report(String id, LocalDateTime time, Map<String, String> f, List<Photo> photos) {
        String get(String k) { return f.getOrDefault(k, "").trim(); }
    }

    record Resp(int status, String type, String body) {}

    static class Bad extends RuntimeException {
        final int status;
        Bad(int status, String msg) { super(msg); this.status = status; }
    }

    static final List<Church> churches = new ArrayList<>();
    static final List<Town> towns = new ArrayList<>();
    static final List<Reading> readings = new ArrayList<>();
    static String license = "";
    static final List<Report> reports = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of("stubs/webservice-data.txt");
        if (args.length < 2 && !Files.exists(data)) data = Path.of("webservice-data.txt");
        load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WebService::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("WebService stand-in on http://localhost:" + port + "/ with " + churches.size()
                + " churches, " + towns.size() + " towns, " + readings.size() + " readings from " + data);
    }

    // ---------------------------------------------------------------- data file

    static void load(Path file) throws IOException {
        Church cur = null;
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            try {
                switch (p[0]) {
                    case "C" -> {
                        cur = new Church(p[1], p[2], p[3], Double.parseDouble(p[4]), Double.parseDouble(p[5]),
                                p.length > 6 ? p[6] : "", week(), week(), week());
                        churches.add(cur);
                    }
                    case "O", "M", "K" -> {
                        if (cur == null) throw new IllegalArgumentException("times before any church");
                        List<List<int[]>> w = p[0].equals("O") ? cur.open() : p[0].equals("M") ? cur.masses() : cur.conf();
                        List<int[]> ranges = new ArrayList<>();
                        for (String r : p[2].split(",")) {
                            String[] ft = r.strip().split("-");
                            int from = minutes(ft[0]), to = ft.length > 1 ? minutes(ft[1]) : from;
                            if (ft.length > 2 || to < from) throw new IllegalArgumentException("bad range " + r);
                            ranges.add(new int[]{from, to});
                        }
                        for (int d : days(p[1])) {
                            w.get(d).addAll(ranges);
                            w.get(d).sort(Comparator.comparingInt((int[] a) -> a[0]));
                        }
                    }
                    case "T" -> towns.add(new Town(p[1], p[2], Double.parseDouble(p[3]), Double.parseDouble(p[4])));
                    case "L" -> license = p[1];
                    case "G" -> readings.add(new Reading(LocalDate.parse(p[1]), p[2], p[3]));
                    default -> throw new IllegalArgumentException("unknown record " + p[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
    }

    static List<List<int[]>> week() {
        List<List<int[]>> w = new ArrayList<>();
        for (int i = 0; i < 7; i++) w.add(new ArrayList<>());
        return w;
    }

    /** "daily" or e.g. "mon-fri,sun" -> day indexes 0..6 (ranges may wrap, e.g. sat-mon). */
    static Set<Integer> days(String spec) {
        Set<Integer> s = new TreeSet<>();
        if (spec.strip().equalsIgnoreCase("daily")) { for (int i = 0; i < 7; i++) s.add(i); return s; }
        for (String part : spec.split(",")) {
            String[] ab = part.strip().toLowerCase(Locale.ROOT).split("-");
            int a = dayIndex(ab[0]), b = ab.length > 1 ? dayIndex(ab[1]) : a;
            for (int d = a; ; d = (d + 1) % 7) { s.add(d); if (d == b) break; }
        }
        return s;
    }

    static int dayIndex(String k) {
        int i = Arrays.asList(DAY_KEYS).indexOf(k);
        if (i < 0) throw new IllegalArgumentException("bad day " + k);
        return i;
    }

    static final Pattern HM = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /** "HH:mm" -> minutes after midnight (24:00 allowed), IllegalArgumentException otherwise. */
    static int minutes(String s) {
        Matcher m = HM.matcher(s.strip());
        if (!m.matches()) throw new IllegalArgumentException("bad time " + s);
        int h = Integer.parseInt(m.group(1)), min = Integer.parseInt(m.group(2));
        if (h > 24 || min > 59 || (h == 24 && min > 0)) throw new IllegalArgumentException("bad time " + s);
        return h * 60 + min;
    }

    static String hm(int m) { return String.format("%02d:%02d", m / 60, m % 60); }

    static String timesHtml(List<int[]> l) {
        StringJoiner j = new StringJoiner(", ");
        for (int[] r : l) j.add("<b>" + hm(r[0]) + (r[0] == r[1] ? "" : "-" + hm(r[1])) + "</b>");
        return j.toString();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) {
        long t0 = System.currentTimeMillis();
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Resp r;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean post = path.equals("/suggestion.php");
            boolean known = Set.of("/data.php", "/info.php", "/timetable.php", "/evangelium.php", "/myreports.php").contains(path);
            if (!post && !known) r = page(404, "Not found", "<p>No such page: " + esc(path) + "</p>");
            else if (!method.equals(post ? "POST" : "GET")) throw new Bad(405, "Method " + method + " not allowed here.");
            else r = switch (path) {
                case "/data.php" -> data(q);
                case "/info.php" -> info(q);
                case "/timetable.php" -> timetable(q);
                case "/evangelium.php" -> evangelium(q);
                case "/myreports.php" -> myReports(q);
                default -> suggestion(ex);
            };
        } catch (Bad e) {
            r = new Resp(e.status, "text/plain", e.getMessage() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            r = new Resp(500, "text/plain", "Internal error: " + e + "\n");
        }
        int len = -1;
        try (ex) {
            byte[] b = r.body().getBytes(StandardCharsets.UTF_8);
            len = b.length;
            ex.getResponseHeaders().set("Content-Type", r.type() + "; charset=utf-8");
            ex.sendResponseHeaders(r.status(), b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (IOException e) {
            System.out.println("  (write failed: " + e + ")");
        }
        String raw = ex.getRequestURI().getRawQuery();
        String shown = raw == null ? "" : "?" + raw.replaceAll("(FCMToken=)[^&]*", "$1***");
        System.out.printf("%s %s %s%s -> %d (%d bytes, %d ms)%n", LocalTime.now().withNano(0), method, path, shown,
                r.status(), len, System.currentTimeMillis() - t0);
    }

    /** Query-string parameters, URL-decoded; a value that is not valid percent-encoding is kept raw. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        return b.toString();
    }

    static Resp page(int status, String title, String body) {
        return new Resp(status, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:12px}table{border-collapse:collapse;width:100%}"
                + "td,th{border-bottom:1px solid #ccc;padding:4px;text-align:left;vertical-align:top}.today{background:#eef}"
                + "</style></head><body>\n" + body + "\n</body></html>\n");
    }

    static Church church(Map<String, String> q) {
        String id = q.getOrDefault("uuid", "");
        for (Church c : churches) if (c.id().equals(id)) return c;
        return null;
    }

    static Resp noChurch(Map<String, String> q) {
        return page(404, "Not found", "<h2>Church not found</h2><p>No church with id \"" + esc(q.getOrDefault("uuid", "")) + "\".</p>");
    }

    // ---------------------------------------------------------------- JSON

    static void js(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    static void marker(StringBuilder b, String type, String id, String name, String address, double lat, double lng,
                       String open, String masses, int count) {
        if (b.charAt(b.length() - 1) != '[') b.append(',');
        b.append("{\"type\":"); js(b, type);
        b.append(",\"id\":"); js(b, id);
        b.append(",\"name\":"); js(b, name);
        b.append(",\"address\":"); js(b, address);
        b.append(",\"lat\":").append(lat).append(",\"lng\":").append(lng);
        b.append(",\"open\":"); js(b, open);
        b.append(",\"masses\":"); js(b, masses);
        b.append(",\"count\":").append(count).append('}');
    }

    static void churchMarker(StringBuilder b, Church c, int day) {
        boolean unk = c.unknown();
        marker(b, unk ? "unknown" : "marker", c.id(), c.name(), c.address(), c.lat(), c.lng(),
                unk ? "" : timesHtml(c.open().get(day)), unk ? "" : timesHtml(c.masses().get(day)), 1);
    }

    // ---------------------------------------------------------------- data.php

    static String norm(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").strip();
    }

    static double[] point(String s, String name) {
        String[] p = s.split(",");
        try {
            double lat = Double.parseDouble(p[0].strip()), lng = Double.parseDouble(p[1].strip());
            if (p.length != 2 || Double.isNaN(lat) || Double.isNaN(lng)) throw new NumberFormatException();
            return new double[]{lat, lng};
        } catch (RuntimeException e) {
            throw new Bad(400, "Bad " + name + " parameter: \"" + s + "\" (expected LAT,LNG).");
        }
    }

    static Resp data(Map<String, String> q) {
        String exclude = q.getOrDefault("exclude", "");
        String filter = q.getOrDefault("filter", "").strip(), search = q.getOrDefault("search", "").strip();
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        StringBuilder b = new StringBuilder("{\"markers\":[");

        if (filter.isEmpty() && !search.isEmpty()) {
            String s = norm(search);
            for (Church c : churches)
                if (!c.id().equals(exclude) && (norm(c.name()).contains(s) || norm(c.address()).contains(s)))
                    churchMarker(b, c, today);
            b.append("],\"places\":[");
            boolean first = true;
            for (Town t : towns) {
                if (!norm(t.name()).contains(s)) continue;
                if (!first) b.append(',');
                first = false;
                b.append("{\"name\":"); js(b, t.name());
                b.append(",\"address\":"); js(b, t.region());
                b.append(",\"lat\":").append(t.lat()).append(",\"lng\":").append(t.lng()).append('}');
            }
            b.append("],\"license\":"); js(b, license);
            return new Resp(200, "application/json", b.append("}").toString());
        }

        double[] ne = q.containsKey("ne") ? point(q.get("ne"), "ne") : new double[]{90, 180};
        double[] sw = q.containsKey("sw") ? point(q.get("sw"), "sw") : new double[]{-90, -180};
        double zoom;
        try {
            zoom = q.containsKey("zoom") ? Double.parseDouble(q.get("zoom")) : 99;
        } catch (NumberFormatException e) {
            throw new Bad(400, "Bad zoom parameter: \"" + q.get("zoom") + "\".");
        }
        double latMin = Math.min(ne[0], sw[0]), latMax = Math.max(ne[0], sw[0]);
        Predicate<double[]> inBox = p -> p[0] >= latMin && p[0] <= latMax
                && (sw[1] <= ne[1] ? p[1] >= sw[1] && p[1] <= ne[1] : p[1] >= sw[1] || p[1] <= ne[1]);

        // Filter: day shown and the test each church must pass.
        int day = today;
        Predicate<Church> keep = c -> true;
        if (!filter.isEmpty()) {
            int now = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
            String[] f = filter.split("\\|", -1);
            if (filter.equals("open")) {
                keep = c -> c.open().get(today).stream().anyMatch(r -> r[0] <= now && now <= r[1]);
            } else if (filter.equals("masses")) {
                keep = c -> c.masses().get(today).stream().anyMatch(r -> r[0] >= now);
            } else if (f.length == 4 && Set.of("open", "masses", "confession").contains(f[0])) {
                int from, to;
                try {
                    day = LocalDate.parse(f[1], DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT))
                            .getDayOfWeek().getValue() - 1;
                    from = minutes(f[2]);
                    to = minutes(f[3]);
                } catch (RuntimeException e) {
                    throw new Bad(400, "Bad filter: \"" + filter + "\" (" + e.getMessage() + ").");
                }
                int d = day;
                keep = c -> (f[0].equals("open") ? c.open() : f[0].equals("masses") ? c.masses() : c.conf())
                        .get(d).stream().anyMatch(r -> r[0] <= to && r[1] >= from);
            } else {
                throw new Bad(400, "Bad filter: \"" + filter + "\" (expected open, masses or TYPE|dd/MM/yyyy|HH:mm|HH:mm).");
            }
        }

        List<Church> shown = new ArrayList<>();
        for (Church c : churches)
            if (!c.id().equals(exclude) && inBox.test(new double[]{c.lat(), c.lng()})
                    && (filter.isEmpty() || (!c.unknown() && keep.test(c))))
                shown.add(c);

        if (filter.isEmpty() && zoom < 12) {
            double cell = 360 / Math.pow(2, zoom) / 4;
            Map<String, List<Church>> grid = new LinkedHashMap<>();
            for (Church c : shown)
                grid.computeIfAbsent(Math.floor(c.lat() / cell) + ":" + Math.floor(c.lng() / cell), k -> new ArrayList<>()).add(c);
            for (List<Church> g : grid.values()) {
                if (g.size() == 1) { churchMarker(b, g.get(0), day); continue; }
                double lat = 0, lng = 0;
                for (Church c : g) { lat += c.lat(); lng += c.lng(); }
                marker(b, "cluster", "", String.valueOf(g.size()), "", lat / g.size(), lng / g.size(), "", "", g.size());
            }
        } else {
            for (Church c : shown) churchMarker(b, c, day);
        }

        if (filter.isEmpty()) {
            for (Report r : snapshot()) {
                if (!r.get("uuid").isEmpty() || r.id().equals(exclude)) continue;
                try {
                    double[] p = {Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude"))};
                    if (inBox.test(p)) marker(b, "suggestion", r.id(), r.get("name"), r.get("address"), p[0], p[1], "", "", 1);
                } catch (NumberFormatException ignored) {
                    // a report without a usable position is kept but not shown on the map
                }
            }
        }
        return new Resp(200, "application/json", b.append("]}").toString());
    }

    static List<Report> snapshot() {
        synchronized (reports) { return new ArrayList<>(reports); }
    }

    // ---------------------------------------------------------------- HTML pages

    static Resp info(Map<String, String> q) {
        Church c = church(q);
        if (c == null) return noChurch(q);
        boolean it = q.getOrDefault("lang", "").equals("it");
        return page(200, c.name(), "<h2>" + esc(c.name()) + "</h2>\n<p>" + esc(c.address()) + "</p>\n"
                + (c.notes().isEmpty() ? "" : "<p>" + esc(c.notes()) + "</p>\n")
                + (c.unknown() ? "<p><i>" + (it ? "Orari non ancora noti." : "No times known yet.") + "</i></p>\n" : "")
                + "<p>" + (it ? "Hai trovato un errore o un dato mancante?" : "Something wrong or missing?") + "</p>\n"
                + "<button onclick=\"AndroidInterface.openSuggestionForm()\">"
                + (it ? "Segnala una correzione" : "Report a correction") + "</button>");
    }

    static Resp timetable(Map<String, String> q) {
        Church c = church(q);
        if (c == null) return noChurch(q);
        Locale loc = Locale.forLanguageTag(q.getOrDefault("lang", "en"));
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        StringBuilder b = new StringBuilder("<h2>" + esc(c.name()) + "</h2>\n<table><tr><th>Day</th><th>Opening hours</th>"
                + "<th>Masses</th><th>Confessions</th></tr>\n");
        for (int d = 0; d < 7; d++) {
            String dn = java.time.DayOfWeek.of(d + 1).getDisplayName(TextStyle.FULL, loc);
            b.append(d == today ? "<tr class=\"today\">" : "<tr>").append("<td>").append(esc(dn)).append("</td>");
            for (List<List<int[]>> w : List.of(c.open(), c.masses(), c.conf()))
                b.append("<td>").append(w.get(d).isEmpty() ? "<i>not known</i>" : timesHtml(w.get(d))).append("</td>");
            b.append("</tr>\n");
        }
        return page(200, c.name(), b.append("</table>").toString());
    }

    static Resp evangelium(Map<String, String> q) {
        LocalDate today = LocalDate.now();
        Locale loc = Locale.forLanguageTag(q.getOrDefault("lang", "en"));
        String date = today.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", loc));
        if (readings.isEmpty()) return page(200, "Gospel", "<h3>" + esc(date) + "</h3><p>No reading available.</p>");
        Reading r = readings.stream().filter(x -> x.date().equals(today)).findFirst()
                .orElse(readings.get((int) Math.floorMod(today.toEpochDay(), (long) readings.size())));
        return page(200, "Gospel", "<h3>" + esc(date) + "</h3>\n<h2>" + esc(r.ref()) + "</h2>\n<p>" + esc(r.text()) + "</p>");
    }

    static Resp myReports(Map<String, String> q) {
        String device = q.getOrDefault("device", "").strip();
        List<Report> mine = new ArrayList<>();
        if (!device.isEmpty()) for (Report r : snapshot()) if (r.get("device").equals(device)) mine.add(0, r);
        StringBuilder b = new StringBuilder("<h2>My reports</h2>\n");
        if (mine.isEmpty()) b.append("<p>No reports sent from this device yet.</p>");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        for (Report r : mine) {
            String uuid = r.get("uuid");
            b.append("<div class=\"report\"><h3>").append(esc(r.get("name").isEmpty() ? "(no name)" : r.get("name")))
                    .append("</h3><p>").append(esc(r.get("address"))).append("</p>\n<p>").append(esc(r.get("description")))
                    .append("</p>\n<ul><li>Kind: ").append(uuid.isEmpty() ? "new church" : "correction of " + esc(uuid))
                    .append("</li><li>E-mail: ").append(esc(r.get("email")))
                    .append("</li><li>Position: ").append(esc(r.get("latitude"))).append(", ").append(esc(r.get("longitude")))
                    .append("</li><li>Photos: ").append(r.photos().size())
                    .append(r.photos().isEmpty() ? "" : esc(" " + r.photos().stream().map(p -> p.size() + " bytes").toList()))
                    .append("</li><li>Sent: ").append(r.time().format(f)).append("</li></ul></div>\n");
        }
        return page(200, "My reports", b.toString());
    }

    // ---------------------------------------------------------------- suggestion.php

    static Resp suggestion(HttpExchange ex) throws IOException {
        String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher bm = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(ct);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find())
            throw new Bad(400, "Report refused: expected a multipart/form-data body.");
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readNBytes(MAX_BODY + 1); }
        if (body.length > MAX_BODY) throw new Bad(413, "Report refused: body too large.");

        Map<String, String> f = new HashMap<>();
        List<Photo> photos = new ArrayList<>();
        byte[] delim = ("--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new Bad(400, "Report refused: malformed multipart body.");
        Pattern namePat = Pattern.compile("(?i)\\bname=\"([^\"]*)\""), filePat = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");
        while (true) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos), skip = 4;
            if (hEnd < 0) { hEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), pos); skip = 2; }
            if (hEnd < 0) break;
            int next = indexOf(body, delim, hEnd + skip);
            if (next < 0) break;
            int end = next;
            if (end > 0 && body[end - 1] == '\n') end--;
            if (end > 0 && body[end - 1] == '\r') end--;
            String headers = new String(body, pos, hEnd - pos, StandardCharsets.UTF_8);
            Matcher nm = namePat.matcher(headers), fm = filePat.matcher(headers);
            int start = Math.min(hEnd + skip, end);
            if (nm.find()) {
                if (fm.find()) photos.add(new Photo(nm.group(1), fm.group(1), end - start));
                else f.putIfAbsent(nm.group(1), new String(body, start, end - start, StandardCharsets.UTF_8));
            }
            pos = next;
        }

        if (f.getOrDefault("description", "").isBlank())
            throw new Bad(400, "Report refused: a description is required.");
        Report r = new Report(UUID.randomUUID().toString(), LocalDateTime.now().withNano(0), f, photos);
        reports.add(r);
        String uuid = r.get("uuid"), name = r.get("name");
        if (name.isEmpty() && !uuid.isEmpty()) {
            Church c = church(Map.of("uuid", uuid));
            if (c != null) name = c.name();
        }
        String line = (uuid.isEmpty() ? "Report received for \"" + name + "\"" : "Correction report received for \"" + name + "\" (church " + uuid + ")")
                + " with " + photos.size() + " photo(s).";
        return new Resp(200, "text/plain", line.replaceAll("\\s+", " ") + "\n");
    }

    static int indexOf(byte[] a, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (a[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
