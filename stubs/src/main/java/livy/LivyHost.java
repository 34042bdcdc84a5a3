package livy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * stubs: a plain stand-in for Livy, which drives a Spark cluster and is not rebuilt here. It serves
 * on loopback the REST calls that the library and livy-client-http make: sessions (kept with what
 * they were created with; statements are kept and reported, Spark code is not run), client sessions
 * with jar upload, batches (run for real: the batch's class from its file and jars as a local java
 * process) and the upload endpoints under /tmpfile/ of the platform's Livy set-up.
 * Arguments: [port, default 8998] [folder for uploaded files, default a new temporary folder].
 */
public class LivyHost
{
    private static final AtomicInteger ids = new AtomicInteger();

    private static final Map<Integer, JSONObject> sessions = new LinkedHashMap<Integer, JSONObject>();

    private static final Map<Integer, JSONObject> batches = new LinkedHashMap<Integer, JSONObject>();

    private static final Map<Integer, Process> processes = new HashMap<Integer, Process>();

    private static File staticDir;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8998;
        staticDir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("livy-host").toFile();
        staticDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LivyHost::handle);
        server.start();
        System.out.println("READY url=http://localhost:" + port + " staticpath=" + staticDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            answer = route(ex, body);
            if (answer instanceof Integer) {
                code = (Integer) answer;
                answer = code == 404 ? msg("not found") : null;
            }
        }
        catch (Exception e) {
            code = 400;
            answer = msg(String.valueOf(e));
        }
        byte[] out = answer == null ? new byte[0] : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject msg(String text) {
        JSONObject m = new JSONObject();
        m.put("msg", text);
        return m;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static synchronized Object route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        Map<String, String> q = query(ex);
        JSONObject json = body.length > 0 && !isMultipart(ex) ? JSON.parseObject(new String(body, StandardCharsets.UTF_8))
                : new JSONObject();
        if (p.length >= 3 && "tmpfile".equals(p[1])) {
            return tmpfile(p[2], q, ex, body);
        }
        if (p.length >= 2 && "batches".equals(p[1])) {
            if (p.length == 2 && "POST".equals(method)) {
                return createBatch(json);
            }
            // Livy answers GET /batches with a list of batches, but here a path with no id gives
            // 404. Any path below /batches/{id}, such as its state or log path, returns the whole
            // batch object.
            JSONObject batch = p.length > 2 ? batches.get(Integer.valueOf(p[2])) : null;
            if (batch == null) {
                return 404;
            }
            refresh(batch);
            if ("DELETE".equals(method)) {
                Process process = processes.remove(batch.getInteger("id"));
                if (process != null) {
                    process.destroy();
                }
                batches.remove(batch.getInteger("id"));
                return msg("deleted");
            }
            return batch;
        }
        if (p.length >= 2 && "sessions".equals(p[1])) {
            if (p.length == 2 && "GET".equals(method)) {
                return page(new ArrayList<Object>(sessions.values()), q, "sessions");
            }
            if (p.length == 2 && "POST".equals(method)) {
                return createSession(json);
            }
            JSONObject session = sessions.get(Integer.valueOf(p[2]));
            if (session == null) {
                return 404;
            }
            String sub = p.length > 3 ? p[3] : "";
            if (sub.isEmpty() && "DELETE".equals(method)) {
                sessions.remove(session.getInteger("id"));
                return msg("deleted");
            }
            if (sub.isEmpty() && "GET".equals(method)) {
                return session;
            }
            if ("connect".equals(sub)) {
                log(session, "client connected");
                return info(session);
            }
            if ("state".equals(sub)) {
                JSONObject state = new JSONObject();
                state.put("id", session.get("id"));
                state.put("state", session.get("state"));
                return state;
            }
            if ("log".equals(sub)) {
                JSONObject log = page(session.getJSONArray("log"), q, "log");
                log.put("id", session.get("id"));
                return log;
            }
            if ("upload-jar".equals(sub) || "upload-file".equals(sub)) {
                File dir = new File(staticDir, "session-" + session.get("id"));
                dir.mkdirs();
                String[] part = multipart(ex, body);
                // Livy adds an uploaded jar or file to the session's Spark context. Here it is
                // only written to the session's folder under staticDir, and its path is recorded
                // in the session's jars; nothing is loaded.
                Files.write(new File(dir, part[0]).toPath(), part[1].getBytes(StandardCharsets.ISO_8859_1));
                session.getJSONArray("jars").add(new File(dir, part[0]).getAbsolutePath());
                log(session, "uploaded " + part[0]);
                return null;
            }
            if ("statements".equals(sub)) {
                JSONArray statements = session.getJSONArray("statements");
                if (p.length > 4) {
                    int sid = Integer.parseInt(p[4]);
                    return sid < statements.size() ? statements.get(sid) : 404;
                }
                if ("POST".equals(method)) {
                    JSONObject statement = new JSONObject();
                    statement.put("id", statements.size());
                    statement.put("code", json.getString("code"));
                    // Livy moves a statement on to running and then available, with the result as
                    // its output. Here it stays "waiting" with a null output for as long as the
                    // session lives.
                    statement.put("state", "waiting");
                    statement.put("output", null);
                    statements.add(statement);
                    log(session, "statement " + statement.get("id") + " submitted");
                    return statement;
                }
                JSONObject list = new JSONObject();
                list.put("total_statements", statements.size());
                list.put("statements", statements);
                return list;
            }
        }
        return 404;
    }

    private static JSONObject page(List<Object> items, Map<String, String> q, String name) {
        int from = q.containsKey("from") ? Integer.parseInt(q.get("from")) : 0;
        int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : 100;
        int end = (int) Math.min(items.size(), (long) from + size);
        JSONObject page = new JSONObject();
        page.put("from", from);
        page.put("total", items.size());
        page.put(name, new ArrayList<Object>(items.subList(Math.min(from, items.size()), Math.max(end, Math.min(from, items.size())))));
        return page;
    }

    private static void log(JSONObject session, String line) {
        session.getJSONArray("log").add(line);
    }

    private static JSONObject createSession(JSONObject request) {
        int id = ids.getAndIncrement();
        JSONObject session = new JSONObject(new LinkedHashMap<String, Object>());
        session.put("id", id);
        session.put("name", request.getString("name"));
        session.put("appId", "local-session-" + id);
        session.put("owner", null);
        session.put("proxyUser", null);
        // Livy reports a new session as "starting" until its Spark context is up. This stub makes
        // the session "idle" at once.
        session.put("state", "idle");
        session.put("kind", request.containsKey("kind") ? request.getString("kind") : "shared");
        session.put("appInfo", new JSONObject());
        session.put("log", new JSONArray());
        for (String key : new String[] {"driverMemory", "executorMemory", "executorCores", "numExecutors", "conf" }) {
            if (request.containsKey(key)) {
                session.put(key, request.get(key));
            }
        }
        session.put("statements", new JSONArray());
        session.put("jars", new JSONArray());
        log(session, "session " + id + " created");
        sessions.put(id, session);
        return info(session);
    }

    /** The fields livy-client-http reads, and no others. */
    private static JSONObject info(JSONObject session) {
        JSONObject info = new JSONObject(new LinkedHashMap<String, Object>());
        for (String key : new String[] {"id", "name", "appId", "owner", "proxyUser", "state", "kind", "appInfo", "log" }) {
            info.put(key, session.get(key));
        }
        return info;
    }

    private static JSONObject createBatch(JSONObject request) throws IOException {
        int id = ids.getAndIncrement();
        List<String> classpath = new ArrayList<String>();
        classpath.add(local(request.getString("file")));
        JSONArray jars = request.getJSONArray("jars");
        for (int i = 0; jars != null && i < jars.size(); i++) {
            classpath.add(local(jars.getString(i)));
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, classpath));
        cmd.add(request.getString("className"));
        JSONArray args = request.getJSONArray("args");
        for (int i = 0; args != null && i < args.size(); i++) {
            cmd.add(args.getString(i));
        }
        File logFile = new File(staticDir, "batch-" + id + ".log");
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile).start();
        processes.put(id, process);
        JSONObject batch = new JSONObject(new LinkedHashMap<String, Object>());
        batch.put("id", id);
        batch.put("state", "starting");
        batch.put("appId", "local-batch-" + id);
        batch.put("appInfo", new JSONObject());
        batch.put("request", request);
        batch.put("log", new JSONArray());
        batches.put(id, batch);
        return batch;
    }

    private static void refresh(JSONObject batch) throws IOException {
        Process process = processes.get(batch.getInteger("id"));
        if (process == null) {
            return;
        }
        // A batch reads "starting" only until its first poll and "running" while its process
        // lives. Its log stays empty until the process exits, unlike Livy, which returns log lines
        // while the batch runs.
        if (process.isAlive()) {
            batch.put("state", "running");
        }
        else {
            batch.put("state", process.exitValue() == 0 ? "success" : "dead");
            File logFile = new File(staticDir, "batch-" + batch.get("id") + ".log");
            batch.put("log", Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8));
        }
    }

    private static String local(String path) {
        return path.startsWith("file:") ? path.substring("file:".length()) : path;
    }

    private static Object tmpfile(String action, Map<String, String> q, HttpExchange ex, byte[] body) throws IOException {
        JSONObject result = new JSONObject();
        if ("getstaticpath".equals(action)) {
            result.put("filepath", staticDir.getAbsolutePath());
        }
        else if ("upload-file".equals(action)) {
            File dir = new File(staticDir, q.get("rootpath"));
            dir.mkdirs();
            String[] part = multipart(ex, body);
            Files.write(new File(dir, q.get("filename")).toPath(), part[1].getBytes(StandardCharsets.ISO_8859_1));
            result.put("filepath", dir.getAbsolutePath());
        }
        else if ("deldir".equals(action)) {
            File dir = new File(staticDir, q.get("rootpath"));
            delete(dir);
            result.put("status", dir.exists() ? "fail" : "success");
        }
        else {
            return 404;
        }
        return result;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static boolean isMultipart(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("multipart/");
    }

    /** The first file part: {file name, content as ISO-8859-1 text (byte for byte)}. */
    private static String[] multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        int headerEnd = text.indexOf("\r\n\r\n", start);
        String headers = text.substring(start, headerEnd);
        int nameAt = headers.indexOf("filename=\"");
        String name = nameAt < 0 ? "upload" : headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
        int end = text.indexOf("\r\n" + boundary, headerEnd + 4);
        return new String[] {new File(name).getName(), text.substring(headerEnd + 4, end) };
    }
}
