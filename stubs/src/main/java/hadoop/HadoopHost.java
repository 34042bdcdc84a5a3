/*
 * Starts a one-datanode HDFS and a YARN cluster with one node manager in this JVM. The name node
 * uses the first argument's port (default 8020), and the resource manager uses the second (default
 * 8032), with its scheduler, tracker and admin ports just beside it. It then prints the HDFS URI
 * and the resource manager address.
 */
package hadoop;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

/**
 * stubs: a real HDFS and YARN (hadoop-minicluster's MiniDFSCluster and MiniYARNCluster) in one JVM
 * on loopback, for EpointHDFSUtil, EpointYarnClient and AttachHDFSImpl.
 * Arguments: [namenode port, default 8020] [resource manager port, default 8032].
 */
public class HadoopHost
{
    public static void main(String[] args) throws Exception {
        try {
            start(args);
        }
        catch (Throwable e) {
            // the clusters' threads would keep a half-started JVM up
            e.printStackTrace();
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    private static void start(String[] args) throws Exception {
        int nnPort = args.length > 0 ? Integer.parseInt(args[0]) : 8020;
        int rmPort = args.length > 1 ? Integer.parseInt(args[1]) : 8032;
        File base = Files.createTempDirectory("hadoop-host").toFile();

        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(base, "dfs").getAbsolutePath());
        conf.set("dfs.namenode.rpc-bind-host", "127.0.0.1");
        conf.setBoolean("dfs.permissions.enabled", false);
        MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).nameNodePort(nnPort).numDataNodes(1).build();
        dfs.waitActive();

        YarnConfiguration yarnConf = new YarnConfiguration(conf);
        yarnConf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_FIXED_PORTS, true);
        yarnConf.set(YarnConfiguration.RM_ADDRESS, "localhost:" + rmPort);
        yarnConf.set(YarnConfiguration.RM_SCHEDULER_ADDRESS, "localhost:" + (rmPort - 2));
        yarnConf.set(YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS, "localhost:" + (rmPort - 1));
        yarnConf.set(YarnConfiguration.RM_ADMIN_ADDRESS, "localhost:" + (rmPort + 1));
        yarnConf.set(YarnConfiguration.RM_WEBAPP_ADDRESS, "localhost:0");
        yarnConf.set(YarnConfiguration.NM_ADDRESS, "localhost:0");
        yarnConf.set(YarnConfiguration.NM_WEBAPP_ADDRESS, "localhost:0");
        yarnConf.set(YarnConfiguration.NM_LOCALIZER_ADDRESS, "localhost:0");
        yarnConf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 64);
        yarnConf.setInt(YarnConfiguration.NM_PMEM_MB, 2048);
        yarnConf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
        yarnConf.set("yarn.scheduler.capacity.maximum-am-resource-percent", "1.0");
        MiniYARNCluster yarn = new MiniYARNCluster("hadoop-host", 1, 1, 1);
        yarn.init(yarnConf);
        yarn.start();
        yarn.waitForNodeManagersToConnect(60000);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            yarn.stop();
            dfs.shutdown();
        }));
        System.out.println("READY hdfs=hdfs://localhost:" + dfs.getNameNodePort() + " rm="
                + yarn.getConfig().get(YarnConfiguration.RM_ADDRESS));
    }
}
