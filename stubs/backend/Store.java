/*
 * Stand-in for the app's server (a game's server that can't be had): the state it keeps and the answers it
 * gives. Starts from backend-data.json (organisation and version settings, markets, Starline slots, roulette
 * round length, users, transactions, notifications, chat), keeps everything in memory and changes it from what
 * the app sends: registration and login, profile and payment details, wallet adds, withdraw requests, bids
 * (paid from the wallet), roulette rounds declared by the clock (winners paid), chat messages. Answers follow
 * shared/backend-api.md: every value a JSON string, `msg` and `error_msg` on every error answer.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** One answer: HTTP status, content type and body. */
    record Reply(int status, String type, byte[] body) {}

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE = 20;
    private static final List<String> USER_KEYS = List.of("id", "fullname", "uidai", "username", "mobile", "email",
            "cref_code", "photo", "dob", "facebook", "address", "trash", "paytm", "phonepe", "googlepay",
            "bank_details", "notify_me", "suspend", "betting");
    private static final List<String> BID_KEYS = List.of("id", "from_time", "to_time", "game_name", "sub_game",
            "session", "digits", "digits_view", "points", "point_per_price", "total_amt", "Winamt", "declare",
            "declare1");
    private static final List<String> TRANSACTION_KEYS = List.of("id", "trans_id", "type", "title", "subject",
            "description", "t_type", "amount", "date", "status", "req_receipt");
    private static final List<String> CHAT_KEYS = List.of("id", "sender", "message", "file", "type", "date");
    private static final List<String> NOTIFICATION_KEYS = List.of("id", "title", "content", "image", "not_time",
            "not_date");

    private final Map<String, String> organisation;
    private final Map<String, String> version;
    private final Map<String, Map<String, String>> pages = new HashMap<>();
    private final List<Map<String, String>> markets;
    private final List<Map<String, String>> slots;
    /** Past results by "m"/"s" + market/slot id, yesterday first. */
    private final Map<String, List<String>> history = new HashMap<>();
    private final String starlineMarket;
    private final int roundMinutes;
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, BigDecimal> wallets = new HashMap<>();
    private final List<Map<String, String>> transactions;
    private final List<Map<String, String>> notifications;
    private final List<Map<String, String>> chat;
    private final List<Map<String, String>> bids = new ArrayList<>();
    /** Declared roulette digits by "yyyy-MM-dd#round". */
    private final Map<String, String> rouletteResults = new HashMap<>();
    private final Random random = new Random();
    private int lastId = 1000;
    /** The time the rounds, dates and bids go by. */
    private Clock clock = Clock.systemDefaultZone();

    Store(Path dataFile) {
        JSONObject data;
        try {
            data = new JSONObject(Files.readString(dataFile, UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + dataFile, e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON in " + dataFile + ": " + e.getMessage(), e);
        }
        organisation = row(data.optJSONObject("organisation"));
        version = row(data.optJSONObject("version"));
        JSONObject pageData = data.optJSONObject("pages");
        for (Iterator<String> it = pageData == null ? Collections.emptyIterator() : pageData.keys(); it.hasNext(); ) {
            String id = it.next();
            pages.put(id, row(pageData.optJSONObject(id)));
        }
        JSONArray marketData = data.optJSONArray("markets");
        markets = rows(marketData);
        keepHistory("m", marketData);
        JSONObject starline = data.optJSONObject("starline");
        starline = starline == null ? new JSONObject() : starline;
        starlineMarket = starline.optString("market", "1");
        slots = rows(starline.optJSONArray("slots"));
        keepHistory("s", starline.optJSONArray("slots"));
        JSONObject roulette = data.optJSONObject("roulette");
        roundMinutes = Math.max(1, roulette == null ? 5 : roulette.optInt("round_minutes", 5));
        for (Map<String, String> user : rows(data.optJSONArray("users"))) {
            String balance = user.remove("wallet");
            users.put(user.get("id"), user);
            wallets.put(user.get("id"), amount(balance) == null ? BigDecimal.ZERO : amount(balance));
        }
        transactions = rows(data.optJSONArray("transactions"));
        notifications = rows(data.optJSONArray("notifications"));
        chat = rows(data.optJSONArray("chat"));
        for (List<Map<String, String>> list : List.of(transactions, notifications, chat)) {
            for (Map<String, String> r : list) {
                r.computeIfAbsent("id", k -> nextId());
            }
        }
    }

    synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Answers one request: path alone decides, p holds query and form parameters; null for an unknown path. */
    synchronized Reply answer(String path, Map<String, String> p) {
        LocalDateTime now = LocalDateTime.now(clock).withNano(0);
        settleRoulette(now);
        return switch (path) {
            case "/api/version.php" -> json(with(m("error", "false", "msg", ""), version));
            case "/api/customer.php" -> json(customer(p));
            case "/api/check_user.php" -> json(checkUser(p));
            case "/api/organisation.php" -> json(List.of(organisation));
            case "/api/game_name.php" -> json(marketRows(now));
            case "/api/starline_game_name.php" -> json(slotRows(p, now));
            case "/api/update_profile.php" -> json(updateUser(p.get("id"), p, "Profile updated",
                    "app_id", "mac_id", "version_no"));
            case "/api/notify_me.php" -> json(updateUser(p.get("id"), p, "Notification setting saved", "notify_me"));
            case "/api/kyc.php" -> json("edit".equals(p.get("type")) ? updateUser(p.get("id"), kycDetails(p), "Details saved",
                    "address", "bank_details", "paytm", "googlepay", "phonepe") : error("Unknown type"));
            case "/api/check_avail_amount.php" -> json(balance(p.get("user_id")));
            case "/api/notifications.php" -> json(pick(notifications, NOTIFICATION_KEYS));
            case "/api/roulette_game.php" -> json(rounds(p, now));
            case "/api/roulette_declare.php" -> json(List.of(m("id", p.getOrDefault("g_id", ""),
                    "declare", declared(date(p.get("curdate"), now), number(p.get("g_id")), now))));
            case "/api/game.php" -> json(isView(p) ? bidRows("market", p, now) : single("market", p, now));
            case "/api/starline_game.php" -> json(isView(p) ? bidRows("starline", p, now) : single("starline", p, now));
            case "/api/roulette_gaming.php" -> json(isView(p) ? bidRows("roulette", p, now) : single("roulette", p, now));
            case "/api/multibid_game.php" -> json(multi("market", p, now));
            case "/api/multibid_starlinegame.php" -> json(multi("starline", p, now));
            case "/api/number_master.php" -> json(numbers(p));
            case "/api/add_wallet.php" -> json(addWallet(p, now));
            case "/api/wallet_status.php" -> json(walletStatus(p));
            case "/api/withdraw_request.php" -> json(withdraw(p, now));
            case "/api/wallet_history.php" -> json(walletHistory(p));
            case "/api/chat.php" -> json(chat(p, now));
            case "/pages.php" -> page(p.get("id"));
            case "/back_end/standard_chart.php" -> marketChart(p.get("g_id"), now);
            case "/back_end/starline_chart.php" -> starlineChart(now);
            default -> null;
        };
    }

    // ---- users ----

    private Object customer(Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        Map<String, String> user = users.get(p.getOrDefault("id", ""));
        switch (type) {
            case "login": {
                Map<String, String> found = findUser(p.get("username"));
                if (found == null || !found.get("password").equals(p.get("password"))) {
                    return error("Invalid user id or password");
                }
                return with(session(found, "Login successful"), m("otp_verify", found.getOrDefault("otp_verify", "1")));
            }
            case "registration":
                return register(p);
            case "verify_otp":
                if (user == null) {
                    return error("User not found");
                }
                user.put("otp_verify", "1");
                return m("error", "false", "msg", "Mobile number verified");
            case "user_details":
                return user == null ? error("User not found") : List.of(pick(user, USER_KEYS));
            case "change_pass":
                if (user == null) {
                    return error("User not found");
                }
                if (blank(p.get("password"))) {
                    return error("Enter the new password");
                }
                user.put("password", p.get("password"));
                return m("error", "false", "msg", "Password changed successfully");
            default:
                return error("Unknown type");
        }
    }

    private Map<String, String> register(Map<String, String> p) {
        for (String key : List.of("fullname", "username", "mobile", "password")) {
            if (blank(p.get(key))) {
                return error("Enter your " + key);
            }
        }
        if (findUser(p.get("username")) != null || findUser(p.get("mobile")) != null) {
            return error("This user id or mobile number is already registered");
        }
        String id = String.valueOf(users.keySet().stream().mapToInt(Store::number).max().orElse(0) + 1);
        Map<String, String> user = m("id", id, "fullname", p.get("fullname"), "username", p.get("username"),
                "password", p.get("password"), "mobile", p.get("mobile"), "email", p.getOrDefault("email", ""),
                "uidai", p.getOrDefault("uidai", ""), "referral", p.getOrDefault("referral", ""),
                "cref_code", "REF" + id, "photo", "", "dob", "", "facebook", "", "address", "", "paytm", "",
                "phonepe", "", "googlepay", "", "bank_details", "", "notify_me", "1", "otp_verify", "0",
                "suspend", "0", "betting", "1");
        users.put(id, user);
        wallets.put(id, BigDecimal.ZERO);
        return session(user, "Registration successful");
    }

    private Map<String, String> checkUser(Map<String, String> p) {
        Map<String, String> user = findUser(p.get("username"));
        return user == null ? error("No account with this user id") : session(user, "Account found");
    }

    private Map<String, String> findUser(String name) {
        for (Map<String, String> user : users.values()) {
            if (!blank(name) && (name.trim().equalsIgnoreCase(user.get("username")) || name.trim().equals(user.get("mobile")))) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> session(Map<String, String> user, String msg) {
        return with(m("error", "false", "msg", msg), pick(user, List.of("id", "fullname", "username", "mobile", "email")));
    }

    /** kyc.php edit: Kyc always sends the labelled bank form; with its three parts all empty, no bank is set. */
    private static Map<String, String> kycDetails(Map<String, String> p) {
        Map<String, String> details = new HashMap<>(p);
        String bank = p.get("bank_details");
        if (bank != null && bank.replaceAll("Account Holder :|Account Number :|Ifsc Code :", "").isBlank()) {
            details.put("bank_details", "");
        }
        return details;
    }

    /** Saves the named parameters that were sent into the user's record. */
    private Map<String, String> updateUser(String id, Map<String, String> p, String msg, String... keys) {
        Map<String, String> user = users.get(id == null ? "" : id);
        if (user == null) {
            return error("User not found");
        }
        for (String key : keys) {
            if (p.containsKey(key)) {
                user.put(key, p.get(key));
            }
        }
        return m("error", "false", "msg", msg);
    }

    // ---- wallet ----

    private Map<String, String> balance(String userId) {
        BigDecimal balance = wallets.get(userId == null ? "" : userId);
        return balance == null ? with(error("User not found"), m("avail_amount", "0"))
                : m("error", "false", "msg", "", "avail_amount", text(balance));
    }

    private Map<String, String> addWallet(Map<String, String> p, LocalDateTime now) {
        BigDecimal amount = amount(p.get("amount"));
        if (!users.containsKey(p.getOrDefault("f_uid", ""))) {
            return error("User not found");
        }
        if (amount == null || amount.signum() <= 0) {
            return error("Enter a valid amount");
        }
        Map<String, String> t = transaction(p.get("f_uid"), p.getOrDefault("type", "WALLET"),
                p.getOrDefault("title", "Added to"), p.getOrDefault("subject", "Wallet"),
                p.getOrDefault("description", "From Online"), "cr", amount, "failure", "no", "customer", now);
        return m("error", "false", "msg", "Transaction created", "trans_id", t.get("trans_id"), "amount", text(amount));
    }

    private Map<String, String> walletStatus(Map<String, String> p) {
        Map<String, String> t = transactions.stream().filter(r -> same(p.get("trans_id"), r.get("trans_id")))
                .findFirst().orElse(null);
        String status = p.getOrDefault("status", "");
        if (t == null) {
            return error("Transaction not found");
        }
        boolean done = "success".equals(t.get("status"));
        if (status.equals("success") && !done && "cr".equals(t.get("t_type")) && amount(t.get("amount")) != null) {
            wallets.merge(t.get("user_id"), amount(t.get("amount")), BigDecimal::add);
        }
        if (!blank(status) && !done) {
            t.put("status", status);
        }
        return m("error", "false", "msg", "Transaction " + t.get("status"));
    }

    private Map<String, String> withdraw(Map<String, String> p, LocalDateTime now) {
        String userId = p.getOrDefault("f_uid", "");
        BigDecimal amount = amount(p.get("amount"));
        if (!"add".equals(p.get("action"))) {
            return error("Unknown action");
        }
        if (!users.containsKey(userId)) {
            return error("User not found");
        }
        if (amount == null || amount.signum() <= 0) {
            return error("Enter a valid amount");
        }
        if (blank(p.get("req_mthd")) || blank(p.get("req_number"))) {
            return error("Choose how the money is paid");
        }
        if (wallets.get(userId).compareTo(amount) < 0) {
            return error("Insufficient balance in wallet");
        }
        wallets.merge(userId, amount.negate(), BigDecimal::add);
        Map<String, String> t = transaction(userId, p.getOrDefault("type", "WALLET"),
                p.getOrDefault("title", "Money Withdraw From"), p.getOrDefault("subject", "Wallet"),
                p.getOrDefault("description", "Request From App"), "dr", amount, "pending", "no", "customer", now);
        t.put("req_mthd", p.get("req_mthd"));
        t.put("req_number", p.get("req_number"));
        return m("error", "false", "msg", "Withdraw request submitted");
    }

    /** Rows filtered by the parameters sent (f_uid, lottery, t_type, log_by), newest first, in pages of 20. */
    private Object walletHistory(Map<String, String> p) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : transactions) {
            if (same(p.get("f_uid"), t.get("user_id")) && matches(t, p, "lottery", "t_type", "log_by")) {
                rows.add(0, pick(t, TRANSACTION_KEYS));
            }
        }
        int page = Math.max(1, number(p.get("page")));
        int from = Math.min(rows.size(), (page - 1) * PAGE);
        // An object (not an array) past the last page sends WHistory's next-page request to its
        // "all data loaded" message.
        return page > 1 && from == rows.size() ? error("No more data")
                : rows.subList(from, Math.min(rows.size(), from + PAGE));
    }

    private Map<String, String> transaction(String userId, String type, String title, String subject,
            String description, String tType, BigDecimal amount, String status, String lottery, String logBy,
            LocalDateTime now) {
        String id = nextId();
        Map<String, String> t = m("id", id, "user_id", userId, "trans_id", "TXN" + id, "type", type, "title", title,
                "subject", subject, "description", description, "t_type", tType, "amount", text(amount),
                "date", STAMP.format(now), "status", status, "lottery", lottery, "log_by", logBy, "req_receipt", null);
        transactions.add(t);
        return t;
    }

    // ---- markets, Starline slots, roulette rounds ----

    private List<Map<String, String>> marketRows(LocalDateTime now) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> market : markets) {
            String[] result = result(market.get("today"));
            rows.add(m("id", market.get("id"), "name1", market.get("name"),
                    "from_time", TIME.format(at(now, market.get("open_min"))),
                    "to_time", TIME.format(at(now, market.get("close_min"))),
                    "open_pana", result[0], "open_digit", result[1], "close_digit", result[2], "close_pana", result[3],
                    "force_close", market.getOrDefault("force_close", "0"), "game_date", DATE.format(now)));
        }
        return rows;
    }

    private List<Map<String, String>> slotRows(Map<String, String> p, LocalDateTime now) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (blank(p.get("market")) || starlineMarket.equals(p.get("market"))) {
            for (Map<String, String> slot : slots) {
                String[] result = result(slot.get("today"));
                rows.add(m("id", slot.get("id"), "market", starlineMarket,
                        "name1", HOUR_MINUTE.format(at(now, slot.get("at_min"))),
                        "open_pana", result[0], "open_digit", result[1],
                        "force_close", slot.getOrDefault("force_close", "0"), "game_date", DATE.format(now)));
            }
        }
        return rows;
    }

    /** Today's time the given number of minutes from now (to the minute), kept inside today. */
    private static LocalTime at(LocalDateTime now, String minutes) {
        LocalDateTime t = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(number(minutes));
        return t.toLocalDate().isBefore(now.toLocalDate()) ? LocalTime.MIN
                : t.toLocalDate().isAfter(now.toLocalDate()) ? LocalTime.of(23, 59, 59) : t.toLocalTime();
    }

    /** "123-64-455" (or "123-6", or "") as open pana, open digit, close digit, close pana ("" = not declared). */
    private static String[] result(String text) {
        String[] parts = (text == null ? "" : text).split("-");
        String jodi = parts.length > 1 ? parts[1] : "";
        return new String[] {parts[0], jodi.isEmpty() ? "" : jodi.substring(0, 1),
                jodi.length() > 1 ? jodi.substring(1, 2) : "", parts.length > 2 ? parts[2] : ""};
    }

    private int roundCount() {
        return (24 * 60 + roundMinutes - 1) / roundMinutes;
    }

    private LocalTime roundEnd(int round) {
        long minutes = (long) round * roundMinutes;
        return minutes >= 24 * 60 ? LocalTime.of(23, 59, 59) : LocalTime.MIN.plusMinutes(minutes);
    }

    private boolean ended(LocalDate day, int round, LocalDateTime now) {
        return !now.isBefore(day.atTime(roundEnd(round)));
    }

    /**
     * Bids close a minute before the round ends, when RouletteWheel turns Play off and starts asking for the
     * digit: it spins when its countdown ends only if the digit is known by then.
     */
    private boolean biddingClosed(LocalDate day, int round, LocalDateTime now) {
        return !now.isBefore(day.atTime(roundEnd(round)).minusMinutes(1));
    }

    /** The round's digit once its bids have closed (chosen at random the first time it is asked for), else null. */
    private String declared(LocalDate day, int round, LocalDateTime now) {
        if (round < 1 || round > roundCount() || !biddingClosed(day, round, now)) {
            return null;
        }
        return rouletteResults.computeIfAbsent(day + "#" + round, k -> String.valueOf(random.nextInt(10)));
    }

    private Map<String, String> roundRow(LocalDate day, int round, LocalDateTime now) {
        return m("id", String.valueOf(round), "from_time", TIME.format(LocalTime.MIN.plusMinutes((long) (round - 1) * roundMinutes)),
                "to_time", TIME.format(roundEnd(round)), "declare", declared(day, round, now),
                "close", ended(day, round, now) ? "1" : "0");
    }

    /**
     * ?time= the current round by the server's clock (and the rest of the day with andmore); ?declared= a day's
     * ended rounds; else all.
     */
    private List<Map<String, String>> rounds(Map<String, String> p, LocalDateTime now) {
        LocalDate day = p.containsKey("declared") ? date(p.get("declared"), now) : now.toLocalDate();
        int first = 1, last = roundCount();
        if (p.containsKey("time") && !p.containsKey("declared")) {
            LocalTime time = now.toLocalTime();
            first = Math.min(roundCount(), time.toSecondOfDay() / 60 / roundMinutes + 1);
            last = p.containsKey("andmore") ? roundCount() : first;
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (int round = first; round <= last; round++) {
            if (!p.containsKey("declared") || ended(day, round, now)) {
                rows.add(roundRow(day, round, now));
            }
        }
        return rows;
    }

    /** Declares every ended round that has bids, and pays the winners. */
    private void settleRoulette(LocalDateTime now) {
        for (Map<String, String> bid : bids) {
            if (bid.get("kind").equals("roulette") && bid.get("Winamt") == null) {
                String digit = declared(LocalDate.parse(bid.get("date")), number(bid.get("g_id")), now);
                if (digit != null) {
                    BigDecimal win = digit.equals(bid.get("digits"))
                            ? new BigDecimal(bid.get("points")).multiply(rate("roulette_per_point")) : BigDecimal.ZERO;
                    bid.put("Winamt", text(win));
                    bid.put("declare", "1");
                    if (win.signum() > 0) {
                        wallets.merge(bid.get("user_id"), win, BigDecimal::add);
                        transaction(bid.get("user_id"), "WIN", "Win", bid.get("game_name"), "Roulette digit " + digit,
                                "cr", win, "success", "yes", "admin", now);
                    }
                }
            }
        }
    }

    // ---- bids ----

    private static boolean isView(Map<String, String> p) {
        return "view".equals(p.get("type"));
    }

    /** game.php, starline_game.php and roulette_gaming.php start: one bid, its number lists joined with "~". */
    private Map<String, String> single(String kind, Map<String, String> p, LocalDateTime now) {
        if (!"start".equals(p.get("type"))) {
            return error("Unknown type");
        }
        if (kind.equals("roulette")) {
            int round = number(p.get("g_id"));
            if (round < 1 || round > roundCount() || biddingClosed(now.toLocalDate(), round, now)) {
                return error("This round is closed");
            }
        }
        Map<String, String> bid = m("digits", p.getOrDefault("digits", ""), "digits2", p.get("digits2"),
                "digits3", p.get("digits3"), "points", p.get("points"), "session", p.getOrDefault("session", ""),
                "total_amt", p.get("total_amt"));
        List<String> numbers = Arrays.stream(digitsView(bid).split("[-,]")).filter(s -> !s.isBlank())
                .collect(Collectors.toList());
        if (!kind.equals("starline") || numbers.size() < 2) {
            return place(kind, p, List.of(bid), now);
        }
        // A Starline bid of several numbers (odd-even, SP-DP-TP) is kept as one row per number, each with the
        // points given and its share of the total, so that the slot's bid history adds up to what was paid.
        BigDecimal sent = amount(p.get("total_amt"));
        String share = sent == null ? null : text(sent.divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL64));
        List<Map<String, String>> rows = new ArrayList<>();
        for (String number : numbers) {
            rows.add(m("digits", number, "digits2", null, "digits3", null, "points", p.get("points"),
                    "session", bid.get("session"), "total_amt", share));
        }
        return place(kind, p, rows, now);
    }

    /** multibid_game.php and multibid_starlinegame.php start: bid_array "digit-points-session|…". */
    private Map<String, String> multi(String kind, Map<String, String> p, LocalDateTime now) {
        if (!"start".equals(p.get("type"))) {
            return error("Unknown type");
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (String item : p.getOrDefault("bid_array", "").split("\\|")) {
            if (!item.isBlank()) {
                String[] f = item.split("-", -1);
                if (f.length < 2) {
                    return error("Invalid bid: " + item);
                }
                list.add(m("digits", f[0].trim(), "digits2", null, "digits3", null, "points", f[1].trim(),
                        "session", f.length > 2 ? f[2].trim() : "", "total_amt", null));
            }
        }
        return place(kind, p, list, now);
    }

    /** Takes the bids' total from the wallet and keeps them, or refuses them all. */
    private Map<String, String> place(String kind, Map<String, String> p, List<Map<String, String>> list,
            LocalDateTime now) {
        String userId = p.getOrDefault("u_id", "");
        if (!users.containsKey(userId)) {
            return error("User not found");
        }
        if (list.isEmpty()) {
            return error("No bid added");
        }
        BigDecimal price = rate("point_per_price");
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> bid : list) {
            BigDecimal points = amount(bid.get("points"));
            BigDecimal sent = amount(bid.get("total_amt"));
            if (points == null || points.signum() <= 0 || blank(bid.get("digits"))) {
                return error("Enter the numbers and points");
            }
            BigDecimal cost = sent != null && sent.signum() > 0 ? sent : points.multiply(price);
            bid.put("points", text(points));
            bid.put("total_amt", text(cost));
            total = total.add(cost);
        }
        if (wallets.get(userId).compareTo(total) < 0) {
            return error("Insufficient balance in wallet");
        }
        wallets.merge(userId, total.negate(), BigDecimal::add);
        for (Map<String, String> bid : list) {
            bid.putAll(m("id", nextId(), "kind", kind, "user_id", userId, "g_id", p.getOrDefault("g_id", ""),
                    "market", p.getOrDefault("market", ""), "date", DATE.format(now),
                    "from_time", p.getOrDefault("from_time", ""), "to_time", p.getOrDefault("to_time", ""),
                    "game_name", p.getOrDefault("game_name", ""), "sub_game", p.getOrDefault("sub_game", ""),
                    "digits_view", digitsView(bid), "point_per_price", text(price), "Winamt", null,
                    "declare", "0", "declare1", "0"));
            bids.add(bid);
        }
        transaction(userId, "BID", "Bid Placed", p.getOrDefault("game_name", ""),
                (p.getOrDefault("sub_game", "") + " " + kind + " bid").trim(), "dr", total, "success", "yes",
                "customer", now);
        return m("error", "false", "msg", "Bid placed successfully", "bid_error", "");
    }

    /** "~1~3~5~" lists become "1,3,5"; the parts that are set are joined with "-" (e.g. sangam "5-123"). */
    private static String digitsView(Map<String, String> bid) {
        List<String> parts = new ArrayList<>();
        for (String key : List.of("digits", "digits2", "digits3")) {
            String v = bid.get(key) == null ? "" : Arrays.stream(bid.get(key).split("~"))
                    .filter(s -> !s.isBlank()).collect(Collectors.joining(","));
            if (!v.isEmpty()) {
                parts.add(v);
            }
        }
        return String.join("-", parts);
    }

    /** The user's bids of one kind, by date, market/slot/round and Starline market when sent. */
    private List<Map<String, String>> bidRows(String kind, Map<String, String> p, LocalDateTime now) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> bid : bids) {
            if (bid.get("kind").equals(kind) && bid.get("user_id").equals(p.get("u_id"))
                    && matches(bid, p, "date", "g_id", "market")) {
                Map<String, String> row = pick(bid, BID_KEYS);
                if (!kind.equals("roulette")) {
                    // Market and Starline results are today's results of the data file; earlier days count as declared.
                    boolean past = LocalDate.parse(bid.get("date")).isBefore(now.toLocalDate());
                    String[] result = result(today(kind, bid.get("g_id")));
                    row.put("declare", past || !result[0].isEmpty() ? "1" : "0");
                    row.put("declare1", past || !result[3].isEmpty() ? "1" : "0");
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private String today(String kind, String id) {
        return (kind.equals("market") ? markets : slots).stream().filter(r -> r.get("id").equals(id))
                .map(r -> r.get("today")).findFirst().orElse("");
    }

    // ---- numbers ----

    private static List<Map<String, String>> numbers(Map<String, String> p) {
        List<String> list = new ArrayList<>();
        String kind = "sangam".equals(p.get("type")) ? "Sangam" : p.getOrDefault("sub_game", "").trim();
        for (int i = 0; i < 100; i++) {
            if (kind.equals("Single Digits") && i < 10) {
                list.add(String.valueOf(i));
            } else if (kind.equals("Jodi Digits") || kind.equals("Red Bracket") && (i / 10 - i % 10) % 5 == 0) {
                list.add(String.format("%02d", i));
            }
        }
        // A pana is three digits in rising order with 0 counted as 10: 120 single, 90 double, 10 triple.
        for (int a = 1; a <= 10; a++) {
            for (int b = a; b <= 10; b++) {
                for (int c = b; c <= 10; c++) {
                    int kinds = (a == b ? 0 : 1) + (b == c ? 0 : 1);
                    String pana = "" + a % 10 + b % 10 + c % 10;
                    if (kind.equals("Sangam") || kind.equals(List.of("Triple Pana", "Double Pana", "Single Pana")
                            .get(kinds))) {
                        list.add(pana);
                    }
                }
            }
        }
        return list.stream().map(n -> m("number", n)).collect(Collectors.toList());
    }

    // ---- notifications, chat ----

    private Object chat(Map<String, String> p, LocalDateTime now) {
        String userId = p.getOrDefault("user_id", "");
        if (!users.containsKey(userId)) {
            return error("User not found");
        }
        if ("view".equals(p.get("type"))) {
            return pick(chat.stream().filter(r -> same(userId, r.get("user_id"))).collect(Collectors.toList()), CHAT_KEYS);
        }
        if (!"send".equals(p.get("type"))) {
            return error("Unknown type");
        }
        if (blank(p.get("message"))) {
            return error("Type a message");
        }
        chat.add(m("id", nextId(), "user_id", userId, "sender", "client", "message", p.get("message").trim(),
                "file", "", "type", "text", "date", STAMP.format(now)));
        return m("error", "false", "msg", "Message sent");
    }

    // ---- HTML pages ----

    private Reply page(String id) {
        Map<String, String> page = pages.get(id == null ? "" : id);
        return page == null ? html(404, "Not found", "<p>No such page.</p>")
                : html(200, page.getOrDefault("title", ""), page.getOrDefault("html", ""));
    }

    private Reply marketChart(String id, LocalDateTime now) {
        Map<String, String> market = markets.stream().filter(r -> r.get("id").equals(id)).findFirst().orElse(null);
        if (market == null) {
            return html(404, "Not found", "<p>No such market.</p>");
        }
        StringBuilder table = new StringBuilder("<table border=\"1\"><tr><th>Date</th><th>Open</th><th>Jodi</th><th>Close</th></tr>");
        List<String> days = results("m" + id, market.get("today"));
        for (int i = days.size() - 1; i >= 0; i--) {
            String[] r = result(days.get(i));
            table.append("<tr><td>").append(DATE.format(now.minusDays(i))).append("</td><td>").append(or(r[0], "***"))
                    .append("</td><td>").append(or(r[1], "*")).append(or(r[2], "*")).append("</td><td>")
                    .append(or(r[3], "***")).append("</td></tr>");
        }
        return html(200, escape(market.get("name")) + " Chart", table.append("</table>").toString());
    }

    private Reply starlineChart(LocalDateTime now) {
        StringBuilder table = new StringBuilder("<table border=\"1\"><tr><th>Date</th>");
        int daysShown = 0;
        for (Map<String, String> slot : slots) {
            table.append("<th>").append(HOUR_MINUTE.format(at(now, slot.get("at_min")))).append("</th>");
            daysShown = Math.max(daysShown, results("s" + slot.get("id"), slot.get("today")).size());
        }
        table.append("</tr>");
        for (int i = daysShown - 1; i >= 0; i--) {
            table.append("<tr><td>").append(DATE.format(now.minusDays(i))).append("</td>");
            for (Map<String, String> slot : slots) {
                List<String> days = results("s" + slot.get("id"), slot.get("today"));
                String[] r = result(i < days.size() ? days.get(i) : "");
                table.append("<td>").append(or(r[0], "***")).append("-").append(or(r[1], "*")).append("</td>");
            }
            table.append("</tr>");
        }
        return html(200, escape(organisation.getOrDefault("market1", "Starline")) + " Chart",
                table.append("</table>").toString());
    }

    /** Today's result (index 0) followed by the earlier days. */
    private List<String> results(String key, String today) {
        List<String> days = new ArrayList<>();
        days.add(today == null ? "" : today);
        days.addAll(history.getOrDefault(key, List.of()));
        return days;
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head><body><h2>"
                + title + "</h2>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- helpers ----

    private static Reply json(Object value) {
        String text = value instanceof List ? new JSONArray((List<?>) value).toString()
                : new JSONObject((Map<?, ?>) value).toString();
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(UTF_8));
    }

    private static Map<String, String> error(String msg) {
        return m("error", "true", "msg", msg, "error_msg", msg);
    }

    /** An ordered map from key, value pairs; a null value is sent as JSON null. */
    private static Map<String, String> m(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> with(Map<String, String> map, Map<String, String> more) {
        map.putAll(more);
        return map;
    }

    /** The given keys of a record (absent ones as null). */
    private static Map<String, String> pick(Map<String, String> record, List<String> keys) {
        Map<String, String> map = new LinkedHashMap<>();
        keys.forEach(k -> map.put(k, record.get(k)));
        return map;
    }

    private static List<Map<String, String>> pick(List<Map<String, String>> records, List<String> keys) {
        return records.stream().map(r -> pick(r, keys)).collect(Collectors.toList());
    }

    /** True when every named parameter that was sent non-empty equals the record's value. */
    private static boolean matches(Map<String, String> record, Map<String, String> p, String... keys) {
        Predicate<String> ok = k -> blank(p.get(k)) || p.get(k).equals(record.get(k));
        return Arrays.stream(keys).allMatch(ok);
    }

    private static Map<String, String> row(JSONObject o) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> it = o == null ? Collections.emptyIterator() : o.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = o.opt(key);
            if (!(v instanceof JSONArray) && !(v instanceof JSONObject)) {
                map.put(key, v == JSONObject.NULL ? null : String.valueOf(v));
            }
        }
        return map;
    }

    private static List<Map<String, String>> rows(JSONArray a) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(row(a.optJSONObject(i)));
        }
        return list;
    }

    private void keepHistory(String prefix, JSONArray a) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            JSONArray days = o == null ? null : o.optJSONArray("history");
            List<String> list = new ArrayList<>();
            for (int d = 0; days != null && d < days.length(); d++) {
                list.add(days.optString(d));
            }
            history.put(prefix + (o == null ? "" : o.optString("id")), list);
        }
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private BigDecimal rate(String key) {
        BigDecimal rate = amount(organisation.get(key));
        return rate == null ? BigDecimal.ONE : rate;
    }

    private static BigDecimal amount(String s) {
        try {
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static LocalDate date(String s, LocalDateTime now) {
        try {
            return LocalDate.parse(s == null ? "" : s.trim(), DATE);
        } catch (RuntimeException e) {
            return now.toLocalDate();
        }
    }

    private static boolean same(String sent, String kept) {
        return sent != null && sent.equals(kept);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String or(String s, String fallback) {
        return blank(s) ? fallback : s;
    }
}
