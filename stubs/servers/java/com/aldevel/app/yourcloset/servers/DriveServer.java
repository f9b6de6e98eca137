// Stands in for Google Drive REST API v3 (https://www.googleapis.com/drive/v3/...): the files calls the app's
// Drive client makes (list, create and update with media upload, get with alt=media, delete), on files it keeps in memory.
// Plain JDK com.sun.net.httpserver on loopback; each OAuth bearer token is one account with its own files.
package com.aldevel.app.yourcloset.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Files live per account (the bearer token) in creation order. A file created with parents ["appDataFolder"] is in
 * the appDataFolder space, any other in the drive space; a list searches only the spaces asked for. Uploads take
 * uploadType=media, multipart and resumable (the Java client's default); downloads honour Range. Responses keep
 * only the fields the request names, as Drive does.
 */
public final class DriveServer {

    private static final String FILE_DEFAULT_FIELDS = "kind,id,name,mimeType";

    private static final class DriveFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name = "Untitled";
        String mimeType = "application/octet-stream";
        /**
         * A file created without parents lists the alias "root" here, where Drive lists the real
         * id of the user's My Drive folder.
         */
        List<String> parents = Collections.singletonList("root");
        byte[] content = new byte[0];
        long modifiedTime = System.currentTimeMillis();
    }

    /** A resumable upload between its start and its last byte. */
    private static final class Upload {
        String account;
        String fileId; // null: create
        Map<String, Object> metadata;
        String fields;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** An answer in Drive's error format. */
    private static final class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final Map<String, Map<String, DriveFile>> accounts = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> uploaded = new ArrayList<>();
    private HttpServer server;

    /** Starts listening on loopback; port 0 takes a free one. */
    public DriveServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** What the app puts in its "drive_root_url" setting, like https://www.googleapis.com/ . */
    public String rootUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Names of the files all accounts hold, in creation order. */
    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Map<String, DriveFile> files : accounts.values()) {
            for (DriveFile f : files.values()) {
                names.add(f.name);
            }
        }
        return names;
    }

    /** Names of the files whose content was sent since the last call, in order, and forgets them. */
    public synchronized List<String> takeUploads() {
        List<String> sent = new ArrayList<>(uploaded);
        uploaded.clear();
        return sent;
    }

    public static void main(String[] args) throws IOException {
        DriveServer drive = new DriveServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Google Drive v3 stand-in at " + drive.rootUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override.toUpperCase();
            }
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/download/")) {
                path = path.substring(9); // the client's media downloads: /download/drive/v3/files/{id}?alt=media
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                throw new DriveError(401, "required", "Login Required.");
            }
            // Any non-empty bearer token is taken as-is and names its own account with its own
            // files, unlike Drive, which checks the token with Google's OAuth service and answers
            // 401 for an unknown one.
            String account = auth.substring(7);
            byte[] body = readBody(ex);
            synchronized (this) {
                if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    sendJson(ex, 200, list(account, q));
                } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                    DriveFile f = file(account, path.substring(16));
                    if ("media".equals(q.get("alt"))) {
                        sendMedia(ex, f);
                    } else {
                        sendJson(ex, 200, select(fileJson(f), q.getOrDefault("fields", FILE_DEFAULT_FIELDS)));
                    }
                } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
                    files(account).remove(file(account, path.substring(16)).id);
                    ex.sendResponseHeaders(204, -1);
                } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && q.containsKey("upload_id")) {
                    resumeUpload(ex, account, q.get("upload_id"), body);
                } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                    upload(ex, account, null, q, body);
                } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
                    upload(ex, account, file(account, path.substring(23)).id, q, body);
                } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                    store(ex, account, null, json(body), null, q.get("fields"));
                } else if (path.startsWith("/drive/v3/files/") && method.equals("PATCH")) {
                    store(ex, account, file(account, path.substring(16)).id, json(body), null, q.get("fields"));
                } else {
                    throw new DriveError(404, "notFound", "Not Found: " + method + " " + path);
                }
            }
        } catch (DriveError e) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("domain", "global");
            detail.put("reason", e.reason);
            detail.put("message", e.getMessage());
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("errors", Collections.singletonList(detail));
            error.put("code", e.code);
            error.put("message", e.getMessage());
            sendJson(ex, e.code, Collections.singletonMap("error", error));
        } catch (RuntimeException e) {
            sendJson(ex, 500, Collections.singletonMap("error", Collections.singletonMap("message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> list(String account, Map<String, String> q) throws DriveError {
        List<String> spaces = Arrays.asList(q.getOrDefault("spaces", "drive").split(","));
        List<String[]> terms = parseQuery(q.get("q"));
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile f : files(account).values()) {
            if (spaces.contains(spaceOf(f)) && matches(f, terms)) {
                found.add(f);
            }
        }
        int pageSize = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 100;
        int start = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int end = Math.min(found.size(), start + pageSize);
        List<Object> page = new ArrayList<>();
        for (DriveFile f : found.subList(Math.min(start, end), end)) {
            page.add(fileJson(f));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("kind", "drive#fileList");
        if (end < found.size()) {
            result.put("nextPageToken", String.valueOf(end));
        }
        result.put("incompleteSearch", false);
        result.put("files", page);
        return select(result, q.getOrDefault("fields", "kind,nextPageToken,incompleteSearch,files(" + FILE_DEFAULT_FIELDS + ")"));
    }

    /** The q forms Drive takes for names and types: terms "name = 'x'", "mimeType != 'x'" joined by "and". */
    private static List<String[]> parseQuery(String q) throws DriveError {
        List<String[]> terms = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return terms;
        }
        String s = q.trim();
        while (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        // Only name and mimeType terms with = or != joined by "and" are understood, so a term such
        // as "trashed = false", "name contains 'x'" or "'id' in parents", or any "or" or "not", is
        // answered with 400 here, while Drive accepts them.
        for (String term : s.split("\\s+and\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\(?\\s*(name|mimeType)\\s*(=|!=)\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*\\)?").matcher(term.trim());
            if (!m.matches()) {
                throw new DriveError(400, "invalid", "Invalid Value");
            }
            terms.add(new String[]{m.group(1), m.group(2), m.group(3).replaceAll("\\\\(.)", "$1")});
        }
        return terms;
    }

    private static boolean matches(DriveFile f, List<String[]> terms) {
        for (String[] t : terms) {
            String value = t[0].equals("name") ? f.name : f.mimeType;
            if (value.equals(t[2]) != t[1].equals("=")) {
                return false;
            }
        }
        return true;
    }

    /** files.create (fileId null) or files.update with uploadType media, multipart or resumable. */
    private void upload(HttpExchange ex, String account, String fileId, Map<String, String> q, byte[] body)
            throws DriveError, IOException {
        String type = q.get("uploadType");
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if ("media".equals(type)) {
            // The media request's own Content-Type is not used as the file's type, so the file
            // keeps application/octet-stream unless the metadata names one, unlike Drive, which
            // takes the uploaded media's Content-Type as mimeType when the metadata gives none.
            store(ex, account, fileId, new HashMap<String, Object>(), body, q.get("fields"));
        } else if ("multipart".equals(type)) {
            List<byte[]> parts = multipart(contentType, body);
            if (parts.size() != 2) {
                throw new DriveError(400, "badContent", "Multipart upload needs metadata and media parts");
            }
            store(ex, account, fileId, json(parts.get(0)), parts.get(1), q.get("fields"));
        } else if ("resumable".equals(type)) {
            Upload upload = new Upload();
            upload.account = account;
            upload.fileId = fileId;
            upload.metadata = json(body);
            upload.fields = q.get("fields");
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            ex.sendResponseHeaders(200, -1);
        } else {
            throw new DriveError(400, "invalid", "Invalid upload type: " + type);
        }
    }

    /** One chunk of a resumable upload, "Content-Range: bytes a-b/total" (or "bytes * /total"). */
    private void resumeUpload(HttpExchange ex, String account, String uploadId, byte[] body) throws DriveError, IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null || !upload.account.equals(account)) {
            throw new DriveError(404, "notFound", "Upload not found: " + uploadId);
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        if (range != null && !range.endsWith("/*")) {
            total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
        }
        if (range != null && !range.startsWith("bytes */")) {
            long first = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (first != upload.received.size()) {
                throw new DriveError(400, "badContent", "Chunk starts at " + first + ", expected " + upload.received.size());
            }
        }
        upload.received.write(body);
        if (range != null && total != upload.received.size()) {
            if (upload.received.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            }
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        store(ex, account, upload.fileId, upload.metadata, upload.received.toByteArray(), upload.fields);
    }

    /** Creates (fileId null) or updates a file from its metadata and, when given, its new content. */
    private void store(HttpExchange ex, String account, String fileId, Map<String, Object> metadata, byte[] content,
                       String fields) throws DriveError, IOException {
        DriveFile f;
        if (fileId == null) {
            f = new DriveFile();
            if (metadata.get("parents") instanceof List) {
                List<String> parents = new ArrayList<>();
                for (Object p : (List<?>) metadata.get("parents")) {
                    parents.add(String.valueOf(p));
                }
                f.parents = parents;
            }
        } else {
            f = file(account, fileId);
            if (metadata.containsKey("parents")) {
                throw new DriveError(403, "fieldNotWritable", "The resource body includes fields which are not directly writable.");
            }
        }
        // Only name, mimeType and, on create, parents are read from the metadata; other writable
        // Drive fields such as description, appProperties or modifiedTime are dropped here, while
        // Drive stores them, and modifiedTime is always the server's clock.
        if (metadata.get("name") != null) {
            f.name = String.valueOf(metadata.get("name"));
        }
        if (metadata.get("mimeType") != null) {
            f.mimeType = String.valueOf(metadata.get("mimeType"));
        }
        if (content != null) {
            f.content = content;
            uploaded.add(f.name);
        }
        f.modifiedTime = System.currentTimeMillis();
        files(account).put(f.id, f);
        sendJson(ex, 200, select(fileJson(f), fields != null ? fields : FILE_DEFAULT_FIELDS));
    }

    private Map<String, DriveFile> files(String account) {
        return accounts.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    private DriveFile file(String account, String id) throws DriveError {
        DriveFile f = files(account).get(id);
        if (f == null) {
            throw new DriveError(404, "notFound", "File not found: " + id + ".");
        }
        return f;
    }

    private static String spaceOf(DriveFile f) {
        return f.parents.contains("appDataFolder") ? "appDataFolder" : "drive";
    }

    private static Map<String, Object> fileJson(DriveFile f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        m.put("id", f.id);
        m.put("name", f.name);
        m.put("mimeType", f.mimeType);
        m.put("parents", f.parents);
        m.put("spaces", Collections.singletonList(spaceOf(f)));
        m.put("md5Checksum", md5(f.content));
        m.put("size", String.valueOf(f.content.length));
        m.put("modifiedTime", java.time.Instant.ofEpochMilli(f.modifiedTime).toString());
        return m;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the fields a partial-response selector names, e.g. "nextPageToken, files(id, name,md5Checksum)". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(Map<String, Object> json, String fields) {
        // "*" gives only the nine fields fileJson builds, far fewer than the full file resource
        // Drive returns for that selector.
        if (fields.trim().equals("*")) {
            return json;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                start = i + 1;
                String sub = null;
                if (field.contains("(")) {
                    sub = field.substring(field.indexOf('(') + 1, field.lastIndexOf(')'));
                    field = field.substring(0, field.indexOf('(')).trim();
                }
                Object value = json.get(field);
                if (value instanceof List && sub != null) {
                    List<Object> items = new ArrayList<>();
                    for (Object item : (List<Object>) value) {
                        items.add(item instanceof Map ? select((Map<String, Object>) item, sub) : item);
                    }
                    value = items;
                }
                // A field name the object lacks is silently left out here, where Drive answers 400
                // for a selector naming a field that does not exist.
                if (value != null) {
                    out.put(field, value);
                }
            }
        }
        return out;
    }

    private static void sendMedia(HttpExchange ex, DriveFile f) throws IOException {
        byte[] content = f.content;
        ex.getResponseHeaders().set("Content-Type", f.mimeType);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] ends = range.substring(6).split("-", -1);
            int first = Integer.parseInt(ends[0]);
            int last = ends[1].isEmpty() ? content.length - 1 : (int) Math.min(Long.parseLong(ends[1]), content.length - 1);
            // A range starting past the end of the content falls through to a 200 with the whole
            // file here, unlike Drive, which answers 416 for a range it cannot satisfy.
            if (first < content.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
                ex.sendResponseHeaders(206, last - first + 1);
                ex.getResponseBody().write(content, first, last - first + 1);
                return;
            }
        }
        ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        ex.getResponseBody().write(content);
    }

    private static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, json);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                writeJson(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }

    /** A request's JSON object (file metadata); an empty body is an empty object. */
    private static Map<String, Object> json(byte[] body) throws DriveError {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) {
            return new HashMap<>();
        }
        int[] pos = {0};
        Object v = parse(s, pos);
        if (!(v instanceof Map)) {
            throw new DriveError(400, "parseError", "Parse Error");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) v;
        return map;
    }

    private static Object parse(String s, int[] pos) throws DriveError {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) {
            throw new DriveError(400, "parseError", "Parse Error");
        }
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            skipSpace(s, pos);
            while (s.charAt(pos[0]) != '}') {
                String key = (String) parse(s, pos);
                skipSpace(s, pos);
                pos[0]++; // ':'
                map.put(key, parse(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                    skipSpace(s, pos);
                }
            }
            pos[0]++;
            return map;
        } else if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            skipSpace(s, pos);
            while (s.charAt(pos[0]) != ']') {
                list.add(parse(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                    skipSpace(s, pos);
                }
            }
            pos[0]++;
            return list;
        } else if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos[0]++;
            while (s.charAt(pos[0]) != '"') {
                char ch = s.charAt(pos[0]++);
                if (ch == '\\') {
                    ch = s.charAt(pos[0]++);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                        pos[0] += 4;
                    } else if (ch == 'n') {
                        ch = '\n';
                    } else if (ch == 't') {
                        ch = '\t';
                    } else if (ch == 'r') {
                        ch = '\r';
                    } else if (ch == 'b') {
                        ch = '\b';
                    } else if (ch == 'f') {
                        ch = '\f';
                    }
                }
                sb.append(ch);
            }
            pos[0]++;
            return sb.toString();
        } else {
            int start = pos[0];
            while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String word = s.substring(start, pos[0]);
            return word.equals("null") ? null : word.equals("true") ? Boolean.TRUE
                    : word.equals("false") ? Boolean.FALSE : (Object) Double.valueOf(word);
        }
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    /** The parts of a multipart/related body, headers dropped. */
    private static List<byte[]> multipart(String contentType, byte[] body) throws DriveError {
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || b < 0) {
            throw new DriveError(400, "badContent", "Expected a multipart/related body");
        }
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new DriveError(400, "badContent", "Malformed multipart body");
            }
            parts.add(Arrays.copyOfRange(body, headersEnd + 4, next));
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        return body;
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

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
