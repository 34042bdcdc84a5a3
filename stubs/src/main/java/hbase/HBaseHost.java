package hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;

/**
 * stubs: a real HBase mini cluster (hbase-testing-util: HDFS, ZooKeeper, master and region server
 * in one JVM) on loopback, with the aggregate coprocessor (hbase-endpoint) on its classpath, for
 * EpointHBaseUtil, AttachHBaseImpl and JanusGraph's HBase storage.
 * Arguments: [ZooKeeper client port, default 2181].
 */
public class HBaseHost
{
    public static void main(String[] args) throws Exception {
        try {
            start(args);
        }
        catch (Throwable e) {
            // a half-started mini cluster would hang instead of ending
            e.printStackTrace();
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    private static void start(String[] args) throws Exception {
        int zkPort = args.length > 0 ? Integer.parseInt(args[0]) : 2181;
        HBaseTestingUtility util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zkPort);
        conf.set(HConstants.ZOOKEEPER_QUORUM, "localhost");
        conf.set("hbase.master.hostname", "localhost");
        conf.set("hbase.regionserver.hostname", "localhost");
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        util.startMiniZKCluster(1, zkPort);
        util.startMiniCluster();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                util.shutdownMiniCluster();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("READY zkport=" + zkPort + " znode=" + conf.get(HConstants.ZOOKEEPER_ZNODE_PARENT)
                + " url=jdbc:phoenix:localhost:" + zkPort + ":" + conf.get(HConstants.ZOOKEEPER_ZNODE_PARENT));
    }
}
