/*
 * Runs a JDK HttpServer bound to 127.0.0.1. Its one synchronized handler sends paths containing
 * /rest/docs/ to api and every other path to content. Any exception becomes a 500 text answer, and
 * a HEAD request gets headers only. api decodes the Basic credential and requires the school code
 * from backend.properties. It then either serves the android calls, which need a listed api
 * password, or picks a family call by the first three letters of the login. Data is read fresh
 * from the data folder on each request, and changes are written back to state.properties. Because
 * the handler is synchronized, its reads and writes run one request at a time. start binds the
 * server and returns the instance, port reports the port it is bound to, and stop shuts it down.
 */
package com.dratavel.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the school backend the app talks to (the real one cannot be had). It serves, on
 * 127.0.0.1 only:
 * - /rest/docs/... : categories, catconfirm, msgs, isregistered, register, loginDetails,
 *   checkAnswer, setPasswordQuestionAnswerDetails, getdoc and ocpmRegister, worked out from the
 *   app's NetworkController, NetworkRequest, Restapi and Docs* screens. Every call carries
 *   "Authorization: Basic base64(school/login/password:phoneid/version)"; form values come as
 *   request headers.
 * - any other GET path: the file of that path under <data>/content (json files, icons, PDFs).
 *
 * All answers come from the data folder (see data/README.txt). What the app changes (phone ids,
 * passwords, questions, answers, registrations) is written to <data>/state.properties.
 *
 * Start:  java stubs/backend/com/dratavel/stubs/Backend.java 8765 stubs/backend/data
 * In tests: Backend b = Backend.start(0, dataDir); int port = b.port(); ... b.stop();
 */
public class Backend
{
    private final Path mData;
    private HttpServer mServer;
    private boolean mLog;

    private Backend(Path data)
    {
        mData = data;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) over the given data folder. */
    public static Backend start(int port, Path dataDir) throws IOException
    {
        Backend b = new Backend(dataDir);
        b.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.mServer.createContext("/", b::handle);
        b.mServer.start();
        return b;
    }

