/*
 * Exercises the Livy REST, batch and launcher helpers against a StubHost livy, which reports its
 * URL and the static folder where uploads land. restApi walks one session's lifecycle through
 * EpointLivyRestApiUtil, reading each reply's result field as JSON. batches uploads files, runs
 * WriteFileMain from a built jar as Livy batches, and checks success, failure and repeated runs
 * before ending the session. launcher picks the newest versioned jar in a folder, checks the
 * spark.jars and spark.files derived from its package info file, and calls both main methods. All
 * three tests share one host, so session counts are only checked as lower bounds.
 */
package com.quaralia.bigdata.livy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.test.StubHost;

/**
 * The Livy helpers against the stubs/ Livy stand-in.
 */
class LivyTest
{
    private static StubHost host;

    private static String url;

    private static File staticPath;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        host = new StubHost("livy");
        url = host.get("url");
        staticPath = new File(host.get("staticpath"));
    }

    @AfterAll
    static void stop() {
        if (host != null) {
            host.close();
        }
    }

    /** A jar holding WriteFileMain and, when given, a package info file. */
    private static File jar(File file, String infoName, String info) throws Exception {
        // Parents are created because paths such as plain/plain.jar point into folders that do not
        // exist yet.
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            // The entry name comes from the class name; for example,
            // com.quaralia.bigdata.livy.WriteFileMain becomes
            // com/quaralia/bigdata/livy/WriteFileMain.class, read from the compiled test classes.
            String cls = WriteFileMain.class.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(cls));
            out.write(Files.readAllBytes(new File(WriteFileMain.class.getResource("/" + cls).toURI()).toPath()));
            // A null infoName leaves out the info file, which is how jars that must start without
            // extern files are built.
            if (infoName != null) {
                out.putNextEntry(new JarEntry(infoName));
                out.write(info.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static JSONObject result(String response) {
        // result is read as text and parsed a second time, which works whether it holds a JSON
        // string or a nested object.
        return JSON.parseObject(JSON.parseObject(response).getString("result"));
    }

    @Test
    void restApi() {
        EpointLivyRestApiUtil rest = new EpointLivyRestApiUtil(url);
        JSONObject params = new JSONObject();
        params.put("kind", "pyspark");
        JSONObject created = result(rest.createSession(params));
        String id = created.getString("id");
        assertEquals("pyspark", created.getString("kind"));
        JSONObject session = result(rest.getSession(id));
        // These values come from the stub, because the creation params set only kind.
        assertEquals("512m", session.getString("driverMemory"));
        assertEquals(2, session.getIntValue("numExecutors"));
        assertEquals(session.getString("appId"), rest.getapplicationID(id));
        assertEquals("idle", result(rest.getSessionState(id)).getString("state"));

        // The statement's reply carries its id, which is used to fetch it back by id.
        JSONObject statement = result(rest.runStatements(id, "1 + 1"));
        assertEquals("1 + 1", result(rest.getStatement(id, statement.getString("id"))).getString("code"));
        assertEquals(1, result(rest.getStatements(id)).getIntValue("total_statements"));
        // The stub's session log has two lines, and the paged call with 1 and 5 returns one of
        // them.
        assertEquals(2, result(rest.getSessionLog(id)).getJSONArray("log").size());
        assertEquals(1, result(rest.getSessionLog(id, 1, 5)).getJSONArray("log").size());

        // A second session, created with null params, gives the paged listing at least two
        // sessions to page over.
        rest.createSession(null);
        JSONObject page = result(rest.getSessions(1, 1));
        assertEquals(1, page.getJSONArray("sessions").size());
        // The check uses >= because the launcher test also creates sessions on the same host.
        assertTrue(page.getIntValue("total") >= 2);
        assertTrue(result(rest.getSessions()).getJSONArray("sessions").size() >= 2);

        // restApi wraps the HTTP status as code, and lower-case get is accepted as well as
        // upper-case method names.
        assertEquals(200, JSON.parseObject(rest.restApi(url + "/sessions/" + id, "get")).getIntValue("code"));
        assertEquals(200, JSON.parseObject(rest.restApi(url + "/sessions/" + id + "/statements", "POST", params))
                .getIntValue("code"));
        // PUT is sent, and the stub answers 404, while PATCH below is refused by the helper itself
        // with a message instead of a JSON reply.
        assertEquals(404, JSON.parseObject(rest.restApi(url + "/sessions/" + id, "PUT", params)).getIntValue("code"));
        assertEquals("非法请求类型[PATCH]", rest.restApi(url, "PATCH"));
        assertEquals(200, JSON.parseObject(rest.restApi(url + "/sessions/" + id, "DELETE")).getIntValue("code"));
        // After the DELETE, the session is gone, so a lookup reports 404, and an unknown id yields
        // a null application id.
        assertEquals(404, JSON.parseObject(rest.getSession(id)).getIntValue("code"));
        assertNull(rest.getapplicationID("nope"));
    }

    @Test
    void batches() throws Exception {
        EpointLivyBatchUtil batch = new EpointLivyBatchUtil(url);
        assertEquals(staticPath.getAbsolutePath(), EpointLivyBatchUtil.getStaticPath(url));
        // Before any run, getSessionInfo is ":" followed by a uuid, so substring(1) keeps the
        // uuid.
        String uuid = batch.getSessionInfo().substring(1);

        File data = dir.resolve("in/data.txt").toFile();
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "d".getBytes());
        Files.write(dir.resolve("in/more.txt"), "m".getBytes());
        File folder = new File(staticPath, uuid);
        // Uploading a folder copies every file in it into staticPath/<uuid> and returns that
        // folder, so more.txt lands there too.
        assertEquals(folder.getAbsolutePath(), batch.uploadfile(data.getParentFile().getAbsolutePath()));
        assertTrue(new File(folder, "more.txt").isFile());

        // packageinfo.json lists extern files: a group*artifact*version entry and a plain file
        // name.
        File main = jar(dir.resolve("app.jar").toFile(), "packageinfo.json",
                "{\"externfiles\":[\"org.demo*dep*1.0\",\"extra.txt\"]}");
        String jarFolder = batch.uploadfile(main.getAbsolutePath());
        assertTrue(new File(jarFolder, "app.jar").isFile());

        File out = dir.resolve("out.txt").toFile();
        // The last list is WriteFileMain's arguments, the output file and the text to write, and
        // the map passes name b1.
        String id = batch.runJar(jarFolder + "/app.jar", WriteFileMain.class.getName(), null,
                Collections.singletonMap("name", "b1"), Arrays.asList(out.getAbsolutePath(), "hello"));
        assertFalse(id.startsWith("Error"), id);
        // The batch runs asynchronously, so any of these states may be seen right after
        // submission.
        assertTrue(Arrays.asList("starting", "running", "success").contains(batch.getstatus()));
        assertEquals("success", batch.waitUntilEnd());
        assertEquals("hello", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // After a run, the session info becomes the batch id, a colon and the upload uuid.
        assertEquals(batch.getSessionInfo(), id + ":" + uuid);

        EpointLivyBatchUtil failing = new EpointLivyBatchUtil(url, "hdp");
        // The single argument fail makes this batch end dead rather than succeed.
        String failId = failing.runJar(jarFolder + "/app.jar", new String[] {}, new String[] {"extra.txt" },
                WriteFileMain.class.getName(), Collections.singletonMap("spark.x", "1"), null,
                Collections.singletonList("fail"));
        assertFalse(failId.startsWith("Error"), failId);
        assertEquals("dead", failing.waitUntilEnd());

        // a second run on the same instance (a retry) still has its one uploaded jar
        EpointLivyBatchUtil retry = new EpointLivyBatchUtil(url);
        // One dependency jar is uploaded before the loop, and both iterations must succeed, so the
        // first run must not use up that upload.
        retry.uploadfile(jar(dir.resolve("dep/dep.jar").toFile(), null, null).getAbsolutePath());
        for (int i = 0; i < 2; i++) {
            String retryId = retry.runJar(jarFolder + "/app.jar", WriteFileMain.class.getName(), null, null,
                    Arrays.asList(out.getAbsolutePath(), "again"));
            assertFalse(retryId.startsWith("Error"), retryId);
            assertEquals("success", retry.waitUntilEnd());
        }

        // EndLivy returns text beginning with OK, removes the upload folder and leaves the status
        // as an empty string.
        assertTrue(batch.EndLivy().startsWith("OK"));
        assertFalse(folder.exists());
        assertEquals("", batch.getstatus());

        EpointLivyBatchUtil other = new EpointLivyBatchUtil(url);
        // Everything before the first colon is dropped, so Context:<id>:abc reads back as
        // <id>:abc, and the status is then fetched for the failed batch.
        other.setSessionInfo("Context:" + failId + ":abc");
        assertEquals(failId + ":abc", other.getSessionInfo());
        assertEquals("dead", other.getstatus());
    }

    @Test
    void launcher() throws Exception {
        String info = "{\"externfiles\":[\"org.demo*dep*1.0\",\"conf.xml\"]}";
        File folder = dir.resolve("jars").toFile();
        // The version order must put 2.0.10 above 2.0.9, which plain string order would reverse,
        // so app-2.0.10.jar is the jar expected to be chosen.
        for (String name : new String[] {"app-1.2.jar", "app-2.0.1-SNAPSHOT.jar", "app-2.0.10.jar", "app-2.0.9.jar", "app-1.3.jar" }) {
            jar(new File(folder, name), "packageinfo-hdp.json", info);
        }
        // The value starts at -1, so a stored session id shows that the callback ran.
        AtomicInteger handled = new AtomicInteger(-1);
        EpointLivyLauncher launcher = new EpointLivyLauncher(url, "hdp", "app");
        assertTrue(launcher.startByLastJar(folder.getAbsolutePath(), "app", handled::set));
        Integer sessionId = launcher.getSessionId();
        assertEquals(sessionId.intValue(), handled.get());
        // org.demo*dep*1.0 becomes dep-1.0.jar in the static folder, and conf.xml stays as named,
        // each with a file: prefix.
        assertEquals("file:" + staticPath.getAbsolutePath() + "/dep-1.0.jar", launcher.getProps().get("spark.jars"));
        assertEquals("file:" + staticPath.getAbsolutePath() + "/conf.xml", launcher.getProps().get("spark.files"));
        // The chosen jar is copied into a session-<id> folder under the static path.
        assertTrue(new File(staticPath, "session-" + sessionId + "/app-2.0.10.jar").isFile());
        assertNotNull(launcher.getClient());
        EpointLivyRestApiUtil rest = new EpointLivyRestApiUtil(url);
        // The stub logs "client connected" once the launcher's client attaches to the session.
        assertTrue(result(rest.getSessionLog(sessionId.toString())).getJSONArray("log").contains("client connected"));
        assertEquals("app", result(rest.getSession(sessionId.toString())).getJSONObject("conf").getString("spark.app.name"));
        launcher.close();
        // close deletes the session, so a later lookup reports 404.
        assertEquals(404, JSON.parseObject(rest.getSession(sessionId.toString())).getIntValue("code"));

        // the two mains take the Livy URL, jar folder and jar name from their arguments
        File mains = dir.resolve("mains").toFile();
        jar(new File(mains, "main.jar"), "packageinfo-hdp-2.6.2.json", info);
        int before = result(rest.getSessions()).getIntValue("total");
        EpointLivyLauncher.main(new String[] {url, mains.getAbsolutePath(), "main.jar" });
        EpointLivyBatchUtil.main(new String[] {url, mains.getAbsolutePath(), "main.jar" });
        assertEquals(before + 1, result(rest.getSessions()).getIntValue("total"));

        // A missing folder and a prefix with no matching jar both raise RuntimeException, while a
        // named jar that is missing raises FileNotFoundException.
        assertThrows(RuntimeException.class, () -> launcher.startByLastJar(dir.resolve("none").toString(), "app", null));
        assertThrows(RuntimeException.class, () -> launcher.startByLastJar(folder.getAbsolutePath(), "other", null));
        assertThrows(FileNotFoundException.class, () -> launcher.start(folder.getAbsolutePath(), "missing.jar", null));

        // a jar without the package info file starts without extern files
        EpointLivyLauncher plain = new EpointLivyLauncher(url, "hdp", "plain");
        // The jar's parent folder and its file name are passed separately, and the callback
        // overwrites handled with the new session id.
        assertTrue(plain.start(jar(dir.resolve("plain/plain.jar").toFile(), null, null).getParent(), "plain.jar", handled::set));
        assertEquals(plain.getSessionId().intValue(), handled.get());
        // Without a package info file, no spark.jars entry is set.
        assertNull(plain.getProps().get("spark.jars"));
        plain.close();
    }
}
