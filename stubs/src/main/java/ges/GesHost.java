/*
 * Serves a JSON API over HTTPS on localhost, using a key pair made with the JDK keytool at start;
 * its certificate also goes into a trust store named on the READY line. A request to
 * /v3/auth/tokens returns a random token in X-Subject-Token when user, password, domain, project
 * id and project name match the arguments or their defaults. Every other request needs a known
 * X-Auth-Token and a path under a fixed prefix holding the project id, then a graph name. Each
 * graph name gets an in-memory TinkerGraph on first use, and calls on one graph run one at a time.
 * Any exception answers 400 with an errorCode and errorMessage body.
 */
package ges;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.tinkerpop.gremlin.groovy.jsr223.GremlinGroovyScriptEngine;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * stubs: a stand-in for GES, a hosted graph service that cannot be had here. It serves over HTTPS
 * (a self-signed certificate made at start; clients trust it through the trust store named on the
 * READY line) the token endpoint and the graph endpoints that the library calls, keeping each graph
 * in a TinkerGraph and evaluating gremlin with gremlin-groovy.
 * Arguments: [port 8443] [user] [password] [domain] [project id] [project name]; the defaults are
 * those of the shipped epointframe.properties.
 */
public class GesHost
{
    private static String[] account;

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private static final Map<String, TinkerGraph> graphs = new ConcurrentHashMap<String, TinkerGraph>();

