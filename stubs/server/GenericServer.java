// Stand-in for the app's backend: its generic form/data server, the blob store the app uploads
// pictures to (SharedKey PUTs) and the helpdesk ticket API, none of which can be had here. One small
// HTTP server (plain JDK 17) stores what the app sends and answers from what it holds; it prints one
// line per request.
// Run: java stubs/server/GenericServer.java [PORT] [SEED.json] (port 8765 by default).
// In-process: GenericServer s = GenericServer.start(0, seedPathOrNull); s.port(); s.stop();
//
// Seed file, every key optional:
// { "tables":  { "App_Version": [ {row}, ... ], "OptionData": [ {"key": "JOBPARAMS", ...} ],
//                "OutletMaster": [ {"outletCode": "O1", ..., "_modified": 1700000000000} ] },
//   "schemas": { "OutletMaster": "outletCode TEXT PRIMARY KEY, outletName TEXT" (or a CREATE TABLE
//                statement, or {"parameter": ..., "fields": "a,b", "indexConf": {...}}) },
//   "files":   { "/container/pic.png": "BASE64" },  served by GET at that path
//   "dropAndInsertUsers": [ "u1" ],  users whose next sync drops and reloads the tables
//   "users": { "u1": "pass" },       if given, record posts need a matching tokenUser/tokenPass
//   "blobAccounts": { "acct": "BASE64 KEY" },  if given, blob PUT signatures are checked
//   "apiKeys": [ "key" ] }           if given, only these helpdesk API keys are accepted
// Tables named in "schemas" are the background-sync tables. A row's "_modified" (ms, default: server
// start) is its change time for the sync; it is never sent out.
//
// Answers:
// - POST (form or multipart) to any other path is a record post (nodeTime, tokenUser, tokenPass,
//   deviceID, token, BlobUploadUrls and the data field, which must be JSON), answered in the
//   Content-Type header: "FAiLUreERrOR@@@@~~~~reason;charset=UTF-8" (400) for missing or non-JSON
//   data; "NO_ACCESS;charset=UTF-8" for bad credentials (seeded users only);
//   "EncrytedToken~TOKEN;charset=UTF-8" for a missing or unknown token (nothing kept, the client
//   resends); else "success;SUCCESS;charset=UTF-8" and the record is kept under its path (or that of
//   an inter-server "targetUrl" header). A GET of that path lists the kept records.
// - index?action=fetchdata&cnName=T&cnVal@@F=V...: JSON array of T's rows with F == V for each.
// - index?action=dataFetchFromServerConfig&userName=U&SCHEMACONF=BACKGROUND_SYNC
//   [&lastModifiedDate={"T":"ms"}]&SKIP=s&LIMIT=l: {"BACKEND_SYNC_TABLES":{T:"T_LIMIT_WISE"},
//   "dropAndInsert":b,"schema":{T:{fields,parameter[,indexConf]}},"data":{"ROW_COUNT_TABLE_WISE":{T:n},
//   T:[rows s..s+l-1]}}: rows changed after T's time (all rows when dropAndInsert).
// - index?action=stageWiseFetchDataWithNativeQuery&queryName=T_LIMIT_WISE[&lastModifiedDate=ms]
//   &SKIP=s&LIMIT=l: JSON array of that page. isCompress/isToCompress change nothing: the client
//   reads plain JSON.
// - index?action=dataFetch&method=updateUserDropAndInsertValue&userName=U: clears U's flag.
// - index?action=userContextUpdate | userLocationUpdate | sendCrashInfo: kept, 200 JSON.
// - PUT with x-ms-blob-type BlockBlob and SharedKey auth: body stored at the path, 201 Created.
// - .../tickets POST (basic auth, multipart): 201 ticket JSON with id, and Location;
//   .../tickets/ID PUT: 200 ticket JSON; .../tickets/ID/notes POST: 201 note JSON; 401 without a
//   valid basic auth, 404 for an unknown ticket, 400 on validation errors; always X-Request-Id.
// - GET of a stored file or of a path with kept records; anything else 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GenericServer {
    private static final String FAILURE = "FAiLUreERrOR@@@@~~~~";
    private static final String MODIFIED = "_modified";
    private static final Set<String> RECORD_META =
            Set.of("nodeTime", "tokenUser", "tokenPass", "deviceID", "token", "BlobUploadUrls");
    private static final List<String> INTER_SERVER_HEADERS =
            List.of("clientLob", "online", "referenceId", "targetUrl", "requestStatus", "requestTime");
    private static final Pattern TICKETS = Pattern.compile("(.*/tickets)(?:/([^/]+))?(/notes)?/?");

    private final HttpServer server;
    private final ExecutorService pool;
    private final long started = System.currentTimeMillis();
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> schemas = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> tickets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> dropAndInsertUsers = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> users = new LinkedHashMap<>();
    private final Map<String, Object> blobAccounts = new LinkedHashMap<>();
    private final Set<String> apiKeys = new HashSet<>();
    private final AtomicLong ids = new AtomicLong();

    /** One request, read whole: the decoded query, the decoded form or multipart fields. */
    private record Req(HttpExchange ex, String method, String path, Map<String, String> query,
            Map<String, Object> fields, byte[] body) {
        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? args[1] : null);
    }

    /** Starts a server on the port (0 = a free one), seeded from the JSON file when given. */
    public static GenericServer start(int port, String seedPath) throws IOException {
        GenericServer s = new GenericServer(port, seedPath);
        System.out.println("GenericServer listening on " + s.port());
        System.out.flush();
        return s;
    }

    @SuppressWarnings("unchecked")
    public GenericServer(int port, String seedPath) throws IOException {
        Map<String, Object> seed = seedPath == null ? Map.of()
                : (Map<String, Object>) Json.parse(Files.readString(Path.of(seedPath)));
        ((Map<String, Object>) seed.getOrDefault("tables", Map.of())).forEach((name, rows) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object row : (List<Object>) rows) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) row);
                copy.put(MODIFIED, toLong(copy.get(MODIFIED), started));
                list.add(copy);
            }
            tables.put(name, list);
        });
        ((Map<String, Object>) seed.getOrDefault("schemas", Map.of()))
                .forEach((name, schema) -> schemas.put(name, schemaOf(schema)));
        ((Map<String, Object>) seed.getOrDefault("files", Map.of())).forEach((name, data) -> files
                .put(name.startsWith("/") ? name : "/" + name, Base64.getMimeDecoder().decode((String) data)));
        ((List<Object>) seed.getOrDefault("dropAndInsertUsers", List.of())).forEach(u -> dropAndInsertUsers.add(str(u)));
        users.putAll((Map<String, Object>) seed.getOrDefault("users", Map.of()));
        blobAccounts.putAll((Map<String, Object>) seed.getOrDefault("blobAccounts", Map.of()));
        ((List<Object>) seed.getOrDefault("apiKeys", List.of())).forEach(k -> apiKeys.add(str(k)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "GenericServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, Object> fields = type.toLowerCase().startsWith("multipart/form-data")
                    ? multipart(body, type) : new LinkedHashMap<>();
            if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            Req r = new Req(ex, ex.getRequestMethod().toUpperCase(), uri.getPath(), parseForm(uri.getRawQuery()),
                    fields, body);
            if (r.path.endsWith("/index")) {
                index(r);
            } else if (TICKETS.matcher(r.path).matches()) {
                ticket(r);
            } else if ("PUT".equals(r.method)) {
                putBlob(r);
            } else if ("POST".equals(r.method)) {
                recordPost(r);
            } else if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
                get(r);
            } else {
                reply(r, 404, map("error", "not found"), "unknown path");
            }
        } catch (Exception e) {
            int code = e instanceof IllegalArgumentException ? 400 : 500;
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + e);
            System.out.flush();
            try {
                ex.sendResponseHeaders(code, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    // ---- index?action=... ----

    private void index(Req r) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>(r.query);
        p.putAll(r.fields);
        String action = str(p.get("action"));
        switch (action) {
            case "fetchdata" -> fetchData(r, p);
            case "dataFetchFromServerConfig" -> sync(r, p);
            case "stageWiseFetchDataWithNativeQuery" -> syncPage(r, p);
            case "dataFetch" -> {
                if (!"updateUserDropAndInsertValue".equals(str(p.get("method")))) {
                    reply(r, 404, map("error", "unknown method"), "unknown method");
                    return;
                }
                String user = str(p.get("userName"));
                dropAndInsertUsers.remove(user);
                reply(r, 200, map("userName", user, "dropAndInsert", false), "flag cleared");
            }
            case "userContextUpdate", "userLocationUpdate", "sendCrashInfo" -> {
                String missing = (switch (action) {
                    case "userContextUpdate" -> List.of("regId", "user");
                    case "userLocationUpdate" -> List.of("user", "latitude", "longitude");
                    default -> List.of("STACK_TRACE");
                }).stream().filter(n -> str(p.get(n)).isEmpty()).findFirst().orElse(null);
                if (missing != null) {
                    reply(r, 400, map("status", "failure", "reason", "missing " + missing), "missing " + missing);
                    return;
                }
                Map<String, Object> kept = keep(r.path + "?action=" + action, r, p);
                reply(r, 200, map("status", "success", "id", kept.get("id")), "kept #" + kept.get("id"));
            }
            default -> reply(r, 404, map("error", "unknown action " + action), "unknown action");
        }
    }

    private void fetchData(Req r, Map<String, Object> p) throws IOException {
        String name = str(p.get("cnName"));
        if (name.isEmpty()) {
            reply(r, 400, map("error", "cnName missing"), "cnName missing");
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : tables.getOrDefault(name, List.of())) {
            boolean match = true;
            for (Map.Entry<String, Object> c : p.entrySet()) {
                if (c.getKey().startsWith("cnVal@@")) {
                    Object v = row.get(c.getKey().substring(7));
                    match &= v != null && String.valueOf(v).equals(c.getValue());
                }
            }
            if (match) {
                out.add(publicRow(row));
            }
        }
        reply(r, 200, out, out.size() + " rows of " + name);
    }

    @SuppressWarnings("unchecked")
    private void sync(Req r, Map<String, Object> p) throws IOException {
        if (!"BACKGROUND_SYNC".equals(str(p.get("SCHEMACONF")))) {
            reply(r, 404, map("error", "unknown SCHEMACONF"), "unknown SCHEMACONF");
            return;
        }
        String user = str(p.get("userName"));
        boolean drop = dropAndInsertUsers.contains(user);
        String lastModified = str(p.get("lastModifiedDate"));
        Map<String, Object> since = !drop && lastModified.startsWith("{")
                ? (Map<String, Object>) Json.parse(lastModified) : Map.of();
        int skip = toInt(p.get("SKIP"), 0);
        int limit = toInt(p.get("LIMIT"), -1);
        Map<String, Object> syncTables = new LinkedHashMap<>();
        Map<String, Object> counts = new LinkedHashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ROW_COUNT_TABLE_WISE", counts);
        for (String table : schemas.keySet()) {
            List<Object> rows = changedRows(table, toLong(since.get(table), Long.MIN_VALUE));
            syncTables.put(table, table + "_LIMIT_WISE");
            counts.put(table, rows.size());
            data.put(table, page(rows, skip, limit));
        }
        reply(r, 200, map("BACKEND_SYNC_TABLES", syncTables, "dropAndInsert", drop, "schema", schemas, "data", data),
                "sync " + counts + (drop ? " dropAndInsert" : ""));
    }

    @SuppressWarnings("unchecked")
    private void syncPage(Req r, Map<String, Object> p) throws IOException {
        String query = str(p.get("queryName"));
        String table = query.endsWith("_LIMIT_WISE") ? query.substring(0, query.length() - 11) : "";
        if (!schemas.containsKey(table)) {
            reply(r, 404, map("error", "unknown queryName " + query), "unknown queryName");
            return;
        }
        String lastModified = str(p.get("lastModifiedDate"));
        Object since = lastModified.startsWith("{")
                ? ((Map<String, Object>) Json.parse(lastModified)).get(table) : lastModified;
        List<Object> rows = changedRows(table, toLong(since, Long.MIN_VALUE));
        List<Object> out = page(rows, toInt(p.get("SKIP"), 0), toInt(p.get("LIMIT"), -1));
        reply(r, 200, out, out.size() + " of " + rows.size() + " rows of " + table);
    }

    private List<Object> changedRows(String table, long since) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : tables.getOrDefault(table, List.of())) {
            if ((Long) row.get(MODIFIED) > since) {
                out.add(publicRow(row));
            }
        }
        return out;
    }

    private static List<Object> page(List<Object> rows, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), rows.size());
        int to = limit < 0 ? rows.size() : (int) Math.min((long) from + limit, rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }

    // ---- record posts ----

    private void recordPost(Req r) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        String problem = null;
        for (Map.Entry<String, Object> f : r.fields.entrySet()) {
            if (RECORD_META.contains(f.getKey())) {
                continue;
            }
            if (f.getValue() instanceof String s) {
                try {
                    data.put(f.getKey(), Json.parse(s));
                } catch (IllegalArgumentException e) {
                    problem = f.getKey() + " is not JSON";
                }
            } else {
                data.put(f.getKey(), f.getValue());
            }
        }
        if (problem == null && data.isEmpty()) {
            problem = "no data field";
        }
        String user = str(r.fields.get("tokenUser"));
        String token = str(r.fields.get("token"));
        if (problem != null) {
            answer(r, 400, FAILURE + problem, map("status", "failure", "reason", problem), "failure: " + problem);
        } else if (!users.isEmpty() && (!users.containsKey(user)
                || !str(users.get(user)).equals(str(r.fields.get("tokenPass"))))) {
            answer(r, 200, "NO_ACCESS", map("status", "NO_ACCESS"), "NO_ACCESS for " + user);
        } else if (!tokens.contains(token)) {
            String fresh = UUID.randomUUID().toString().replace("-", "");
            tokens.add(fresh);
            answer(r, 200, "EncrytedToken~" + fresh, map("status", "token", "token", fresh), "new token");
        } else {
            String target = str(r.header("targetUrl"));
            String path = target.isEmpty() ? r.path : URI.create(target).getPath();
            Map<String, Object> fields = new LinkedHashMap<>(r.fields);
            fields.keySet().removeAll(List.of("tokenPass", "token"));
            fields.putAll(data);
            if (fields.get("BlobUploadUrls") instanceof String urls) {
                try {
                    fields.put("BlobUploadUrls", Json.parse(urls));
                } catch (IllegalArgumentException e) {
                    // kept as sent
                }
            }
            Map<String, Object> headers = new LinkedHashMap<>();
            for (String h : INTER_SERVER_HEADERS) {
                if (r.header(h) != null) {
                    headers.put(h, r.header(h));
                }
            }
            if (!headers.isEmpty()) {
                fields.put("interServerHeaders", headers);
            }
            Map<String, Object> kept = keep(path, r, fields);
            answer(r, 200, "success;SUCCESS", map("status", "success", "id", kept.get("id")),
                    "success, kept #" + kept.get("id") + " at " + path);
        }
    }

    private Map<String, Object> keep(String key, Req r, Map<String, Object> fields) {
        Map<String, Object> rec = map("id", ids.incrementAndGet(), "path", r.path, "query", r.query,
                "receivedAt", System.currentTimeMillis(), "fields", fields);
        records.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(rec);
        return rec;
    }

    // ---- files and blobs ----

    private void get(Req r) throws IOException {
        byte[] file = files.get(r.path);
        List<Map<String, Object>> kept = records.get(r.path);
        if (file != null) {
            // The type is guessed from the file's name, whereas Azure Blob Storage returns the
            // content type that was stored when the blob was uploaded.
            String type = URLConnection.guessContentTypeFromName(r.path);
            send(r, 200, type == null ? "application/octet-stream" : type, file, file.length + " bytes");
        } else if (kept != null) {
            List<Object> copy;
            synchronized (kept) {
                copy = new ArrayList<>(kept);
            }
            reply(r, 200, copy, copy.size() + " records");
        } else {
            reply(r, 404, map("error", "not found"), "not found");
        }
    }

    private void putBlob(Req r) throws Exception {
        String blobType = r.header("x-ms-blob-type");
        // Only BlockBlob is accepted, although Azure's PUT Blob also creates page and append
        // blobs. A missing header gets MissingRequiredHeader and any other value gets
        // InvalidHeaderValue.
        if (!"BlockBlob".equals(blobType)) {
            blobError(r, 400, blobType == null ? "MissingRequiredHeader" : "InvalidHeaderValue");
        } else if (!sharedKeyValid(r)) {
            blobError(r, 403, "AuthenticationFailed");
        } else {
            // The path alone is the key and the query string is ignored. The Content-Type sent
            // with the upload is not kept for later reads, unlike in Azure.
            files.put(r.path, r.body);
            // The ETag is a hash of the body, so identical bytes uploaded twice get the same ETag,
            // whereas Azure issues a new one on every write. Last-Modified, Content-MD5 and
            // x-ms-request-id, which Azure also returns, are not sent.
            r.ex.getResponseHeaders().set("ETag", "\"" + Long.toHexString(Arrays.hashCode(r.body)) + "\"");
            send(r, 201, null, null, "stored " + r.body.length + " bytes");
        }
    }

    /** Checks the "SharedKey account:signature" header; the signature only when the account is seeded. */
    private boolean sharedKeyValid(Req r) throws Exception {
        Matcher m = Pattern.compile("SharedKey ([^:\\s]+):(\\S+)").matcher(str(r.header("Authorization")));
        if (!m.matches()) {
            return false;
        }
        // With no accounts seeded, any well-formed SharedKey header passes, while Azure always
        // verifies the signature.
        if (blobAccounts.isEmpty()) {
            return true;
        }
        Object key = blobAccounts.get(m.group(1));
        if (key == null) {
            return false;
        }
        StringBuilder sign = new StringBuilder(r.method).append('\n');
        for (String h : List.of("Content-Encoding", "Content-Language", "Content-Length", "Content-MD5",
                "Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since",
                "Range")) {
            // Header values go in as sent. Azure signs an empty Content-Length when the length is
            // zero, so a client that follows that rule fails here when it sends "Content-Length:
            // 0" with an empty body.
            sign.append(str(r.header(h)).trim()).append('\n');
        }
        Map<String, String> msHeaders = new TreeMap<>();
        r.ex.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-ms-")) {
                msHeaders.put(name.toLowerCase(), values.get(0).trim());
            }
        });
        msHeaders.forEach((name, value) -> sign.append(name).append(':').append(value).append('\n'));
        // Only the raw path forms the canonical resource, whereas Azure also appends each query
        // parameter as a sorted name:value line, so a signed request with a query string does not
        // verify here. The request time is not checked either, while Azure refuses a Date or
        // x-ms-date too far from its clock.
        sign.append('/').append(m.group(1)).append(r.ex.getRequestURI().getRawPath());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(str(key)), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(sign.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(m.group(2));
    }

    private void blobError(Req r, int code, String error) throws IOException {
        // Azure's error body also carries a readable message, a RequestId and a Time. Here the
        // code is repeated as the message.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + error + "</Code><Message>"
                + error + "</Message></Error>";
        send(r, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8), error);
    }

    // ---- helpdesk tickets ----

    @SuppressWarnings("unchecked")
    private void ticket(Req r) throws IOException {
        r.ex.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
        Matcher m = TICKETS.matcher(r.path);
        m.matches();
        String auth = str(r.header("Authorization"));
        String apiKey = "";
        try {
            String pair = auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
            apiKey = pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : "";
        } catch (IllegalArgumentException e) {
            // not base64: no key
        }
        // With no apiKeys seeded, any non-empty key before the colon is accepted, whereas a real
        // ticket API accepts only the keys it has issued.
        if (apiKey.isEmpty() || (!apiKeys.isEmpty() && !apiKeys.contains(apiKey))) {
            reply(r, 401, map("code", "invalid_credentials",
                    "message", "You have to be logged in to perform this action."), "no valid basic auth");
            return;
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        Map<String, Object> ticket = m.group(2) == null ? null : tickets.get(toLong(m.group(2), -1));
        if (m.group(2) != null && ticket == null) {
            reply(r, 404, map("code", "not_found", "message", "There is no ticket " + m.group(2)), "unknown ticket");
            return;
        }
        List<Object> errors = new ArrayList<>();
        if (m.group(2) == null && "POST".equals(r.method)) {
            String email = str(r.fields.get("email"));
            if (!email.contains("@")) {
                errors.add(map("field", "email", "message", "It should be a valid email address", "code",
                        email.isEmpty() ? "missing_field" : "invalid_value"));
            }
            String description = str(r.fields.get("description"));
            Map<String, Object> created = map("id", 0L, "subject", str(r.fields.get("subject")),
                    "name", str(r.fields.get("name")), "email", email, "description", description,
                    "description_text", description, "status", number(r, "status", 2, 5, 2L, errors),
                    "priority", number(r, "priority", 1, 4, 1L, errors), "source", number(r, "source", 1, 10, 2L, errors),
                    "responder_id", number(r, "responder_id", 1, Long.MAX_VALUE, null, errors),
                    "created_at", now, "updated_at", now);
            if (validationFailed(r, errors)) {
                return;
            }
            long id = ids.incrementAndGet();
            created.put("id", id);
            created.put("attachments", attachments(r));
            tickets.put(id, created);
            r.ex.getResponseHeaders().set("Location", "http://" + str(r.header("Host")) + m.group(1) + "/" + id);
            reply(r, 201, created, "ticket " + id + " created");
        } else if (ticket != null && m.group(3) == null && "PUT".equals(r.method)) {
            synchronized (ticket) {
                Object status = number(r, "status", 2, 5, ticket.get("status"), errors);
                if (validationFailed(r, errors)) {
                    return;
                }
                ticket.put("status", status);
                if (r.fields.get("description") instanceof String d) {
                    ticket.put("description", d);
                    ticket.put("description_text", d);
                }
                ((List<Object>) ticket.get("attachments")).addAll(attachments(r));
                ticket.put("updated_at", now);
                reply(r, 200, ticket, "ticket " + ticket.get("id") + " updated");
            }
        } else if (ticket != null && m.group(3) != null && "POST".equals(r.method)) {
            if (!(r.fields.get("body") instanceof String body)) {
                errors.add(map("field", "body", "message", "It should not be blank", "code", "missing_field"));
                validationFailed(r, errors);
                return;
            }
            Map<String, Object> note = map("id", ids.incrementAndGet(), "body", body, "body_text", body,
                    "private", Boolean.parseBoolean(str(r.fields.get("private"))), "ticket_id", ticket.get("id"),
                    "attachments", attachments(r), "created_at", now, "updated_at", now);
            synchronized (ticket) {
                ((List<Object>) ticket.computeIfAbsent("conversations", k -> new ArrayList<>())).add(note);
            }
            reply(r, 201, note, "note " + note.get("id") + " on ticket " + ticket.get("id"));
        } else {
            reply(r, 404, map("code", "not_found", "message", r.method + " is not served here"), "not served");
        }
    }

    /** The field as a number in [min, max], the fallback when absent, or an error noted. */
    private static Object number(Req r, String field, long min, long max, Object fallback, List<Object> errors) {
        String v = str(r.fields.get(field));
        if (v.isEmpty()) {
            return fallback;
        }
        try {
            long n = Long.parseLong(v.trim());
            if (n >= min && n <= max) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        errors.add(map("field", field, "message", "It should be a number from " + min
                + (max == Long.MAX_VALUE ? " up" : " to " + max), "code", "invalid_value"));
        return fallback;
    }

    private boolean validationFailed(Req r, List<Object> errors) throws IOException {
        if (errors.isEmpty()) {
            return false;
        }
        reply(r, 400, map("description", "Validation failed", "errors", errors), "validation failed");
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Object> attachments(Req r) {
        List<Object> out = new ArrayList<>();
        for (Object a : r.fields.get("attachments[]") instanceof List<?> list ? list : List.of()) {
            out.add(map("id", ids.incrementAndGet()));
            ((Map<String, Object>) out.get(out.size() - 1)).putAll((Map<String, Object>) a);
        }
        return out;
    }

    // ---- answers and logging ----

    private void reply(Req r, int code, Object json, String note) throws IOException {
        send(r, code, "application/json;charset=UTF-8", Json.write(json).getBytes(StandardCharsets.UTF_8), note);
    }

    /** A record post's answer: the marker in Content-Type, where the client reads it, and a JSON body. */
    private void answer(Req r, int code, String marker, Object json, String note) throws IOException {
        send(r, code, marker + ";charset=UTF-8", Json.write(json).getBytes(StandardCharsets.UTF_8), note);
    }

    private void send(Req r, int code, String type, byte[] body, String note) throws IOException {
        if (type != null) {
            r.ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || body.length == 0 || "HEAD".equals(r.method);
        r.ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            r.ex.getResponseBody().write(body);
        }
        StringBuilder line = new StringBuilder(r.method).append(' ').append(r.ex.getRequestURI());
        if (!r.fields.isEmpty()) {
            line.append(" {");
            r.fields.forEach((k, v) -> line.append(k).append('=').append(
                    k.equals("tokenPass") ? "***" : shorten(v instanceof String ? (String) v : Json.write(v)))
                    .append(", "));
            line.setLength(line.length() - 2);
            line.append('}');
        } else if (r.body.length > 0) {
            line.append(" [").append(r.body.length).append(" bytes]");
        }
        System.out.println(line.append(" -> ").append(code).append(' ').append(note));
        System.out.flush();
    }

    private static String shorten(String s) {
        String flat = s.replaceAll("\\s+", " ");
        return flat.length() > 60 ? flat.substring(0, 57) + "..." : flat;
    }

    // ---- parsing helpers ----

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Text parts as strings (in their charset, else UTF-8); file parts as lists of {name, content_type, size}. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> multipart(byte[] body, String contentType) {
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        String raw = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: same indexes
        String delim = b.find() ? "--" + b.group(1) : null;
        for (int pos = delim == null ? -1 : raw.indexOf(delim); pos >= 0; ) {
            int start = pos + delim.length() + 2;
            int next = raw.indexOf(delim, start);
            int headEnd = raw.indexOf("\r\n\r\n", start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = raw.substring(start, headEnd);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(head);
            String partType = type.find() ? type.group(1).trim() : null;
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (name.find() && file.find()) {
                ((List<Object>) out.computeIfAbsent(name.group(1), k -> new ArrayList<>())).add(map("name",
                        file.group(1), "content_type", partType == null ? "application/octet-stream" : partType,
                        "size", (long) data.length));
            } else if (name.find(0)) {
                Matcher cs = Pattern.compile("(?i)charset=([\\w-]+)").matcher(String.valueOf(partType));
                out.put(name.group(1), new String(data, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return out;
    }

    /** A seeded schema: column definitions (or a CREATE TABLE statement), or an object passed on. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> schemaOf(Object seed) {
        Map<String, Object> schema = seed instanceof Map ? new LinkedHashMap<>((Map<String, Object>) seed)
                : new LinkedHashMap<>(Map.of("parameter", String.valueOf(seed)));
        String parameter = str(schema.get("parameter")).trim();
        if (parameter.toUpperCase().startsWith("CREATE")) {
            parameter = parameter.substring(parameter.indexOf('(') + 1, parameter.lastIndexOf(')')).trim();
        }
        List<String> fields = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= parameter.length(); i++) {
            char c = i < parameter.length() ? parameter.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String column = parameter.substring(start, i).trim().split("\\s+")[0];
                if (!column.isEmpty() && !column.toUpperCase()
                        .matches("PRIMARY|UNIQUE|CHECK|FOREIGN|CONSTRAINT")) {
                    fields.add(column);
                }
                start = i + 1;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("fields", schema.containsKey("fields") ? schema.get("fields") : String.join(",", fields));
        out.put("parameter", parameter);
        if (schema.containsKey("indexConf")) {
            out.put("indexConf", schema.get("indexConf"));
        }
        return out;
    }

    private static Map<String, Object> publicRow(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.remove(MODIFIED);
        return out;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static long toLong(Object o, long fallback) {
        try {
            return o instanceof Number n ? n.longValue() : Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int toInt(Object o, int fallback) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, toLong(o, fallback)));
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as List, numbers as Long or BigDecimal. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) {
                throw j.error();
            }
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) {
                    return m;
                }
                do {
                    ws();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (take(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String lit : List.of("true", "false", "null")) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw error();
            }
            i = m.end();
            boolean integral = m.group(2) == null && m.group(3) == null && m.group().length() < 19;
            return integral ? (Object) Long.parseLong(m.group()) : new BigDecimal(m.group());
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw error();
            }
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return b.toString();
                }
                if (c < 0x20) {
                    throw error();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                int e = i + 1 < s.length() ? "\"\\/bfnrtu".indexOf(s.charAt(++i)) : -1;
                if (e < 0 || (e == 8 && !s.substring(i + 1, Math.min(i + 5, s.length())).matches("\\p{XDigit}{4}"))) {
                    throw error();
                }
                b.append(e == 8 ? (char) Integer.parseInt(s.substring(i + 1, i + 5), 16) : "\"\\/\b\f\n\r\t".charAt(e));
                i += e == 8 ? 4 : 0;
            }
            throw error();
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        private boolean take(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object o) {
            return write(new StringBuilder(), o).toString();
        }

        private static StringBuilder write(StringBuilder b, Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else if (o instanceof Map<?, ?> m) {
                b.append('{');
                m.forEach((k, v) -> write(b.append(b.charAt(b.length() - 1) == '{' ? "" : ","), String.valueOf(k))
                        .append(':').append(write(v)));
                b.append('}');
            } else if (o instanceof Collection<?> c) {
                b.append('[');
                c.forEach(v -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(write(v)));
                b.append(']');
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
                }
                b.append('"');
            }
            return b;
        }
    }
}
