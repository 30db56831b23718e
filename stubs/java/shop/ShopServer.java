/*
 * Stand-in for the shop's server (app.shopsite.example, cashback.shopsite.example,
 * updates.appsite.example), which can't be had here. It runs in-process on a loopback port that
 * the app reaches through the JVM's http.proxyHost/http.proxyPort, is seeded from a JSON data file
 * (stubs/data/shop.json by default), keeps its state in memory and answers in the shapes
 * XFMoneyApi's parsers read. Used by this project's start and tests.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * serve() reads PNGs from stubs/images, returns photos held in mUploads, or passes the path and
 * the action query parameter to api(), whose null reply becomes a 404 and any other reply JSON
 * with msg 0x000, 0x001 or, for an unknown u_id cookie, 0x002. The parsed data in mData is the
 * only store and changes in place: register adds a user for the device_id cookie, edit_card fills
 * the card and sets is_status to 3, and draw lowers the balance. Paged lists hold ten rows, so
 * num=1 gives rows 10 to 19. start() sets the proxy properties the app needs, and stop() clears
 * them.
 */
@SuppressWarnings("unchecked")
public final class ShopServer {
    private static final int PAGE_SIZE = 10;
    private static final String UPLOADS = "http://cashback.shopsite.example/uploads/";
    private static final String[] CARD_FIELDS = {"card_numb", "card_name", "card_username", "email",
            "mobile", "card_address", "ali_account", "ali_name", "weixin", "city", "province", "type"};
    private static final String[] GOOD_FIELDS = {"id", "title", "image", "link", "info", "shop_price",
            "sold_num", "sold_money"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");

    private final HttpServer mServer;
    private final Map<String, Object> mData;
    private final Path mImages = Paths.get("stubs/images");
    private final Map<String, byte[]> mUploads = new HashMap<String, byte[]>();

    private ShopServer(Map<String, Object> data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    /** Starts the server seeded from dataFile (null: stubs/data/shop.json) and points the JVM's proxy at it. */
    public static ShopServer start(String dataFile) {
        try {
            Path file = Paths.get(dataFile == null ? "stubs/data/shop.json" : dataFile);
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            ShopServer server = new ShopServer((Map<String, Object>) Json.parse(text));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.clearProperty("http.nonProxyHosts");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        if (path.matches("/images/[\\w-]+\\.png") && Files.isRegularFile(mImages.resolve(path.substring(8)))) {
            out = Files.readAllBytes(mImages.resolve(path.substring(8)));
            type = "image/png";
        } else if (path.startsWith("/uploads/")) {
            out = mUploads.get(path.substring(9));
            type = "image/jpeg";
        } else {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Object reply = api(path, query.get("action"), query, exchange, body);
            if (reply != null) {
                out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (out == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object api(String path, String action, Map<String, String> q, HttpExchange exchange, byte[] body) {
        if (action == null) {
            action = "";
        }
        if (path.equals("/update/checkupdate.php")) {
            Map<String, Object> app = (Map<String, Object>) map("updates").get(q.get("package"));
            return app == null ? fail("没有该应用的更新")
                    : ok(pick(app, "version_code", "download_url", "notes"));
        }
        if (path.equals("/api/index.php")) {
            switch (action) {
                case "get_banner": {
                    List<Object> rows = new ArrayList<Object>();
                    for (Object o : list("banners")) {
                        rows.add(bannerRow((Map<String, Object>) o, "id", "style", "title", "info"));
                    }
                    return ok(rows);
                }
                case "index_slogin":
                    return ok(map("slogans"));
                case "index_foru":
                    return ok(bannerRow(map("foru"), "id", "style", "title"));
                case "index_category": {
                    List<Object> rows = new ArrayList<Object>();
                    rows.add(Collections.singletonMap("title", mData.get("category_title")));
                    for (Object o : list("categories")) {
                        Map<String, Object> c = (Map<String, Object>) o;
                        if (c.get("parent") == null) {
                            rows.add(pick(c, "id", "style", "title", "image", "info"));
                        }
                    }
                    return ok(Collections.singletonList(rows));
                }
                case "other_slogin": {
                    Map<String, Object> item = find(list("goods"), "id", q.get("id"));
                    if (item == null) {
                        item = find(list("categories"), "id", q.get("id"));
                    }
                    Object slogan = item == null ? null : item.get("slogan");
                    return ok(slogan == null ? "" : slogan);
                }
                default:
                    return null;
            }
        }
        if (path.equals("/api/content.php")) {
            return content(action, q);
        }
        if (path.equals("/api/user.php") && action.equals("register")) {
            String device = cookie(exchange).get("device_id");
            Map<String, Object> user = find(list("users"), "device_id", device);
            if (user == null) {
                long id = 1000;
                for (Object o : list("users")) {
                    id = Math.max(id, Long.parseLong(String.valueOf(((Map<String, Object>) o).get("id"))));
                }
                user = new LinkedHashMap<String, Object>();
                user.put("id", String.valueOf(id + 1));
                user.put("device_id", device);
                user.put("balance", 0d);
                user.put("card", new LinkedHashMap<String, Object>());
                user.put("income", new ArrayList<Object>());
                user.put("withdrawals", new ArrayList<Object>());
                list("users").add(user);
            }
            return ok(Collections.singletonMap("user_id", user.get("id")));
        }
        if (!path.matches("/api/(user|account|sale)\\.php")) {
            return null;
        }
        Map<String, Object> user = find(list("users"), "id", cookie(exchange).get("u_id"));
        if (user == null) {
            return reply("0x002", "用户不存在，请重新打开应用");
        }
        Map<String, Object> card = (Map<String, Object>) user.get("card");
        switch (path.substring(5) + "?" + action) {
            case "user.php?money":
                return ok(user.get("balance"));
            case "user.php?affiliate": {
                List<Object> rows = new ArrayList<Object>();
                for (Map<String, Object> w : newestFirst((List<Object>) user.get("withdrawals"), "add_time")) {
                    rows.add(pick(w, "type", "add_time", "money"));
                }
                return ok(page(rows, q));
            }
            case "user.php?card": {
                Map<String, Object> info = pick(card, CARD_FIELDS);
                for (String field : CARD_FIELDS) {
                    if (info.get(field) == null) {
                        info.put(field, "");
                    }
                }
                info.put("is_status", card.get("is_status") == null ? 0L : card.get("is_status"));
                info.put("img_font_load", card.get("img_font_load") == null ? "" : card.get("img_font_load"));
                return ok(info);
            }
            case "user.php?edit_card":
                return editCard(user, exchange, body);
            case "account.php?draw":
                return draw(user, card, exchange, q.get("draw_money"));
            case "sale.php?list":
                return income(user, q);
            default:
                return null;
        }
    }

    private Object content(String action, Map<String, String> q) {
        List<Object> rows = new ArrayList<Object>();
        switch (action) {
            case "lead":
                return ok(mData.get("guide"));
            case "keywords":
                return ok(list("keywords"));
            case "message":
                for (Map<String, Object> m : newestFirst(list("messages"), "add_time")) {
                    rows.add(pick(m, "title", "add_time", "contents", "content"));
                }
                return ok(page(rows, q));
            case "hot":
                for (Object id : list("hot")) {
                    Map<String, Object> good = find(list("goods"), "id", String.valueOf(id));
                    if (good != null) {
                        rows.add(goodRow(good));
                    }
                }
                return ok(rows);
            case "search": {
                String words = q.get("keywords") == null ? "" : q.get("keywords").trim();
                for (Object o : list("goods")) {
                    String title = String.valueOf(((Map<String, Object>) o).get("title"));
                    boolean all = !words.isEmpty();
                    for (String word : words.split("\\s+")) {
                        all &= title.contains(word);
                    }
                    if (all) {
                        rows.add(goodRow((Map<String, Object>) o));
                    }
                }
                return ok(page(rows, q));
            }
            default: {
                Map<String, Object> cate = find(list("categories"), "id", q.get("id"));
                if (cate != null && action.equals(cate.get("style"))) {
                    for (Object o : list("categories")) {
                        Map<String, Object> c = (Map<String, Object>) o;
                        if (cate.get("id").equals(c.get("parent"))) {
                            Map<String, Object> row = pick(c, "id", "title", "image", "link", "info");
                            row.put("type_link", "category");
                            rows.add(row);
                        }
                    }
                    for (Object o : list("goods")) {
                        if (cate.get("id").equals(((Map<String, Object>) o).get("cat"))) {
                            rows.add(goodRow((Map<String, Object>) o));
                        }
                    }
                }
                return ok(page(rows, q));
            }
        }
    }

    private Object income(Map<String, Object> user, Map<String, String> q) {
        String status = q.get("status");
        LocalDate start;
        LocalDate end;
        try {
            start = q.get("start_date") == null ? LocalDate.MIN : LocalDate.parse(q.get("start_date"), DAY);
            end = q.get("end_date") == null ? LocalDate.MAX : LocalDate.parse(q.get("end_date"), DAY);
        } catch (RuntimeException e) {
            return fail("日期格式错误");
        }
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> r : newestFirst((List<Object>) user.get("income"), "time")) {
            String code = String.valueOf(r.get("status"));
            LocalDate day = LocalDate.parse(String.valueOf(r.get("time")).split(" ")[0], DAY);
            if ((status == null || status.equals("0") || status.equals(code))
                    && !day.isBefore(start) && !day.isAfter(end)) {
                Map<String, Object> row = pick(r, "order_sn", "title", "image", "shop_price_formated",
                        "sold_money", "time");
                row.put("status", code.equals("2") ? "已结算" : "未结算");
                rows.add(row);
            }
        }
        return ok(page(rows, q));
    }

    private Object draw(Map<String, Object> user, Map<String, Object> card, HttpExchange exchange, String amount) {
        if (!exchange.getRequestMethod().equals("POST")) {
            return fail("请求方式错误");
        }
        double money;
        try {
            money = Double.parseDouble(amount);
        } catch (RuntimeException e) {
            return fail("提现金额有误");
        }
        double balance = ((Number) user.get("balance")).doubleValue();
        if (!"1".equals(String.valueOf(card.get("is_status")))) {
            return fail("您的资料尚未审核通过，暂不能提现");
        }
        if (!(money > 0)) {
            return fail("提现金额必须大于0");
        }
        if (money > balance) {
            return fail("提现金额不能大于可提现金额");
        }
        user.put("balance", Math.round((balance - money) * 100) / 100d);
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("type", "提现审核中");
        row.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        row.put("money", money);
        ((List<Object>) user.get("withdrawals")).add(0, row);
        return ok("提现申请已提交");
    }

    private Object editCard(Map<String, Object> user, HttpExchange exchange, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!exchange.getRequestMethod().equals("POST") || !m.find()) {
            return fail("请求格式错误");
        }
        Map<String, String> fields = new HashMap<String, String>();
        byte[] photo = null;
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(all, delimiter, start);
            int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Matcher n = name.matcher(new String(all, start, head - start, StandardCharsets.ISO_8859_1));
            byte[] value = Arrays.copyOfRange(all, head + 4, next);
            if (!n.find()) {
                at = next;
                continue;
            }
            if (n.group(1).equals("goods_img")) {
                photo = value;
            } else {
                String text = new String(value, StandardCharsets.UTF_8);
                try {
                    text = URLDecoder.decode(text, "UTF-8");
                } catch (Exception e) {
                    // kept as sent
                }
                fields.put(n.group(1), text.trim());
            }
            at = next;
        }
        if (isEmpty(fields.get("card_username"))) {
            return fail("请填写真实姓名");
        }
        if (isEmpty(fields.get("mobile"))) {
            return fail("请填写手机号码");
        }
        if (isEmpty(fields.get("email"))) {
            return fail("请填写邮箱地址");
        }
        if (photo == null || photo.length == 0) {
            return fail("请上传证件照");
        }
        String file = user.get("id") + "-" + (mUploads.size() + 1) + ".jpg";
        mUploads.put(file, photo);
        Map<String, Object> card = (Map<String, Object>) user.get("card");
        for (String field : CARD_FIELDS) {
            card.put(field, fields.get(field) == null ? "" : fields.get(field));
        }
        card.put("is_status", 3L);
        card.put("img_font_load", UPLOADS + file);
        return ok(UPLOADS + file);
    }

    private Map<String, Object> bannerRow(Map<String, Object> banner, String... fields) {
        Map<String, Object> row = pick(find(list("categories"), "id", String.valueOf(banner.get("cat"))), fields);
        row.put("image", banner.get("image"));
        return row;
    }

    private static Map<String, Object> goodRow(Map<String, Object> good) {
        Map<String, Object> row = pick(good, GOOD_FIELDS);
        row.put("type_link", "goods");
        return row;
    }

    private static List<Object> page(List<Object> rows, Map<String, String> q) {
        int num = 0;
        try {
            num = Math.max(0, Integer.parseInt(q.get("num")));
        } catch (RuntimeException e) {
            // first page
        }
        int from = Math.min(rows.size(), num * PAGE_SIZE);
        return new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
    }

    private static List<Map<String, Object>> newestFirst(List<Object> rows, final String key) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>();
        for (Object o : rows) {
            sorted.add((Map<String, Object>) o);
        }
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return String.valueOf(b.get(key)).compareTo(String.valueOf(a.get(key)));
            }
        });
        return sorted;
    }

    private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            if (from != null && from.containsKey(key)) {
                row.put(key, from.get(key));
            }
        }
        return row;
    }

    private static Map<String, Object> find(List<Object> rows, String key, String value) {
        for (Object o : rows) {
            Map<String, Object> row = (Map<String, Object>) o;
            if (value != null && value.equals(String.valueOf(row.get(key)))) {
                return row;
            }
        }
        return null;
    }

    private List<Object> list(String key) {
        Object value = mData.get(key);
        if (value == null) {
            value = new ArrayList<Object>();
            mData.put(key, value);
        }
        return (List<Object>) value;
    }

    private Map<String, Object> map(String key) {
        Object value = mData.get(key);
        return value == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) value;
    }

    private static Map<String, Object> ok(Object info) {
        return reply("0x000", info);
    }

    private static Map<String, Object> fail(String text) {
        return reply("0x001", text);
    }

    private static Map<String, Object> reply(String msg, Object info) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("msg", msg);
        reply.put("info", info);
        return reply;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> cookie(HttpExchange exchange) {
        Map<String, String> values = new HashMap<String, String>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        return values;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    values.put(pair, "");
                }
            }
        }
        return values;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