    private static final Map<String, Map<String, Object>> labels = new ConcurrentHashMap<String, Map<String, Object>>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String[] defaults = {"gesuser", "gespassword", "gesdomain", "gesproject", "localproject" };
        account = new String[5];
        for (int i = 0; i < 5; i++) {
            account[i] = args.length > i + 1 ? args[i + 1] : defaults[i];
        }
        File dir = java.nio.file.Files.createTempDirectory("ges-host").toFile();
        File keystore = new File(dir, "ges.p12");
        File truststore = new File(dir, "trust.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "ges", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        File cert = new File(dir, "ges.cer");
        run(keytool, "-exportcert", "-alias", "ges", "-keystore", keystore.getPath(), "-storepass", "changeit",
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "ges", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", truststore.getPath(), "-storepass", "changeit");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GesHost::handle);
        server.start();
        System.out.println("READY url=https://localhost:" + port + " truststore=" + truststore.getPath()
                + " truststorepassword=changeit");
        Thread.currentThread().join();
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/v3/auth/tokens")) {
                String token = token(body);
                if (token == null) {
                    code = 401;
                    answer = error("APIGW.0301", "Incorrect IAM authentication information");
                }
                else {
                    ex.getResponseHeaders().add("X-Subject-Token", token);
                    code = 201;
                    answer = new JSONObject();
                }
            }
            else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")))) {
                code = 401;
                answer = error("GES.8000", "token invalid");
            }
            else {
                String prefix = "/ges/v1.0/" + account[3] + "/graphs/";
                if (!path.startsWith(prefix)) {
                    code = 404;
                    answer = error("GES.8001", "no such project or path");
                }
                else {
                    String rest = path.substring(prefix.length());
                    String graphName = rest.substring(0, rest.indexOf('/'));
                    String action = rest.substring(rest.indexOf('/')) + "?" + ex.getRequestURI().getQuery();
                    answer = graphCall(graphName, action, body);
                }
            }
        }
        catch (Exception e) {
            code = 400;
            answer = error("GES.8011", String.valueOf(e.getMessage()));
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String code, String msg) {
        JSONObject err = new JSONObject();
        err.put("errorCode", code);
        err.put("errorMessage", msg);
        return err;
    }

    /** A new token when user, password, domain and project match the start arguments. */
    private static String token(JSONObject body) {
        JSONObject auth = body.getJSONObject("auth");
        JSONObject user = auth.getJSONObject("identity").getJSONObject("password").getJSONObject("user");
        JSONObject project = auth.getJSONObject("scope").getJSONObject("project");
        if (!account[0].equals(user.getString("name")) || !account[1].equals(user.getString("password"))
                || !account[2].equals(user.getJSONObject("domain").getString("name"))
                || !account[3].equals(project.getString("id")) || !account[4].equals(project.getString("name"))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static Object graphCall(String graphName, String action, JSONObject body) throws Exception {
        TinkerGraph graph = graphs.computeIfAbsent(graphName, n -> TinkerGraph.open());
        JSONObject result = new JSONObject();
        synchronized (graph) {
            if (action.startsWith("/schema/labels?")) {
                labels.computeIfAbsent(graphName, n -> new ConcurrentHashMap<String, Object>())
                        .put(body.getString("name"), body.getJSONArray("properties"));
                result.put("result", "success");
            }
            else if (action.equals("/vertices/action?action_id=batch-add")) {
                for (Object o : body.getJSONArray("vertices")) {
                    JSONObject v = (JSONObject) o;
                    if (graph.traversal().V(v.getString("vertex")).hasNext()) {
                        throw new IllegalArgumentException("vertex exists: " + v.getString("vertex"));
                    }
                    Vertex vertex = graph.addVertex(org.apache.tinkerpop.gremlin.structure.T.id, v.getString("vertex"),
                            org.apache.tinkerpop.gremlin.structure.T.label, v.getString("label"));
                    setProperties(vertex, v.getJSONObject("properties"));
                }
                result.put("result", "success");
            }
            else if (action.equals("/vertices/properties/action?action_id=batch-update")) {
                for (Object o : body.getJSONArray("vertices")) {
                    JSONObject v = (JSONObject) o;
                    setProperties(graph.vertices(v.getString("vertex")).next(), v.getJSONObject("properties"));
                }
                result.put("result", "success");
            }
            else if (action.equals("/vertices/action?action_id=batch-delete")) {
                for (Object id : body.getJSONArray("vertices")) {
                    graph.vertices(id).forEachRemaining(Vertex::remove);
                }
                result.put("result", "success");
            }
            else if (action.equals("/edges/action?action_id=batch-add")) {
                for (Object o : body.getJSONArray("edges")) {
                    JSONObject e = (JSONObject) o;
                    Iterator<Vertex> source = graph.vertices(e.getString("source"));
                    Iterator<Vertex> target = graph.vertices(e.getString("target"));
                    if (!source.hasNext() || !target.hasNext()) {
                        continue; // createNotExists false: edges between missing vertices are not made
                    }
                    Vertex from = source.next();
                    Vertex to = target.next();
                    Edge edge = null;
                    for (Iterator<Edge> it = from.edges(Direction.OUT, e.getString("label")); it.hasNext();) {
                        Edge candidate = it.next();
                        if (candidate.inVertex().equals(to)) {
                            edge = candidate;
                        }
                    }
                    if (edge == null) {
                        edge = from.addEdge(e.getString("label"), to);
                    }
                    JSONObject props = e.getJSONObject("properties");
                    for (String key : props == null ? new java.util.HashSet<String>() : props.keySet()) {
                        edge.property(key, props.get(key));
                    }
                }
                result.put("result", "success");
            }
            else if (action.equals("/edges/action?action_id=batch-delete")) {
                for (Object o : body.getJSONArray("edges")) {
                    JSONObject e = (JSONObject) o;
                    graph.traversal().V(e.getString("source")).outE().where(
                            org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__.inV().hasId(e.getString("target")))
                            .drop().iterate();
                }
                result.put("result", "success");
            }
            else if (action.equals("/action?action_id=execute-gremlin-query")) {
                result.put("data", gremlin(graph, body.getString("command")));
            }
            else {
                throw new IllegalArgumentException("unknown call " + action);
            }
        }
        return result;
    }

    private static void setProperties(Vertex vertex, JSONObject props) {
        for (String key : props == null ? new java.util.HashSet<String>() : props.keySet()) {
            Object value = props.get(key);
            if (value instanceof List) {
                vertex.properties(key).forEachRemaining(VertexProperty::remove);
                for (Object item : (List<?>) value) {
                    vertex.property(VertexProperty.Cardinality.list, key, item);
                }
            }
            else {
                vertex.property(VertexProperty.Cardinality.single, key, value);
            }
        }
    }

    /** Vertex results under "vertices", any other values under "results". */
    private static JSONObject gremlin(Graph graph, String command) throws Exception {
        GremlinGroovyScriptEngine engine = new GremlinGroovyScriptEngine();
        javax.script.Bindings bindings = engine.createBindings();
        bindings.put("graph", graph);
        bindings.put("g", graph.traversal());
        Object value = engine.eval(command, bindings);
        List<Object> items = IteratorUtils.asList(value);
        JSONObject data = new JSONObject();
        if (!items.isEmpty() && items.stream().allMatch(i -> i instanceof Vertex)) {
            JSONArray vertices = new JSONArray();
            for (Object item : items) {
                Vertex v = (Vertex) item;
                JSONObject json = new JSONObject();
                json.put("id", v.id());
                json.put("label", v.label());
                JSONObject props = new JSONObject();
                v.keys().forEach(k -> {
                    List<Object> values = new ArrayList<Object>();
                    v.properties(k).forEachRemaining(p -> values.add(p.value()));
                    props.put(k, values);
                });
                json.put("properties", props);
                vertices.add(json);
            }
            data.put("vertices", vertices);
        }
        else {
            JSONArray results = new JSONArray();
            for (Object item : items) {
                results.add(item instanceof Edge ? ((Edge) item).id().toString() : item);
            }
            data.put("results", results);
        }
        return data;
    }
}
