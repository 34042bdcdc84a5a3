/*
 * Drives EpointHDFSUtil, EpointYarnClient and AttachHDFSImpl against a stub Hadoop host whose HDFS
 * URL and resource manager address are read once in start and shared through static fields. The
 * HDFS tests check how a root path, a trailing slash and comma-separated hosts in the URL shape
 * the configuration and where relative and absolute paths land, then take files through upload,
 * download, copy, rename, list and delete. The YARN test submits unmanaged applications and
 * registers their ApplicationMasters from this process so they reach RUNNING, then kills them by
 * id and by name and polls for KILLED. The attachment tests store files in per-guid folders and
 * read, update, rename and delete them.
 */
package com.quaralia.core.utils.hadoop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationAttemptState;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.quaralia.basic.bizlogic.base.attach.extern.f94.AttachHDFSImpl;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.attach.entity.FrameAttachConfig;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.test.StubHost;

/**
 * EpointHDFSUtil, EpointYarnClient and AttachHDFSImpl against the stubs/ hadoop host.
 */
class HadoopClusterTest
{
    private static StubHost host;

    private static String hdfs;

    /**
     * A host:port string whose port yarnApplications parses to derive the scheduler address.
     */
    private static String rm;

    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        host = new StubHost("hadoop");
        hdfs = host.get("hdfs");
        rm = host.get("rm");
    }

    @AfterAll
    static void stop() {
        if (host != null) {
            host.close();
        }
    }

    private static String read(InputStream in) throws Exception {
        // The stream is closed once it has been read, so callers can pass a stream returned by the
        // util directly.
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Set<String> names(FileStatus[] list) {
        // A TreeSet makes the comparison independent of the order in which HDFS lists entries.
        Set<String> names = new TreeSet<String>();
        for (FileStatus status : list) {
            names.add(status.getPath().getName());
        }
        return names;
    }

    @Test
    void urlForms() throws Exception {
        String hostPort = hdfs.substring("hdfs://".length());
        EpointHDFSUtil plain = new EpointHDFSUtil(hdfs);
        EpointHDFSUtil rooted = new EpointHDFSUtil(hdfs + "/rooted");
        // Two comma-separated hosts select the HA form; both namenodes point at the same stub, and
        // /harooted becomes the root.
        EpointHDFSUtil ha = new EpointHDFSUtil("hdfs://" + hostPort + "," + hostPort + "/harooted");
        // Even the single-host form defines the nameservice hacluster, with only master0 in it.
        assertArrayEquals(new String[] {"master0" }, plain.getConfig().getStrings("dfs.ha.namenodes.hacluster"));
        assertEquals("master0,master1", ha.getConfig().get("dfs.ha.namenodes.hacluster"));
        assertEquals(hostPort, ha.getConfig().get("dfs.namenode.rpc-address.hacluster.master1"));

        // Folder in is resolved under the root /rooted, giving /rooted/in/a.txt.
        rooted.upload(new ByteArrayInputStream("r".getBytes()), "a.txt", "in");
        // A leading and trailing slash on the folder still resolve under the root, giving
        // /harooted/in/b.txt.
        ha.upload(new ByteArrayInputStream("h".getBytes()), "b.txt", "/in/");
        assertNotNull(plain.getFileStatus("/rooted/in/a.txt"));
        assertNotNull(plain.getFileStatus("/harooted/in/b.txt"));
        // the HA form goes through the nameservice, the single form through the host
        assertEquals("hdfs://hacluster", ha.getFileSystem().getUri().toString());
        assertEquals(hdfs, plain.getFileSystem().getUri().toString());
        // The configuration-based file system goes through the nameservice even for a single-host
        // util.
        assertEquals("hdfs://hacluster", plain.getFileSystemByConf().getUri().toString());
    }

    @Test
    void fileOperations() throws Exception {
        // With root /work, paths such as docs/s.txt and /docs/created.txt both resolve under
        // /work.
        EpointHDFSUtil util = new EpointHDFSUtil(hdfs + "/work");
        util.upload(new ByteArrayInputStream("stream content".getBytes(StandardCharsets.UTF_8)), "s.txt", "docs");
        assertEquals("stream content", read(util.getDownloadStream("docs/s.txt")));

        File localFile = local.resolve("local.txt").toFile();
        Files.write(localFile.toPath(), "local content".getBytes(StandardCharsets.UTF_8));
        // The local file keeps its own name, landing at docs/sub/local.txt.
        util.upload(localFile.getAbsolutePath(), "docs/sub");
        File back = local.resolve("back.txt").toFile();
        util.downloadLocal("docs/sub/local.txt", back.getAbsolutePath());
        assertEquals("local content", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        try (OutputStream out = util.createFile("/docs/created.txt")) {
            out.write("created".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(util.mkdirs("/docs/empty"));
        assertEquals(new TreeSet<String>(Arrays.asList("created.txt", "empty", "s.txt", "sub")),
                names(util.listFile("/docs")));
        // "created" is 7 bytes in UTF-8.
        assertEquals(7, util.getFileStatus("/docs/created.txt").getLen());
        // A missing file gives null, while listing a missing directory throws, as the next line
        // checks.
        assertNull(util.getFileStatus("/docs/missing.txt"));
        assertThrows(RuntimeException.class, () -> util.listFile("/nothing-here"));

        util.renameFile("docs/created.txt", "docs/renamed.txt");
        assertNull(util.getFileStatus("/docs/created.txt"));
        util.copyfile("docs/renamed.txt", "docs/copy.txt");
        assertEquals("created", read(util.getDownloadStream("/docs/copy.txt")));

        // The source folder is copied inside the target, so the copy appears at /backup/docs.
        util.copyDir("docs", "backup");
        assertEquals(names(util.listFile("/docs")), names(util.listFile("/backup/docs")));
        assertEquals("local content", read(util.getDownloadStream("/backup/docs/sub/local.txt")));

        assertEquals("success", util.onlyDeleteFile("docs/copy.txt"));
        // deleteFile also removes a directory, here the empty one.
        assertEquals("success", util.deleteFile("/docs/empty"));
        assertEquals(new TreeSet<String>(Arrays.asList("renamed.txt", "s.txt", "sub")), names(util.listFile("/docs")));
        // epointdf removes the whole folder of the file
        assertEquals("success", util.epointdf("/backup/docs/sub/local.txt"));
        // Removing the folder of local.txt takes sub with it, while s.txt, one level up, stays.
        assertNull(util.getFileStatus("/backup/docs/sub"));
        assertNotNull(util.getFileStatus("/backup/docs/s.txt"));
    }

    @Test
    void rootsOpenStreamsAndFailures() throws Exception {
        // a root with a trailing slash stays the root, and root "/" keeps later paths absolute
        new EpointHDFSUtil(hdfs + "/slashed/").upload(new ByteArrayInputStream("s".getBytes()), "a.txt", "in");
        // With no path after host:port the root is /, so the paths below resolve from the top of
        // HDFS.
        EpointHDFSUtil plain = new EpointHDFSUtil(hdfs);
        assertNotNull(plain.getFileStatus("/slashed/in/a.txt"));
        plain.upload(new ByteArrayInputStream("p".getBytes()), "p.txt", "top");
        // A relative folder name created at root / ends up at /made.
        assertTrue(plain.mkdirs("made"));
        assertNotNull(plain.getFileStatus("/made"));

        // a stream still being read survives the other calls of the util
        InputStream open = plain.getDownloadStream("/slashed/in/a.txt");
        // The upload runs while the stream opened above is still unread.
        plain.upload(new ByteArrayInputStream("q".getBytes()), "q.txt", "top");
        assertEquals("s", read(open));

        // failures reach the caller
        assertThrows(RuntimeException.class,
                () -> plain.upload(new ByteArrayInputStream("x".getBytes()), "x.txt", "slashed/in/a.txt"));
        // A missing local source file surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> plain.upload(local.resolve("missing.txt").toString(), "top"));
        assertThrows(RuntimeException.class, () -> plain.downloadLocal("/top/missing.txt", local.resolve("m.txt").toString()));
        // For a path without a folder, epointdf returns fail instead of throwing.
        assertEquals("fail", plain.epointdf("nofolder"));
    }

    @Test
    @Timeout(600)
    void yarnApplications() throws Exception {
        // a client of another resource manager does not change where the clients below go
        new EpointYarnClient("localhost:1", "application_1_1");
        // These clients talk to the stub resource manager directly to create the applications the
        // util then inspects.
        YarnConfiguration conf = new YarnConfiguration();
        conf.set(YarnConfiguration.RM_ADDRESS, rm);
        // The scheduler port is taken as the resource manager port minus 2; for example host:8032
        // gives host:8030.
        conf.set(YarnConfiguration.RM_SCHEDULER_ADDRESS, rm.replaceAll(":\\d+$", ":" + (Integer.parseInt(rm.replaceAll(".*:", "")) - 2)));
        YarnClient yarn = YarnClient.createYarnClient();
        yarn.init(conf);
        yarn.start();
        try {
            // Two applications share a name so that killing by name can be checked against the
            // differently named third.
            ApplicationId first = runningApp(yarn, conf, "epoint-sleep");
            ApplicationId second = runningApp(yarn, conf, "epoint-sleep");
            ApplicationId other = runningApp(yarn, conf, "epoint-other");

            EpointYarnClient client = new EpointYarnClient(rm, first.toString());
            assertEquals("RUNNING", client.getApplicationStatus());
            client.killYarnApplication();
            // A new client polls the status until it reads KILLED or gives up.
            assertEquals("KILLED", waitState(new EpointYarnClient(rm, first.toString()), "KILLED"));

            // Killing by name uses the client built for second, since first is already killed;
            // other has a different name and must stay RUNNING.
            new EpointYarnClient(rm, second.toString()).killYarnApplicationByName("epoint-sleep");
            assertEquals("KILLED", waitState(new EpointYarnClient(rm, second.toString()), "KILLED"));
            assertEquals("RUNNING", new EpointYarnClient(rm, other.toString()).getApplicationStatus());

            // The cluster timestamp of a real application with sequence 9999 gives a well-formed
            // id that does not exist.
            String unknown = "application_" + first.getClusterTimestamp() + "_9999";
            // An unknown application gives an empty status rather than an error.
            assertEquals("", new EpointYarnClient(rm, unknown).getApplicationStatus());
            // The remaining application is killed so nothing is left running on the stub.
            new EpointYarnClient(rm, other.toString()).killYarnApplication();
        }
        finally {
            // Stopped in finally so the client is released even when an assertion fails.
            yarn.stop();
        }
    }

    private static String waitState(EpointYarnClient client, String state) throws InterruptedException {
        String now = "";
        // Polls at most 60 times with 500 ms sleeps, about 30 seconds, and returns the last status
        // read, which may differ from state.
        for (int i = 0; i < 60 && !state.equals(now); i++) {
            now = client.getApplicationStatus();
            Thread.sleep(500);
        }
        return now;
    }

    /**
     * Submits an unmanaged application and registers its ApplicationMaster from here, so that the
     * application is RUNNING, as any YARN user's application would be.
     */
    private static ApplicationId runningApp(YarnClient yarn, YarnConfiguration conf, String name) throws Exception {
        YarnClientApplication app = yarn.createApplication();
        ApplicationSubmissionContext context = app.getApplicationSubmissionContext();
        context.setApplicationName(name);
        // With an unmanaged ApplicationMaster the resource manager launches no container; the
        // attempt waits for a master to register from outside.
        context.setUnmanagedAM(true);
        context.setResource(Resource.newInstance(128, 1));
        // The submission still needs a launch context, so an empty one is supplied.
        context.setAMContainerSpec(ContainerLaunchContext.newInstance(Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyList(), null, null, null));
        ApplicationId id = yarn.submitApplication(context);
        // Waits up to 120 times 250 ms, about 30 seconds, for the attempt to reach LAUNCHED; the
        // loop ends either way and registration follows.
        for (int i = 0; i < 120; i++) {
            if (yarn.getApplicationReport(id).getCurrentApplicationAttemptId() != null && yarn
                    .getApplicationAttemptReport(yarn.getApplicationReport(id).getCurrentApplicationAttemptId())
                    .getYarnApplicationAttemptState() == YarnApplicationAttemptState.LAUNCHED) {
                break;
            }
            Thread.sleep(250);
        }
        // The AMRM token of this application is added to a remote user so the AMRMClient
        // authenticates as its attempt.
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(name);
        ugi.addToken(yarn.getAMRMToken(id));
        ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
            AMRMClient<AMRMClient.ContainerRequest> am = AMRMClient.createAMRMClient();
            am.init(conf);
            am.start();
            // Registering with host localhost, port 0 and an empty tracking URL is what moves the
            // application to RUNNING.
            am.registerApplicationMaster("localhost", 0, "");
            return null;
        });
        return id;
    }

    @Test
    void attachmentsOnHdfs() throws Exception {
        FrameAttachConfig config = new FrameAttachConfig();
        config.setAttachConnectionString(hdfs + "/attach");
        // The connection string name is expected to be copied onto each stored attachment.
        config.setAttachConnectionStringName("hdfs-attach");
        AttachHDFSImpl attach = new AttachHDFSImpl(config);

        FrameAttachStorage storage = new FrameAttachStorage();
        storage.setAttachGuid("guid-1");
        storage.setAttachFileName("report v1.txt");
        storage.setContent(new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)));
        String path = attach.addAttach(storage);
        // The returned path is a yyyy-MM-dd shaped folder, then the guid, then the file name with
        // its space removed, so report v1.txt becomes reportv1.txt.
        assertTrue(path.matches("/\\d{4}-\\d{2}-\\d{2}/guid-1/reportv1\\.txt"), path);
        assertEquals("hdfs-attach", storage.getAttachConnectionStringName());

        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachGuid("guid-1");
        info.setAttachStorageGuid("guid-1");
        // The name given here is the stripped one from the stored path.
        info.setAttachFileName("reportv1.txt");
        info.setFilePath(path);
        assertEquals("first", read(attach.getAttach(info).getContent()));

        attach.updateAttach(info, new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)));
        // Updating the content writes it at the same path.
        assertEquals(path, info.getFilePath());
        assertEquals("second", read(attach.getAttach(info).getContent()));

        attach.reNameAttach(info, "final.txt");
        // Renaming replaces only the last segment of the path; the guid folder stays.
        assertTrue(info.getFilePath().endsWith("/guid-1/final.txt"), info.getFilePath());
        // An instance built from a data source with the same URL reads the file through the path
        // held in info.
        AttachHDFSImpl fromDs = new AttachHDFSImpl(new DataSourceConfig(hdfs + "/attach", null, null));
        assertEquals("second", read(fromDs.getAttach(info).getContent()));

        assertEquals("success", fromDs.deleteAttach(info));
        // Deleting the attachment removes its whole guid folder, the path up to its last slash.
        assertNull(new EpointHDFSUtil(hdfs + "/attach").getFileStatus(path.substring(0, path.lastIndexOf('/'))));
    }

    /** Without a guid, each attachment gets its own folder, named after the guid it hands back. */
    @Test
    void attachmentsWithoutGuidOnHdfs() throws Exception {
        AttachHDFSImpl attach = new AttachHDFSImpl(new DataSourceConfig(hdfs + "/attach", null, null));
        FrameAttachInfo[] infos = new FrameAttachInfo[2];
        for (int i = 0; i < 2; i++) {
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachFileName("same.txt");
            storage.setContent(new ByteArrayInputStream(("content " + i).getBytes(StandardCharsets.UTF_8)));
            String path = attach.addAttach(storage);
            // Each storage without a guid gets a generated one, so two files with the same name
            // land in different folders.
            assertTrue(path.endsWith("/" + storage.getAttachGuid() + "/same.txt"), path);
            infos[i] = new FrameAttachInfo();
            infos[i].setFilePath(path);
        }
        assertNotEquals(infos[0].getFilePath(), infos[1].getFilePath());
        assertEquals("success", attach.deleteAttach(infos[0]));
        // Deleting the first attachment leaves the second one readable.
        assertEquals("content 1", read(attach.getAttach(infos[1]).getContent()));
    }
}