    /** The port the server is bound to. */
    public int port()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2) {
            System.err.println("usage: java Backend.java <port> <datafolder>");
            System.exit(2);
        }
        Backend b = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        b.mLog = true;
        System.out.println("Backend stand-in on http://127.0.0.1:" + b.port() + "/ data " + args[1]);
    }

    /* ----------------------------------------------------------------------------------------- */

    /** One answer: status, content type, body. */
    private static class Answer
    {
        int code;
        String type;
        byte[] body;
        String disposition;

        Answer(int code, String type, byte[] body)
        {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Answer text(int code, String s)
    {
        return new Answer(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer json(String s)
    {
        return new Answer(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        Answer a;
        try {
            int i = path.indexOf("/rest/docs/");
            if (i >= 0) {
                a = api(path.substring(i + "/rest/docs/".length()), ex.getRequestHeaders());
            } else {
                a = content(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = text(500, "error: " + e);
        }
        if (mLog) {
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + a.code);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", a.type);
        if (a.disposition != null) {
            h.set("Content-Disposition", a.disposition);
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            h.set("Content-Length", "" + a.body.length);
        }
        ex.sendResponseHeaders(a.code, (head || a.body.length == 0) ? -1 : a.body.length);
        if (!head && a.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(a.body);
            }
        }
        ex.close();
    }

    /** GET of a content file under <data>/content. */
    private Answer content(String path) throws IOException
    {
        Path root = mData.resolve("content").toAbsolutePath().normalize();
        Path f = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            return text(404, "not found");
        }
        return new Answer(200, typeOf(f.getFileName().toString()), Files.readAllBytes(f));
    }

    private static String typeOf(String name)
    {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    /* ----------------------------------------------------------------------------------------- */

    /** The decoded credential "school/login/password:phoneid/version". */
    private static class Cred
    {
        String school, login, password, phoneId;
    }

    private static Cred cred(Headers h)
    {
        String v = h.getFirst("Authorization");
        if (v == null || !v.startsWith("Basic ")) return null;
        String s;
        try {
            s = new String(Base64.getDecoder().decode(v.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The last ':' ends the password (the phone part has none; a login or password may).
        int colon = s.lastIndexOf(':');
        if (colon < 0) return null;
        String[] user = s.substring(0, colon).split("/", 3);
        if (user.length < 3) return null;
        String phone = s.substring(colon + 1);
        int slash = phone.lastIndexOf('/');
        Cred c = new Cred();
        c.school = user[0];
        c.login = user[1];
        c.password = user[2];
        c.phoneId = slash >= 0 ? phone.substring(0, slash) : phone;
        return c;
    }

    private Answer api(String name, Headers h) throws IOException
    {
        Properties conf = load("backend.properties");
        Cred c = cred(h);
        if (c == null || !c.school.equals(conf.getProperty("schoolcode"))) {
            return text(401, "unknown school or bad credentials");
        }
        if (c.login.equals("android")) {
            if (!list(conf.getProperty("apipasswords")).contains(c.password)) {
                return text(401, "bad api password");
            }
            switch (name) {
                case "categories": return categories();
                case "catconfirm": return catConfirm(h);
                case "msgs": return msgs(c, h, conf);
                case "ocpmRegister": return ocpmRegister(h);
                default: return text(404, "no such call");
            }
        }
        // Family documents: the login prefix says the step.
        String step = c.login.length() > 3 ? c.login.substring(0, 3) : "";
        String login = c.login.substring(step.length()).trim();
        Properties st = load("state.properties");
        Properties all = load("logins.properties");
        all.putAll(st);
        String key = loginKey(all, login);
        if (key == null) {
            return text(name.equals("isregistered") ? 404 : 401, "unknown login");
        }
        String password = all.getProperty(key + ".password", "");
        String sid = all.getProperty(key + ".studentid", "");
        String hid = all.getProperty(key + ".householdid", "");
        switch (step + name) {
            case "---isregistered":
                if (password.isEmpty()) return text(401, "no password yet");
                return text(200, all.getProperty(key + ".question", ""));
            case "v2-register":
                String otk = all.getProperty(key + ".otk", "");
                if (!password.isEmpty() || otk.isEmpty() || !otk.equals(c.password)) return text(401, "wrong key");
                return text(200, conf.getProperty("schoolcode") + "/" + sid + "/" + hid + "/ok");
            case "v3-loginDetails":
                if (password.isEmpty() || !password.equals(c.password)) return text(401, "wrong password");
                return json(detailsAndDocs(hid, sid));
            case "---checkAnswer":
                String answer = all.getProperty(key + ".answer", "");
                if (password.isEmpty() || answer.isEmpty() || !same(hid, h.getFirst("householdid"))
                        || !answer.trim().equalsIgnoreCase(nz(h.getFirst("answer")).trim())) {
                    return text(401, "wrong answer");
                }
                return text(200, sid);
            case "vs-setPasswordQuestionAnswerDetails":
                String pw = nz(h.getFirst("password")).trim();
                String q = nz(h.getFirst("question")).trim();
                String an = nz(h.getFirst("answer")).trim();
                if (!sid.equals(c.password) || !same(hid, h.getFirst("householdid"))) return text(401, "not allowed");
                if (q.isEmpty() || an.isEmpty()) return text(400, "question and answer needed");
                if (weak(pw)) return text(406, "weak password");
                st.setProperty(key + ".password", pw);
                st.setProperty(key + ".question", q);
                st.setProperty(key + ".answer", an);
                save(st);
                return json(detailsAndDocs(hid, sid));
            case "vs-getdoc":
                return getDoc(h, c, password, hid);
            default:
                return text(404, "no such call");
        }
    }

    private Answer categories() throws IOException
    {
        Properties p = load("categories.properties");
        List<String> ids = ids(p, "cat.");
        ids.sort((x, y) -> Integer.compare(num(p.getProperty("cat." + x + ".order")), num(p.getProperty("cat." + y + ".order"))));
        StringBuilder sb = new StringBuilder("[");
        for (String id : ids) {
            String k = "cat." + id + ".";
            String confirm = p.getProperty(k + "confirmcode", "");
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"categoryName\":").append(q(p.getProperty(k + "name")))
              .append(",\"categoryCode\":").append(id)
              .append(",\"categoryOrder\":").append(num(p.getProperty(k + "order")))
              .append(",\"categoryFilter\":").append(q(p.getProperty(k + "filter")))
              .append(",\"categoryGroups\":").append(q(p.getProperty(k + "groups")))
              .append(",\"categoryConfirmCode\":").append(q(confirm))
              .append(",\"authType\":").append(num(p.getProperty(k + "authtype")))
              .append(",\"status\":").append(num(p.getProperty(k + "status")))
              .append(",\"confirmCode\":").append(!confirm.isEmpty())
              .append('}');
        }
        return json(sb.append(']').toString());
    }

    private Answer catConfirm(Headers h) throws IOException
    {
        Properties p = load("categories.properties");
        String code = p.getProperty("cat." + nz(h.getFirst("catcode")).trim() + ".confirmcode", "");
        if (!code.isEmpty() && code.equals(nz(h.getFirst("confirmcode")).trim())) {
            return text(200, "");
        }
        return text(401, "wrong confirm code");
    }

    /**
     * Messages whose tags meet the "tags" header and whose user-type mask meets "userTypes".
     * The header is "<prefix>,<prefix>_ED_<phoneid>,<prefix>_lo_en,...,<prefix>_<pushtag>"; the
     * text before the first '_' is the app prefix and is dropped, so message tags are written
     * without it ("1", "2_Year7", "ED_1001"); "*" reaches everyone.
     */
    private Answer msgs(Cred c, Headers h, Properties conf) throws IOException
    {
        String phoneId = c.phoneId;
        if (phoneId.isEmpty() || phoneId.equals("null") || phoneId.equals("0")) {
            Properties st = load("state.properties");
            int next = num(st.getProperty("nextphoneid", conf.getProperty("firstphoneid", "1001")));
            phoneId = "" + next;
            st.setProperty("nextphoneid", "" + (next + 1));
            st.setProperty("phone." + phoneId, (nz(h.getFirst("udid")) + " " + nz(h.getFirst("model"))).trim());
            save(st);
        }
        Set<String> tags = new HashSet<>();
        for (String t : list(h.getFirst("tags"))) {
            int u = t.indexOf('_');
            if (u >= 0) tags.add(t.substring(u + 1));
        }
        int userTypes = num(h.getFirst("userTypes"));
        Properties p = load("messages.properties");
        StringBuilder sb = new StringBuilder();
        for (String id : ids(p, "msg.")) {
            String k = "msg." + id + ".";
            List<String> mt = list(p.getProperty(k + "tags"));
            int mask = num(p.getProperty(k + "usertypes"));
            boolean tagged = mt.contains("*");
            for (String t : mt) tagged |= tags.contains(t);
            if (!tagged || (mask != 0 && (mask & userTypes) == 0)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"msgId\":").append(id);
            for (String f : new String[] { "title", "message", "date", "time", "startDate", "endDate", "linkUrl" }) {
                String v = p.getProperty(k + f, "");
                sb.append(",\"").append(f).append("\":").append(v.isEmpty() ? "\"\"" : q(v));
            }
            sb.append(",\"status\":0}");
        }
        return json("{\"phoneId\":" + q(phoneId) + ",\"sendEnabled\":\"false\",\"msgs\":[" + sb + "]}");
    }

    private Answer ocpmRegister(Headers h) throws IOException
    {
        String regId = nz(h.getFirst("regid")).trim();
        Properties p = load("registrations.properties");
        String k = "reg." + regId + ".";
        if (regId.isEmpty() || p.getProperty(k + "siteName") == null) {
            return text(401, "unknown registration id");
        }
        Properties st = load("state.properties");
        st.setProperty("registered." + regId, nz(h.getFirst("firstname")) + " " + nz(h.getFirst("lastname"))
                + " <" + nz(h.getFirst("email")) + "> " + nz(h.getFirst("contactno")));
        save(st);
        return json("{\"siteName\":" + q(p.getProperty(k + "siteName")) + ",\"sitePrefix\":" + q(p.getProperty(k + "sitePrefix"))
                + ",\"siteId\":" + num(p.getProperty(k + "siteId")) + "}");
    }

    /** The PDF of a document of the login's household; the password is the document's student id. */
    private Answer getDoc(Headers h, Cred c, String password, String hid) throws IOException
    {
        Properties p = load("documents.properties");
        String k = "doc." + nz(h.getFirst("docid")).trim() + ".";
        String path = p.getProperty(k + "path");
        if (password.isEmpty() || path == null || !hid.equals(p.getProperty(k + "householdid"))
                || !c.password.equals(p.getProperty(k + "studentid"))) {
            return path == null ? text(404, "no such document") : text(401, "not allowed");
        }
        String docPath = h.getFirst("docpath");
        Path f = mData.resolve("docs").resolve(path);
        if ((docPath != null && !docPath.equals(path)) || !Files.isRegularFile(f)) {
            return text(404, "no such document");
        }
        Answer a = new Answer(200, "application/pdf", Files.readAllBytes(f));
        // NetworkRequest uses the raw value as the cache file name and puts it into JSON text
        a.disposition = f.getFileName().toString();
        return a;
    }

    /** DetailsAndDocs JSON: the household's documents and the ids. */
    private String detailsAndDocs(String hid, String sid) throws IOException
    {
        Properties p = load("documents.properties");
        StringBuilder sb = new StringBuilder();
        for (String id : ids(p, "doc.")) {
            String k = "doc." + id + ".";
            if (!hid.equals(p.getProperty(k + "householdid"))) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"docId\":").append(id)
              .append(",\"docTitle\":").append(q(p.getProperty(k + "title")))
              .append(",\"docPath\":").append(q(p.getProperty(k + "path")))
              .append(",\"docDate\":").append(q(p.getProperty(k + "date")))
              .append(",\"studentName\":").append(q(p.getProperty(k + "studentname")))
              .append(",\"familyId\":").append(num(hid))
              .append(",\"studentId\":").append(num(p.getProperty(k + "studentid")))
              .append('}');
        }
        return "{\"docs\":[" + sb + "],\"householdId\":" + num(hid) + ",\"studentId\":" + num(sid) + "}";
    }

    /* ----------------------------------------------------------------------------------------- */

    private Properties load(String file) throws IOException
    {
        Properties p = new Properties();
        Path f = mData.resolve(file);
        if (Files.isRegularFile(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private void save(Properties st) throws IOException
    {
        try (Writer w = Files.newBufferedWriter(mData.resolve("state.properties"), StandardCharsets.UTF_8)) {
            st.store(w, "Written by the backend stand-in: phone ids, passwords, registrations");
        }
    }

    /** "login.<name>" for the login named name (case ignored), or null. */
    private static String loginKey(Properties p, String name)
    {
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("login.") && k.endsWith(".studentid")) {
                String n = k.substring(6, k.length() - ".studentid".length());
                if (n.equalsIgnoreCase(name)) return "login." + n;
            }
        }
        return null;
    }

    /** The ids X of keys "<prefix>X.field", in numeric order. */
    private static List<String> ids(Properties p, String prefix)
    {
        Set<String> s = new TreeSet<>(Comparator.comparingLong(Backend::lnum).thenComparing(x -> x));
        for (String k : p.stringPropertyNames()) {
            int dot = k.lastIndexOf('.');
            if (k.startsWith(prefix) && dot > prefix.length()) s.add(k.substring(prefix.length(), dot));
        }
        return new ArrayList<>(s);
    }

    private static List<String> list(String s)
    {
        List<String> l = new ArrayList<>();
        if (s != null) {
            for (String t : s.split(",")) {
                if (!t.trim().isEmpty()) l.add(t.trim());
            }
        }
        return l;
    }

    /** A header id matches when absent or "0" (not known to the app yet) or equal. */
    private static boolean same(String id, String header)
    {
        String v = nz(header).trim();
        return v.isEmpty() || v.equals("0") || v.equals(id);
    }

    private static boolean weak(String pw)
    {
        String l = pw.toLowerCase();
        return pw.length() < 8 || l.startsWith("password") || l.equals("12345678") || l.equals("qwertyui");
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }

    private static int num(String s)
    {
        return (int) lnum(s);
    }

    private static long lnum(String s)
    {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A JSON string, or null for an absent or empty value. */
    private static String q(String s)
    {
        if (s == null || s.isEmpty()) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
