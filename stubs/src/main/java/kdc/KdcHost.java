package kdc;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.hadoop.minikdc.MiniKdc;

/**
 * stubs: a real Kerberos KDC (hadoop-minikdc) on loopback. It creates the principals named on its
 * command line, all in one keytab, and writes krb5.conf.
 * Arguments: principal... (default "user"), e.g. user kafka/localhost.
 */
public class KdcHost
{
    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("kdc-host").toFile();
        Properties conf = MiniKdc.createConf();
        conf.setProperty(MiniKdc.KDC_BIND_ADDRESS, "localhost");
        MiniKdc kdc = new MiniKdc(conf, dir);
        kdc.start();
        File keytab = new File(dir, "user.keytab");
        kdc.createPrincipal(keytab, args.length > 0 ? args : new String[] {"user" });
        Runtime.getRuntime().addShutdownHook(new Thread(kdc::stop));
        System.out.println("READY realm=" + kdc.getRealm() + " krb5conf=" + kdc.getKrb5conf().getAbsolutePath()
                + " keytab=" + keytab.getAbsolutePath());
        Thread.currentThread().join();
    }
}
