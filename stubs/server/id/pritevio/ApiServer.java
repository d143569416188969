// Stand-in for the app's web server API (shared/api.md), which cannot be had here: a small server on
// the JDK's HttpServer at 127.0.0.1:8080, AppHelper's base URL. Its data is kept in memory and made
// anew at each start: two accounts (budi / rahasia123, verified with a balance; sari / rahasia456,
// not verified), three products with their vouchers, two banners, and budi's transactions, balance
// history, deposits and notifications. Every answer is computed from that data and the request, and
// the calls change it as the real server does. Product and banner images are placeholder.png beside
// this file.
package id.pritevio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final String BASE = "http://127.0.0.1:8080/";
    static final String SESSION_ENDED = "Sesi Anda berakhir, silakan login kembali";
    static final String NOT_VERIFIED = "Akun Anda belum terverifikasi, silakan verifikasi akun Anda";
    static final int MIN_DEPOSIT = 10000, MAX_DEPOSIT = 5000000, DEPOSIT_MULTIPLE = 1000;

    static class Account {
        String username, password, name, email, phone, address, gender, pin = "1234";
        boolean verified;
        long balance;
        String token, regId = "";
        JSONObject data = new JSONObject();
        List<JSONObject> transactions = new ArrayList<>(), balanceHistory = new ArrayList<>(),
                deposits = new ArrayList<>(), notifications = new ArrayList<>();
    }

    static class Voucher {
        String id, productId, provider, nominal;
        long price;
    }

    private HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<JSONObject> products = new ArrayList<>();
    private final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    private final byte[] placeholder;
    private int nextId = 100;

    public ApiServer() throws IOException, JSONException {
        placeholder = Files.readAllBytes(Paths.get("stubs/server/placeholder.png"));
        String[][] productRows = { { "1", "Pulsa" }, { "2", "Paket Data" }, { "3", "Token PLN" } };
        for (String[] row : productRows) {
            products.add(new JSONObject().put("id", row[0]).put("nama", row[1])
                    .put("image", BASE + "images/produk-" + row[0] + ".png"));
        }
        String[][] voucherRows = { { "1", "Telkomsel", "10.000", "10500" }, { "1", "Telkomsel", "50.000", "49800" },
                { "1", "XL", "25.000", "25200" }, { "2", "Indosat", "2 GB", "25000" }, { "2", "Telkomsel", "5 GB", "60000" },
                { "3", "PLN", "20.000", "20500" }, { "3", "PLN", "500.000", "500500" } };
        for (String[] row : voucherRows) {
            Voucher voucher = new Voucher();
            voucher.id = "v" + (vouchers.size() + 1);
            voucher.productId = row[0];
            voucher.provider = row[1];
            voucher.nominal = row[2];
            voucher.price = Long.parseLong(row[3]);
            vouchers.put(voucher.id, voucher);
        }
        Account budi = account("budi", "rahasia123", "Budi Santoso", "Laki-laki", true);
        Account sari = account("sari", "rahasia456", "Sari Dewi", "Perempuan", false);
        sari.address = "Jl. Kenanga 3, Bandung";
        seed(budi);
    }

    private Account account(String username, String password, String name, String gender, boolean verified) throws JSONException {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.name = name;
        account.email = username + "@contoh.id";
        account.phone = "08123456" + (1000 + accounts.size());
        account.address = "Jl. Melati 7, Jakarta";
        account.gender = gender;
        account.verified = verified;
        account.data.put("otp", "none").put("order_verify_password", false).put("login_notify", false);
        accounts.put(username, account);
        return account;
    }

    /** budi's history, oldest first: 14 days of deposits and orders, ending today. */
    private void seed(Account budi) throws JSONException {
        String[] statuses = { "OK", "CL", "OK", "IP", "WP" };
        long day = 24L * 60 * 60 * 1000;
        long start = System.currentTimeMillis() - 14 * day;
        List<Voucher> voucherList = new ArrayList<>(vouchers.values());
        for (int i = 0; i < 12; i++) {
            Date date = new Date(i == 11 ? System.currentTimeMillis() : start + i * day);
            String status = statuses[i % statuses.length];
            addDeposit(budi, 50000 + 10000 * i, i % 2 == 0 ? "Transfer BCA" : "Transfer Mandiri", status, date);
            if (status.equals("OK")) {
                credit(budi, 50000 + 10000 * i, "Deposit #" + budi.deposits.get(0).getString("id"), date);
            }
            Voucher voucher = voucherList.get(i % 4);
            if (i == 0) {
                // The first order spends the whole first deposit: a closing balance of 0.
                addOrder(budi, voucher, 50000, "081200000000", date);
            } else if (budi.balance >= voucher.price) {
                addOrder(budi, voucher, voucher.price, "0812000000" + (10 + i), date);
            }
            addNotification(budi, "Info " + (i + 1), "Pengumuman ke-" + (i + 1),
                    i % 3 == 0 ? "" : "promo/" + (i + 1), i < 6, date);
        }
        credit(budi, 250000 - budi.balance, "Bonus", new Date());
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    static String amount(long value) {
        return String.format("%,d", value).replace(',', '.');
    }

    static String format(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }

    private JSONObject addDeposit(Account account, long jumlah, String payment, String status, Date date) throws JSONException {
        JSONObject deposit = new JSONObject().put("id", id()).put("jumlah", amount(jumlah))
                .put("pembayaran", payment).put("tanggal", format(date)).put("status", status);
        account.deposits.add(0, deposit);
        return deposit;
    }

    private void credit(Account account, long value, String description, Date date) throws JSONException {
        account.balance += value;
        account.balanceHistory.add(0, new JSONObject().put("id", id()).put("tanggal", format(date))
                .put("keterangan", description).put("debet", "0").put("kredit", amount(value))
                .put("saldo_akhir", amount(account.balance)));
    }

    private JSONObject addOrder(Account account, Voucher voucher, long price, String phone, Date date) throws JSONException {
        JSONObject product = null;
        for (JSONObject p : products) {
            if (p.getString("id").equals(voucher.productId)) {
                product = p;
            }
        }
        String id = id();
        JSONObject trx = new JSONObject().put("id", id).put("voucher", new JSONObject().put("nominal", voucher.nominal))
                .put("provider", new JSONObject().put("nama", voucher.provider))
                .put("produk", new JSONObject().put("nama", product.getString("nama")))
                .put("id_plgn", phone).put("phone", phone).put("harga", amount(price))
                .put("tanggal", format(date)).put("status", new JSONObject().put("code", "OK"));
        account.transactions.add(0, trx);
        account.balance -= price;
        account.balanceHistory.add(0, new JSONObject().put("id", id()).put("tanggal", format(date))
                .put("keterangan", "Pembelian " + voucher.provider + " " + voucher.nominal + " #" + id)
                .put("debet", amount(price)).put("kredit", "0").put("saldo_akhir", amount(account.balance)));
        addNotification(account, "Transaksi #" + id, voucher.provider + " " + voucher.nominal + " ke " + phone + " berhasil",
                "akun/riwayat-transaksi/view/" + id, false, date);
        return trx;
    }

    private void addNotification(Account account, String title, String message, String link, boolean read, Date date) throws JSONException {
        account.notifications.add(0, new JSONObject().put("id", id()).put("judul", title).put("pesan", message)
                .put("link", link).put("is_readed", read).put("is_feedback", false).put("is_admin", link.isEmpty())
                .put("tanggal", format(date)));
    }

    /** Serves the data; after stop() it can start again with the data kept. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token that the account's calls sent last. */
    public synchronized String regId(String username) {
        return accounts.get(username).regId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        if (path.startsWith("/images/")) {
            body = placeholder;
            type = "image/png";
        } else if (path.startsWith("/api/main/") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            JSONObject answer;
            synchronized (this) {
                try {
                    answer = answer(path.substring("/api/main/".length()), form);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            code = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    static JSONObject ok(Object results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    /** A refusal of a request that passed the session checks: success true, status false. */
    static JSONObject refuse(String message) throws JSONException {
        return new JSONObject().put("success", true).put("status", false).put("message", message);
    }

    static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    static JSONObject page(List<JSONObject> rows, Map<String, String> form) throws JSONException {
        int page = Math.max(1, number(form.get("page"), 1));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * 10; i < Math.min(rows.size(), page * 10); i++) {
            results.put(rows.get(i));
        }
        return ok(results).put("page", page).put("pages", Math.max(1, (rows.size() + 9) / 10));
    }

    private JSONObject answer(String call, Map<String, String> form) throws JSONException {
        if (call.equals("login")) {
            Account account = accounts.get(form.getOrDefault("username", ""));
            if (account == null || !account.password.equals(form.get("password"))) {
                return fail("Username atau password salah");
            }
            account.token = UUID.randomUUID().toString();
            account.regId = form.getOrDefault("reg_id", "");
            return ok(new JSONObject().put("username", account.username).put("token", account.token)
                    .put("name", account.name));
        }
        Account account = accounts.get(form.getOrDefault("auth_username", ""));
        if (account == null || account.token == null || !account.token.equals(form.get("auth_token"))) {
            return fail(SESSION_ENDED);
        }
        account.regId = form.getOrDefault("reg_id", "");
        if (call.equals("account")) {
            return ok(new JSONObject().put("username", account.username).put("name", account.name)
                    .put("email", account.email).put("phone", account.phone).put("address", account.address)
                    .put("gender", account.gender).put("status", account.verified ? "Terverifikasi" : "Belum Terverifikasi")
                    .put("balance_str", "Rp " + amount(account.balance)).put("data", account.data));
        }
        if (!account.verified) {
            return fail(NOT_VERIFIED);
        }
        switch (call) {
            case "get-products":
                return ok(new JSONArray(products));
            case "get-banners":
                return ok(new JSONArray().put(new JSONObject().put("image", BASE + "images/banner-1.png").put("url", "promo/1"))
                        .put(new JSONObject().put("image", BASE + "images/banner-2.png").put("url", "blog")));
            case "get-vouchers": {
                JSONArray results = new JSONArray();
                for (Voucher voucher : vouchers.values()) {
                    if (voucher.productId.equals(form.get("produk"))) {
                        results.put(new JSONObject().put("id", voucher.id).put("provider", voucher.provider)
                                .put("nominal", voucher.nominal).put("harga", amount(voucher.price)));
                    }
                }
                return ok(results);
            }
            case "order": {
                Voucher voucher = vouchers.get(form.getOrDefault("voucher", ""));
                String phone = form.getOrDefault("phone", "");
                if (voucher == null) {
                    return refuse("Voucher tidak ditemukan");
                } else if (phone.isEmpty()) {
                    return refuse("Nomor tujuan wajib diisi");
                } else if (account.balance < voucher.price) {
                    return refuse("Saldo Anda tidak mencukupi");
                }
                JSONObject trx = addOrder(account, voucher, voucher.price, phone, new Date());
                return ok(new JSONObject().put("id", trx.getString("id"))).put("status", true)
                        .put("message", "Transaksi berhasil diproses");
            }
            case "history-deposit":
                return page(account.deposits, form);
            case "get-deposit-terms": {
                JSONArray payments = new JSONArray().put(new JSONObject().put("id", "bca").put("nama", "Transfer BCA"))
                        .put(new JSONObject().put("id", "mandiri").put("nama", "Transfer Mandiri"));
                return ok(new JSONObject().put("min", MIN_DEPOSIT).put("max", MAX_DEPOSIT)
                        .put("multiple", DEPOSIT_MULTIPLE).put("payments", payments));
            }
            case "deposit": {
                int jumlah = number(form.get("jumlah"), -1);
                String payment = form.getOrDefault("pembayaran", "");
                if (jumlah < MIN_DEPOSIT || jumlah > MAX_DEPOSIT || jumlah % DEPOSIT_MULTIPLE != 0) {
                    return refuse("Jumlah deposit minimal " + amount(MIN_DEPOSIT) + ", maksimal "
                            + amount(MAX_DEPOSIT) + " dan kelipatan " + amount(DEPOSIT_MULTIPLE));
                } else if (!payment.equals("bca") && !payment.equals("mandiri")) {
                    return refuse("Metode pembayaran tidak ditemukan");
                }
                JSONObject deposit = addDeposit(account, jumlah, payment.equals("bca") ? "Transfer BCA" : "Transfer Mandiri",
                        "WP", new Date());
                return ok(new JSONObject().put("id", Integer.parseInt(deposit.getString("id")))).put("status", true)
                        .put("message", "Deposit berhasil dibuat");
            }
            case "history-balance":
                return page(account.balanceHistory, form);
            case "get-notifications": {
                int status = number(form.get("status"), 2);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject notification : account.notifications) {
                    if (status == 2 || notification.getBoolean("is_readed") == (status == 1)) {
                        rows.add(notification);
                    }
                }
                return page(rows, form);
            }
            case "notifications-mark-read":
                for (JSONObject notification : account.notifications) {
                    if (notification.getString("id").equals(form.get("id"))) {
                        notification.put("is_readed", true);
                        return new JSONObject().put("success", true).put("message", "Notifikasi sudah dibaca");
                    }
                }
                return refuse("Notifikasi tidak ditemukan");
            case "update-profile": {
                for (String field : new String[] { "nama", "jenis_kelamin", "alamat", "nomor_hp" }) {
                    if (form.getOrDefault(field, "").isEmpty()) {
                        return fail("Kolom " + field + " wajib diisi");
                    }
                }
                account.name = form.get("nama");
                account.gender = form.get("jenis_kelamin").equals("female") ? "Perempuan" : "Laki-laki";
                account.address = form.get("alamat");
                account.phone = form.get("nomor_hp");
                return new JSONObject().put("success", true).put("message", "Profil berhasil diperbarui");
            }
            case "change-password": {
                String newPassword = form.getOrDefault("new_password", "");
                if (!account.password.equals(form.get("current_password"))) {
                    return fail("Kata sandi sekarang salah");
                } else if (newPassword.length() < 6) {
                    return fail("Kata sandi baru minimal 6 karakter");
                }
                account.password = newPassword;
                return new JSONObject().put("success", true).put("message", "Kata sandi berhasil diubah");
            }
            case "change-pin": {
                String pin = form.getOrDefault("pin_sms", "");
                if (!pin.matches("[0-9]{4}")) {
                    return fail("PIN harus 4 digit angka");
                }
                account.pin = pin;
                return new JSONObject().put("success", true).put("message", "PIN berhasil diubah");
            }
            case "update-security":
                account.data.put("otp", form.getOrDefault("otp", "none"))
                        .put("login_notify", "1".equals(form.get("login_notify")))
                        .put("order_verify_password", "yes".equals(form.get("password_verify")));
                return new JSONObject().put("success", true).put("message", "Pengaturan keamanan berhasil disimpan");
            case "transactions": {
                String search = form.getOrDefault("search", "");
                String needle = search.toLowerCase();
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject trx : account.transactions) {
                    String text = trx.getString("phone") + " " + trx.getString("id_plgn") + " "
                            + trx.getJSONObject("provider").getString("nama") + " " + trx.getJSONObject("produk").getString("nama");
                    if (text.toLowerCase().contains(needle)) {
                        rows.add(trx);
                    }
                }
                return page(rows, form).put("search", search);
            }
            default:
                return fail("Tidak ditemukan: " + call);
        }
    }
}
