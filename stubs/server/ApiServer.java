/*
 * Stand-in for the app's own REST server (core.IPririvikAPI and IPririvikAPIV2) and for the Google
 * web APIs that util.DataLoader calls (geocode, place details, nearby search and autocomplete, time
 * zone). It keeps users, contacts, feeds and email accounts as JSON objects in memory, and reads
 * its public holidays and places from holidays.json and places.json beside it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int TRIAL_DAYS = 7, MAX_CREDIT_DAYS = 30, PAGE_SIZE = 20;
    private static final int FREE_QUOTA = 5, SUBSCRIPTION_QUOTA = 30, BUSINESS_QUOTA = 100;
    // User states: anonymous, phone verified, and phone since verified by another install
    private static final String ANONYMOUS = "1", VERIFIED = "2", INVALID = "3";
    private static final String CURRENT_LOCATION = "1", STATUS_CHANGED = "9", STATUS_POST = "1";
    private static final String[] LISTS = {"locations", "education_profiles", "work_profiles"};
    private static final String[] RELATIONSHIP_TYPES = {"friend:Friend", "family:Family", "partner:Partner",
            "spouse:Spouse", "parent:Parent", "child:Child", "sibling:Sibling", "relative:Relative",
            "colleague:Colleague", "classmate:Classmate", "neighbour:Neighbour"};
    // Profile fields the server sets itself (status and mood through setStatus), and fields never
    // shown to other users
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("id", "api_key", "state",
            "free_quota", "subscription_quota", "business_quota", "trial_expiry_time", "total_credit", "created_at",
            "referred_by", "share_url", "is_email_verified", "mood_id", "is_test_user", "status", "intensity"));
    private static final Set<String> SECRET_FIELDS = new HashSet<>(Arrays.asList("api_key", "push_token",
            "device_id", "facebook_access_token", "twitter_access_token", "twitter_access_token_secret"));

    private final HttpServer http;
    private final List<JsonObject> holidays, places;
    private final Random random = new Random();
    private long nextId = 1;
    private String base;
    // Each account is kept in the shape of a UserCompleteProfile
    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Long> keys = new HashMap<>(), referTokens = new HashMap<>();
    private final Map<Long, Integer> pins = new HashMap<>();
    private final Map<Long, Set<String>> joined = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<Long, JsonObject> contacts = new LinkedHashMap<>(), emailAccounts = new LinkedHashMap<>();
    private final List<JsonObject> feeds = new ArrayList<>(), interactions = new ArrayList<>(),
            emergencies = new ArrayList<>(), feedback = new ArrayList<>();
    private final Map<String, byte[]> photos = new HashMap<>();

    private ApiServer(int port) throws IOException {
        holidays = data("holidays.json");
        places = data("places.json");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ApiServer listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    /**
     * Port 0 picks any free port.
     */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The last SMS text (the PIN message) sent to this phone number, or null.
     */
    public synchronized String lastSms(String phone) {
        return sms.get(digits(phone));
    }

    /**
     * The feedback sent from the app (rating, feedback text, user_id), oldest first.
     */
    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * A copy of a user's account as the user would get it, in the shape of a UserCompleteProfile.
     */
    public synchronized JsonObject account(long userId) {
        return complete(userId, true).deepCopy();
    }

    /**
     * Records a message sent to a contact ("email", "facebook" or "twitter"), as the server's mail
     * and social readers would. It shows on the contact and in /replenishment.
     */
    public synchronized void contacted(long contactId, String contactMethod) {
        interactions.add(obj("cId", contactId, "contactMethod", contactMethod, "contactTime", System.currentTimeMillis()));
        contacts.get(contactId).addProperty("last_outgoing_interaction_date", now(0));
        contacts.get(contactId).addProperty("last_outgoing_interaction_type", contactMethod);
    }

    /**
     * Adds a public holiday of a country on this month and day ("12-25") of every year, as the
     * server's holiday calendar would.
     */
    public synchronized void addHoliday(String name, String monthDay, String country) {
        holidays.add(obj("name", name, "date", monthDay, "country", country));
    }

    /**
     * Records an emergency in a city (or a whole country when city is null) from start to end, in
     * epoch seconds, as the server's news source would.
     */
    public synchronized void addEmergency(String name, String city, String country, long start, long end) {
        emergencies.add(obj("name", name, "city", city == null ? "" : city, "country", country, "start_date", start, "end_date", end));
    }

    // HTTP

    private static class Fail extends RuntimeException {
        final int status;
        final String field;

        Fail(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Object answer;
        int status = 200;
        try {
            answer = route(ex, readAll(ex.getRequestBody()));
        } catch (RuntimeException e) {
            Fail fail = e instanceof Fail ? (Fail) e : new Fail(400, "", String.valueOf(e));
            JsonArray errors = new JsonArray();
            errors.add(obj("code", fail.status, "field", fail.field, "message", fail.getMessage()));
            answer = obj("error", errors);
            status = fail.status;
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/jpeg" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath(), route = ex.getRequestMethod() + " " + path.replaceAll("/\\d+", "/#");
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/maps/api/")) {
            return google(path.substring("/maps/api/".length()), query);
        } else if (route.startsWith("GET /photos/")) {
            return need(photos.get(path.substring("/photos/".length())), "photo");
        } else if (route.equals("POST /registerUser")) {
            return register(json(body).getAsJsonObject());
        } else if (route.equals("POST /log")) {
            System.out.println("[log] " + json(body));
            return new JsonObject();
        }
        String[] parts = path.split("/");
        long pathId = parts.length > 2 && parts[2].matches("\\d+") ? Long.parseLong(parts[2]) : 0;
        Long me = keys.get(ex.getRequestHeaders().getFirst("Authorization"));
        if (me == null) {
            throw new Fail(401, "Authorization", "Unknown api key");
        }
        JsonObject profile = profile(me);
        if (INVALID.equals(str(profile, "state")) && !route.equals("POST /user") && !route.equals("POST /user/login")) {
            throw new Fail(409, "Authorization", "Logged in on another device");
        }
        switch (route) {
            case "POST /user":
                updateProfile(me, json(body).getAsJsonObject());
                pins.put(me, 1000 + random.nextInt(9000));
                sms.put(digits(str(profile, "phone_no")), "Your verification PIN is " + pins.get(me));
                return profile;
            case "POST /user/login":
                return login(me, form(new String(body, StandardCharsets.UTF_8)).get("pin"));
            case "POST /user/me":
            case "POST /user/update":
            case "POST /user/sync/facebook":
                sync(me, json(body).getAsJsonObject());
                return mine(me);
            case "POST /user/invite":
                credit(profile, json(body).getAsJsonObject().get("contactsInvited").getAsInt());
                return mine(me);
            case "POST /emailVerify":
                // No mail goes out from here, so an address on file counts as confirmed
                profile.addProperty("is_email_verified", blank(str(profile, "email")) ? 0 : 1);
                return complete(me, true);
            case "POST /feedback":
                feedback.add(json(body).getAsJsonObject());
                feedback.get(feedback.size() - 1).addProperty("user_id", me);
                return complete(me, true);
            case "POST /friends":
                JsonArray registered = new JsonArray();
                for (JsonElement contact : json(body).getAsJsonArray()) {
                    registered.add(contactProfile(saveContact(me, contact.getAsJsonObject())));
                }
                return registered;
            case "POST /fetchFriends2":
                sync(me, json(body).getAsJsonObject());
                return friends(me);
            case "POST /friend/#":
                sync(me, json(body).getAsJsonObject());
                return contactProfile(owned(me, contacts.get(pathId), "contact"));
            case "GET /user/#/socialInfoApi":
                need(accounts.get(pathId), "user");
                JsonArray posts = new JsonArray();
                for (JsonObject feed : feeds) {
                    if (feed.get("friend_user_id").getAsLong() == pathId) {
                        JsonObject post = feed.deepCopy();
                        post.remove("activity");
                        post.addProperty("user_id", pathId);
                        posts.add(post);
                    }
                }
                return obj("social_feed", posts);
            case "POST /user/#/photo":
                String name = me + "-" + nextId++ + ".jpg";
                photos.put(name, part(body, ex.getRequestHeaders().getFirst("Content-Type"), "photo"));
                profile.addProperty("photo", base + "/photos/" + name);
                return obj("url", base + "/photos/" + name);
            case "GET /relationshipTypes":
                JsonArray types = new JsonArray();
                for (int i = 0; i < RELATIONSHIP_TYPES.length; i++) {
                    String[] type = RELATIONSHIP_TYPES[i].split(":");
                    types.add(obj("id", i + 1, "fb_name", type[0], "display_name", type[1], "active", "1",
                            "display_order", i + 1, "selection_order", i + 1));
                }
                return types;
            case "GET /publicHolidays":
                return publicHolidays(me);
            case "GET /feed":
                return feed(me, Integer.parseInt(query.getOrDefault("pageNumber", "1")));
            case "POST /status":
                JsonObject status = json(body).getAsJsonObject();
                setStatus(me, str(status, "text"), str(status, "moodId"));
                return profile;
            case "GET /replenishment":
                return replenishment(me, query.get("last_fetched"));
            case "POST /emailclient":
            case "PATCH /emailclient/#":
                return saveEmailAccount(me, pathId, json(body).getAsJsonObject());
            case "GET /emailclient":
                JsonArray data = new JsonArray();
                emailAccounts.values().stream().filter(account -> owner(account) == me).forEach(data::add);
                return obj("data", data);
            case "DELETE /emailclient/#":
                return emailAccounts.remove(owner(me, emailAccounts.get(pathId), "email account"));
            case "GET /emergency":
                return emergencies(me, query.get("filter"));
            default:
                throw new Fail(404, "", "No route " + route);
        }
    }

    // Users

    private JsonObject register(JsonObject sent) {
        long id = nextId++;
        String key = UUID.randomUUID().toString().replace("-", ""), token = Long.toString(id, 36) + key.substring(0, 6);
        JsonObject profile = obj("id", id, "api_key", key, "state", ANONYMOUS, "created_at", now(0),
                "trial_expiry_time", now(TRIAL_DAYS), "total_credit", TRIAL_DAYS, "free_quota", FREE_QUOTA,
                "subscription_quota", SUBSCRIPTION_QUOTA, "business_quota", BUSINESS_QUOTA, "is_email_verified", 0,
                "share_url", base + "/invite?token=" + token, "referred_by", referTokens.get(str(sent, "refer_by_token")));
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!field.getKey().equals("refer_by_token") && !field.getValue().isJsonNull() && !field.getValue().getAsString().isEmpty()) {
                profile.add(field.getKey(), field.getValue());
            }
        }
        JsonObject account = obj("user_profile", profile);
        for (String list : LISTS) {
            account.add(list, new JsonArray());
        }
        accounts.put(id, account);
        keys.put(key, id);
        referTokens.put(token, id);
        return complete(id, true);
    }

    private JsonObject login(long me, String pin) {
        if (pin == null || !Objects.equals(Integer.valueOf(pin.trim()), pins.get(me))) {
            throw new Fail(400, "pin", "Wrong PIN");
        }
        pins.remove(me);
        JsonObject profile = profile(me);
        String phone = str(profile, "phone_no"), state = str(profile, "state");
        // The number now belongs to this install: an older account with it is logged out
        for (long other : accounts.keySet()) {
            if (other != me && VERIFIED.equals(str(profile(other), "state")) && samePhone(phone, str(profile(other), "phone_no"))) {
                profile(other).addProperty("state", INVALID);
            }
        }
        profile.addProperty("state", VERIFIED);
        // Users who have this number among their contacts hear that it joined
        for (JsonObject contact : contacts.values()) {
            if (!VERIFIED.equals(state) && owner(contact) != me && Objects.equals(resolve(contact), me)) {
                joined.computeIfAbsent(owner(contact), k -> new LinkedHashSet<>()).add(phone);
            }
        }
        return profile;
    }

    private void updateProfile(long me, JsonObject sent) {
        JsonObject profile = profile(me);
        String email = str(profile, "email");
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!SERVER_FIELDS.contains(field.getKey())) {
                profile.add(field.getKey(), field.getValue());
            }
        }
        if (!Objects.equals(email, str(profile, "email"))) {
            profile.addProperty("is_email_verified", 0);
        }
        // The mood is sent as intensity and comes back as mood_id
        setStatus(me, str(sent.has("status") ? sent : profile, "status"), sent.has("intensity") ? str(sent, "intensity") : str(profile, "mood_id"));
    }

    /**
     * Stores status and mood, and posts a status activity to the feed when either changed.
     */
    private void setStatus(long me, String status, String mood) {
        JsonObject profile = profile(me);
        if (Objects.equals(status, str(profile, "status")) && Objects.equals(mood, str(profile, "mood_id"))) {
            return;
        }
        profile.addProperty("status", status);
        profile.addProperty("mood_id", mood);
        profile.addProperty("intensity", mood);
        JsonObject activity = obj("id", nextId++, "user_id", me, "activity_type_id", STATUS_CHANGED, "time_stamp", now(0),
                "data", obj("status", status, "mood_id", mood).toString());
        feeds.add(0, obj("id", nextId++, "friend_user_id", me, "source_created_dtm", now(0), "feed_source", "status",
                "name", str(profile, "name"), "message", status, "post_type_id", STATUS_POST, "activity", activity));
    }

    /**
     * Each invited contact adds a day of trial, up to MAX_CREDIT_DAYS in all.
     */
    private void credit(JsonObject profile, int invited) {
        int total = profile.get("total_credit").getAsInt(), added = Math.min(MAX_CREDIT_DAYS, total + invited) - total;
        LocalDateTime expiry = LocalDateTime.parse(str(profile, "trial_expiry_time"), TIME), now = LocalDateTime.now(ZoneOffset.UTC);
        profile.addProperty("trial_expiry_time", (expiry.isAfter(now) ? expiry : now).plusDays(added).format(TIME));
        profile.addProperty("total_credit", total + added);
    }

    /**
     * Applies a UserCompleteProfile of pending changes to the caller's account.
     */
    private void sync(long me, JsonObject sent) {
        JsonObject account = accounts.get(me);
        if (has(sent, "user_profile")) {
            updateProfile(me, sent.getAsJsonObject("user_profile"));
        }
        if (has(sent, "privacy")) {
            JsonObject privacy = has(account, "privacy") ? account.getAsJsonObject("privacy") : obj("id", nextId++);
            long id = privacy.get("id").getAsLong();
            sent.getAsJsonObject("privacy").entrySet().forEach(field -> privacy.add(field.getKey(), field.getValue()));
            privacy.addProperty("id", id);
            privacy.addProperty("user_id", me);
            account.add("privacy", privacy);
        }
        // List items match a stored one by id or by the app's cid; is_deleted ones are dropped
        for (String list : LISTS) {
            JsonArray stored = account.getAsJsonArray(list);
            for (JsonElement element : has(sent, list) ? sent.getAsJsonArray(list) : new JsonArray()) {
                JsonObject item = element.getAsJsonObject(), old = null;
                for (JsonElement storedItem : stored) {
                    if (same(storedItem.getAsJsonObject(), item, "id") || same(storedItem.getAsJsonObject(), item, "cid")) {
                        old = storedItem.getAsJsonObject();
                    }
                }
                stored.remove(old);
                if (!has(item, "is_deleted") || item.get("is_deleted").getAsInt() == 0) {
                    item.addProperty("id", old != null ? old.get("id").getAsLong() : nextId++);
                    item.addProperty("user_id", me);
                    stored.add(item);
                }
            }
        }
        for (JsonElement contact : has(sent, "contacts") ? sent.getAsJsonArray("contacts") : new JsonArray()) {
            saveContact(me, contact.getAsJsonObject());
        }
    }

    private JsonObject profile(long id) {
        return accounts.get(id).getAsJsonObject("user_profile");
    }

    /**
     * A user's UserCompleteProfile: their own in full, another's without secrets and privacy.
     */
    private JsonObject complete(long id, boolean own) {
        JsonObject account = accounts.get(id), profile = profile(id).deepCopy();
        if (!own) {
            profile.entrySet().removeIf(field -> SECRET_FIELDS.contains(field.getKey()));
        }
        JsonObject out = obj("user_profile", profile, "privacy", own ? account.get("privacy") : null);
        for (String list : LISTS) {
            out.add(list, account.get(list));
        }
        return out;
    }

    /**
     * The caller's profile for the calls whose answer the app saves, with the numbers of contacts
     * who joined since the last one.
     */
    private JsonObject mine(long me) {
        Set<String> numbers = joined.remove(me);
        JsonObject out = complete(me, true);
        if (numbers != null) {
            out.addProperty("phone_numbers", String.join(",", numbers));
        }
        return out;
    }

    // Contacts

    private JsonObject saveContact(long me, JsonObject sent) {
        JsonObject contact = has(sent, "id") ? contacts.get(sent.get("id").getAsLong()) : null;
        for (JsonObject stored : contacts.values()) {
            if ((contact == null || owner(contact) != me) && owner(stored) == me && same(stored, sent, "address_book_id")) {
                contact = stored;
            }
        }
        if (contact == null || owner(contact) != me) {
            contact = obj("id", nextId++);
            contacts.put(contact.get("id").getAsLong(), contact);
        }
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!field.getKey().equals("id")) {
                contact.add(field.getKey(), field.getValue());
            }
        }
        contact.addProperty("user_id", me);
        return contact;
    }

    /**
     * The verified user whose phone matches one of the contact's numbers, or null.
     */
    private Long resolve(JsonObject contact) {
        for (String number : blank(str(contact, "phone_numbers")) ? new String[0] : str(contact, "phone_numbers").split(",")) {
            for (long id : accounts.keySet()) {
                if (id != owner(contact) && VERIFIED.equals(str(profile(id), "state")) && samePhone(number, str(profile(id), "phone_no"))) {
                    return id;
                }
            }
        }
        return null;
    }

    private JsonObject contactProfile(JsonObject contact) {
        Long friend = resolve(contact);
        JsonObject echoed = contact.deepCopy();
        echoed.add("resolved_user_id", friend == null ? null : new JsonPrimitive(friend));
        return obj("contact", echoed, "user_complete_profile", friend == null ? null : complete(friend, false));
    }

    /**
     * The caller's contacts with their friends' profiles. A contact with numbers but no country is
     * invalid: the app works its country out again and sends it back.
     */
    private JsonObject friends(long me) {
        JsonArray list = new JsonArray();
        List<String> invalid = new ArrayList<>();
        for (JsonObject contact : contacts.values()) {
            if (owner(contact) == me) {
                list.add(contactProfile(contact));
                if (!blank(str(contact, "phone_numbers")) && blank(str(contact, "country"))) {
                    invalid.add(contact.get("id").getAsString());
                }
            }
        }
        return obj("contacts", list, "invalidContacts", obj("count", invalid.size(), "ids", String.join(",", invalid)));
    }

    /**
     * Ids of the caller's contacts in a city or country: where a friend's latest current location
     * says, else where the contact's own field says.
     */
    private String contactIdsIn(long me, String key, String place) {
        List<String> ids = new ArrayList<>();
        for (JsonObject contact : contacts.values()) {
            Long friend = owner(contact) == me ? resolve(contact) : null;
            String where = null;
            for (JsonElement location : friend == null ? new JsonArray() : accounts.get(friend).getAsJsonArray("locations")) {
                if (CURRENT_LOCATION.equals(str(location.getAsJsonObject(), "location_type"))) {
                    where = str(location.getAsJsonObject(), key.equals("country") ? "country_name" : "city");
                }
            }
            if (owner(contact) == me && place != null && place.equalsIgnoreCase(where != null ? where : str(contact, key))) {
                ids.add(contact.get("id").getAsString());
            }
        }
        return String.join(",", ids);
    }

    // Lists

    /**
     * Each holiday on its next date that has not passed, with the caller's contacts there.
     */
    private JsonArray publicHolidays(long me) {
        JsonArray out = new JsonArray();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (JsonObject holiday : holidays) {
            LocalDate date = LocalDate.parse(today.getYear() + "-" + str(holiday, "date"));
            date = date.isBefore(today) ? date.plusYears(1) : date;
            out.add(obj("name", str(holiday, "name"), "start_date", date.toString(), "end_date", date.plusDays(1).toString(),
                    "country", str(holiday, "country"), "contact_ids", contactIdsIn(me, "country", str(holiday, "country"))));
        }
        return out;
    }

    /**
     * Status activities of the caller's resolved friends, newest first.
     */
    private JsonArray feed(long me, int page) {
        Set<Long> friends = new HashSet<>();
        contacts.values().stream().filter(contact -> owner(contact) == me).map(this::resolve).filter(Objects::nonNull).forEach(friends::add);
        JsonArray out = new JsonArray();
        feeds.stream().filter(feed -> friends.contains(feed.get("friend_user_id").getAsLong()))
                .skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(out::add);
        return out;
    }

    /**
     * Per contact of the caller: the latest message sent since lastFetched, and how many.
     */
    private JsonObject replenishment(long me, String lastFetched) {
        long since = lastFetched == null ? 0 : OffsetDateTime.parse(lastFetched).toInstant().toEpochMilli();
        Map<Long, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject interaction : interactions) {
            long contactId = interaction.get("cId").getAsLong();
            if (owner(contacts.get(contactId)) == me && interaction.get("contactTime").getAsLong() > since) {
                JsonObject item = interaction.deepCopy();
                item.addProperty("rep", latest.containsKey(contactId) ? latest.get(contactId).get("rep").getAsInt() + 1 : 1);
                latest.put(contactId, item);
            }
        }
        JsonArray data = new JsonArray();
        latest.values().forEach(data::add);
        return obj("data", data);
    }

    private JsonObject saveEmailAccount(long me, long id, JsonObject sent) {
        JsonObject account = id == 0 ? obj("id", nextId++) : owned(me, emailAccounts.get(id), "email account");
        String email = has(sent, "email") ? str(sent, "email") : str(account, "email");
        if (blank(email)) {
            throw new Fail(422, "email", "Email is required");
        }
        for (JsonObject other : emailAccounts.values()) {
            if (other != account && owner(other) == me && email.equalsIgnoreCase(str(other, "email"))) {
                throw new Fail(422, "email", "This email account is already registered");
            }
        }
        // No mailbox is reached from here: an account given credentials counts as online
        boolean online = has(sent, "password") || has(sent, "authCode") || "ONLINE".equals(str(account, "status"));
        sent.remove("password");
        sent.remove("authCode");
        sent.remove("id");
        sent.entrySet().forEach(field -> account.add(field.getKey(), field.getValue()));
        account.addProperty("user_id", me);
        account.addProperty("status", online ? "ONLINE" : "ERROR");
        emailAccounts.put(account.get("id").getAsLong(), account);
        return account;
    }

    /**
     * Emergencies matching the filter, e.g. ["and",["<","start_date",t],[">=","end_date",t]] in
     * epoch seconds, with the caller's contacts in each place. The items come before "_links".
     */
    private JsonObject emergencies(long me, String filter) {
        JsonArray items = new JsonArray();
        for (JsonObject emergency : emergencies) {
            if (filter == null || matches(new JsonParser().parse(filter).getAsJsonArray(), emergency)) {
                String start = Instant.ofEpochSecond(emergency.get("start_date").getAsLong()).toString();
                JsonObject item = emergency.deepCopy();
                item.addProperty("start_date", start);
                item.addProperty("end_date", Instant.ofEpochSecond(emergency.get("end_date").getAsLong()).toString());
                item.addProperty("incident_time", start);
                item.addProperty("contact_ids", !blank(str(emergency, "city"))
                        ? contactIdsIn(me, "city", str(emergency, "city")) : contactIdsIn(me, "country", str(emergency, "country")));
                items.add(item);
            }
        }
        return obj("items", items, "_links", obj("self", obj("href", base + "/emergency")));
    }

    private static boolean matches(JsonArray filter, JsonObject item) {
        String op = filter.get(0).getAsString();
        if (op.equals("and") || op.equals("or")) {
            for (int i = 1; i < filter.size(); i++) {
                if (matches(filter.get(i).getAsJsonArray(), item) != op.equals("and")) {
                    return !op.equals("and");
                }
            }
            return op.equals("and");
        }
        int compared = Long.compare(item.get(filter.get(1).getAsString()).getAsLong(), filter.get(2).getAsLong());
        switch (op) {
            case "<": return compared < 0;
            case "<=": return compared <= 0;
            case ">": return compared > 0;
            case ">=": return compared >= 0;
            default: return compared == 0;
        }
    }

    // Google web APIs

    private JsonObject google(String api, Map<String, String> query) {
        JsonArray results = new JsonArray();
        switch (api) {
            case "geocode/json": {
                // Reverse geocoding: the nearest place within 100 km
                double[] point = latLng(query.get("latlng"));
                places.stream().filter(place -> distance(point, place) < 100000)
                        .min((a, b) -> Double.compare(distance(point, a), distance(point, b)))
                        .ifPresent(place -> results.add(place(place, false)));
                break;
            }
            case "place/details/json":
                for (JsonObject place : places) {
                    if (str(place, "place_id").equals(query.get("placeid"))) {
                        return obj("result", place(place, false), "status", "OK");
                    }
                }
                return obj("status", "NOT_FOUND");
            case "place/nearbysearch/json": {
                double[] point = latLng(query.get("location"));
                List<String> types = Arrays.asList(query.getOrDefault("types", "").split("\\|"));
                places.stream().filter(place -> distance(point, place) <= Double.parseDouble(query.getOrDefault("radius", "5000")))
                        .filter(place -> !query.containsKey("types") || types.stream().anyMatch(type -> place.getAsJsonArray("types").contains(new JsonPrimitive(type))))
                        .sorted((a, b) -> Double.compare(distance(point, a), distance(point, b)))
                        .forEach(place -> results.add(place(place, true)));
                break;
            }
            case "place/autocomplete/json": {
                // Places with a word of their name starting with the typed text
                JsonArray predictions = new JsonArray();
                String input = " " + query.getOrDefault("input", "").toLowerCase();
                places.stream().filter(place -> (" " + str(place, "name").toLowerCase()).contains(input))
                        .forEach(place -> predictions.add(obj("place_id", place.get("place_id"), "description", place.get("address"))));
                return obj("predictions", predictions, "status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
            }
            case "timezone/json":
                // One zone per 15 degrees of longitude; Etc/GMT-5 is five hours ahead of UTC
                long hours = Math.round(latLng(query.get("location"))[1] / 15);
                String zone = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
                return obj("timeZoneId", zone, "timeZoneName", zone, "rawOffset", hours * 3600, "dstOffset", 0, "status", "OK");
            default:
                throw new Fail(404, "", "No route /maps/api/" + api);
        }
        return obj("results", results, "status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    /**
     * A place of places.json in the shape of Google's geocode and places results.
     */
    private static JsonObject place(JsonObject entry, boolean nearby) {
        JsonArray components = new JsonArray();
        if (has(entry, "street")) {
            components.add(component(str(entry, "street"), str(entry, "street"), "route"));
        }
        components.add(component(str(entry, "city"), str(entry, "city"), "locality"));
        components.add(component(str(entry, "country"), str(entry, "country_code"), "country"));
        return obj("place_id", entry.get("place_id"), "reference", entry.get("place_id"), "name", entry.get("name"),
                nearby ? "vicinity" : "formatted_address", entry.get("address"), "types", entry.get("types"),
                "formatted_phone_number", entry.get("phone"), "rating", entry.get("rating"), "address_components", components,
                "geometry", obj("location", obj("lat", entry.get("lat"), "lng", entry.get("lng"))));
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        return obj("long_name", longName, "short_name", shortName, "types", types);
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /**
     * Metres between a point and a place, on a sphere.
     */
    private static double distance(double[] point, JsonObject place) {
        double lat1 = Math.toRadians(point[0]), lat2 = Math.toRadians(place.get("lat").getAsDouble());
        double dLng = Math.toRadians(place.get("lng").getAsDouble() - point[1]);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // Helpers

    /**
     * An object from key, value pairs; null values are left out.
     */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value
                        : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
            }
        }
        return object;
    }

    private static <T> T need(T found, String what) {
        if (found == null) {
            throw new Fail(404, "id", "No such " + what);
        }
        return found;
    }

    /**
     * The id of an object of the caller's, else a 404.
     */
    private static long owner(long me, JsonObject owned, String what) {
        return owned(me, owned, what).get("id").getAsLong();
    }

    private static JsonObject owned(long me, JsonObject owned, String what) {
        return need(owned != null && owner(owned) == me ? owned : null, what);
    }

    private static long owner(JsonObject owned) {
        return owned.get("user_id").getAsLong();
    }

    private static List<JsonObject> data(String name) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream(name);
        try (Reader reader = new InputStreamReader(in != null ? in : new FileInputStream(new File("stubs/server", name)), StandardCharsets.UTF_8)) {
            List<JsonObject> list = new ArrayList<>();
            new JsonParser().parse(reader).getAsJsonArray().forEach(element -> list.add(element.getAsJsonObject()));
            return list;
        }
    }

    private static JsonElement json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
    }

    private static boolean has(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static String str(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsString() : null;
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return has(a, key) && has(b, key) && a.get(key).equals(b.get(key));
    }

    private static boolean blank(String text) {
        return text == null || text.isEmpty();
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    /**
     * Numbers match when one ends with the other, leading zeros aside, so national and
     * international forms agree.
     */
    private static boolean samePhone(String a, String b) {
        a = digits(a).replaceFirst("^0+", "");
        b = digits(b).replaceFirst("^0+", "");
        return a.length() >= 7 && b.length() >= 7 && (a.endsWith(b) || b.endsWith(a));
    }

    private static String now(int plusDays) {
        return LocalDateTime.now(ZoneOffset.UTC).plusDays(plusDays).format(TIME);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            try {
                fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The content of the named part of a multipart/form-data body.
     */
    private static byte[] part(byte[] body, String contentType, String name) {
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (int start = text.indexOf(delimiter); start >= 0; start = text.indexOf(delimiter, start + 1)) {
            int headEnd = text.indexOf("\r\n\r\n", start), next = text.indexOf(delimiter, start + 1);
            if (headEnd > 0 && next > headEnd && text.substring(start, headEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new Fail(400, name, "Missing part " + name);
    }
}
