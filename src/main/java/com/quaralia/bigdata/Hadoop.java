/*
 * A servlet context listener that, when the web app starts, makes sure hadoop.home.dir is set and
 * then tries a Kerberos keytab login. If the property is blank, it points it at tmp/hadoop/ under
 * the deployed war and copies a winutils.exe classpath resource into its bin folder. The resource
 * helpers read a classpath resource either from the file system or from inside its jar. The login
 * reads krb5.conf and user.keytab from a directory and takes the principal from a system property
 * or from config. The resulting Configuration is stored in a static field, which authKerberos
 * returns after logging in again.
 */
package com.quaralia.bigdata;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.file.FileUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class Hadoop implements ServletContextListener
{
    private static Logger log = Logger.getLogger(Hadoop.class);

    /**
     * Set only by inithadoopkerberos, and only when both Kerberos files exist. authKerberos
     * returns it, so it stays null until that method has logged in.
     */
    private static Configuration configuration;

    /**
     * 获取路径下的资源内容
     * 
     * @param ResName
     *            路径以/为开头
     */
    public static byte[] getResCotnet(Class<?> cls, String ResName) {
        // Resolves the name through the class's own resource lookup and returns null when nothing
        // is found.
        URL fileURL = cls.getResource(ResName);
        if (fileURL == null) {
            return null;
        }
        String path = "";
        try {
            // The URL file part is percent-encoded (a space appears as %20), so it is decoded to
            // get a usable path. An unsupported encoding returns null.
            path = URLDecoder.decode(fileURL.getFile(), "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // For a URL file part like "file:/app/lib/x.jar!/winutils.exe", the path is cut just after
        // ".jar" and "file:" is removed, giving "/app/lib/x.jar". The leading slash of ResName is
        // dropped because jar entry names do not start with one.
        if (path.contains(".jar")) // jar包
        {
            path = path.substring(0, path.indexOf(".jar") + 4);
            if (path.startsWith("file:")) {
                path = path.substring("file:".length());
            }

            return getResCotnet(path, ResName.substring(1));
        }
        else // 系统路径
        {
            return FileManagerUtil.getContentFromSystem(path);
        }
    }

    /**
     * jarfile may be a bare name. If it does not exist as given, it is looked up in the war's
     * WEB-INF/lib. Any IOException is printed and null is returned.
     */
    public static byte[] getResCotnet(String jarfile, String ResName) {
        try {
            if (!new File(jarfile).exists()) {
                jarfile = ClassPathUtil.getDeployWarPath() + "WEB-INF/lib/" + jarfile;
            }

            JarFile jar = new JarFile(jarfile);
            Enumeration<JarEntry> entries = jar.entries();

            JarEntry found = null;
            // Every entry is scanned with an exact name match, so if names repeat, the last match
            // wins.
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String entryName = jarEntry.getName();

                if (entryName.equals(ResName)) {
                    found = jarEntry;
                }

            }
            // The jar is closed before returning null, so no file handle stays open when the entry
            // is absent.
            if (found == null) {
                jar.close();
                return null;
            }

            InputStream input = jar.getInputStream(found);
            // Bytes are gathered into a boxed list through 1000-byte reads. len counts the total
            // because the entry's declared size is never used.
            List<Byte> byteList = new ArrayList<Byte>();
            byte[] buffer = new byte[1000];
            int len = 0;
            while (true) {
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                for (int i = 0; i < count; i++) {
                    byteList.add(buffer[i]);
                }
                len += count;
            }

            // 去掉UTF-8 BOM头
            int start = 0;
            // For example, bytes EF BB BF 41 give len 4 and start 3, so the result is {0x41}.
            // Content shorter than 3 bytes is copied unchanged.
            if (len >= 3 && (byteList.get(0) & 0xFF) == 0xEF && (byteList.get(1) & 0xFF) == 0xBB
                    && (byteList.get(2) & 0xFF) == 0xBF) {
                start = 3;
            }

            byte[] ret = new byte[len - start];
            for (int i = start; i < len; i++) {
                ret[i - start] = byteList.get(i);
            }
            jar.close();
            return ret;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Nothing is undone on shutdown, so the login and the system properties set at startup stay in
     * place.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {

    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        String home = System.getProperty("hadoop.home.dir");
        // A home is built only when hadoop.home.dir is blank, so a value set explicitly is kept.
        if (StringUtil.isBlank(home)) {
            String path = ClassPathUtil.getDeployWarPath() + "tmp/hadoop/";
            String binPath = path + "bin/";
            String winutilsPath = binPath + "winutils.exe";
            File dir = new File(binPath);
            File winutilsFile = new File(winutilsPath);
            if (StringUtil.isNotBlank(home)) {
                return;
            }

            if (!dir.exists()) {
                FileUtil.createDir(dir.toString());
            }

            // createDir may fail, so the copy only runs once the directory exists. It is skipped
            // when winutils.exe is already there, so restarts reuse the file.
            if (dir.exists()) {
                if (!winutilsFile.exists()) {
                    byte[] bts = getResCotnet(Hadoop.class, "/winutils.exe");
                    if (bts != null) {
                        FileManagerUtil.writeContentToFile(binPath, "winutils.exe", bts);
                    }
                }
            }

            // The property is set to the new path even when winutils.exe could not be written, for
            // example when the resource was not found.
            System.setProperty("hadoop.home.dir", path);
        }
        home = System.getProperty("hadoop.home.dir");
        log.info("HadoopHome:" + home);
        // A login failure is printed and swallowed, so context startup still completes.
        try {
            inithadoopkerberos();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller supplies the directory, and it must end with a separator because file names are
     * appended to it directly. On Linux a leading slash is added. The configuration here is local
     * and never reaches the shared field. Any failure is logged and rethrown as a
     * RuntimeException.
     */
    public static void initHadoopKerberosByPath(String confpath) {
        try {
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                if (!confpath.startsWith("/")) {
                    confpath = "/" + confpath;
                }
            }
            log.info("检测krb5.conf文件:路径:" + confpath + "krb5.conf" + " 是否存在:"
                    + FileManagerUtil.isExist(confpath + "krb5.conf", false));
            log.info("检测user.keytab文件:路径:" + confpath + "user.keytab" + " 是否存在:"
                    + FileManagerUtil.isExist(confpath + "user.keytab", false));
            if (FileManagerUtil.isExist(confpath + "krb5.conf", false)
                    && FileManagerUtil.isExist(confpath + "user.keytab", false)) {
                // The principal is looked up in order: the hadoopprincipal system property, then
                // the eiAnalyse config, then the epointframe config.
                String hadoopprincipal = System.getProperty("hadoopprincipal");
                if (StringUtil.isBlank(hadoopprincipal)) {
                    hadoopprincipal = ConfigUtil.getConfigValue("eiAnalyse", "hadoopprincipal");
                }
                if (StringUtil.isBlank(hadoopprincipal)) {
                    hadoopprincipal = ConfigUtil.getConfigValue("epointframe", "hadoopprincipal");
                }
                log.info("hadoopprincipal================================" + hadoopprincipal);
                // The krb5.conf property is set before the login, using the path as given.
                // Separators are normalized afterwards, so the change only affects the keytab
                // path.
                System.setProperty("java.security.krb5.conf", confpath + "krb5.conf");
                confpath = confpath.replace("/", File.separator).replace("\\", File.separator);

                // An HBase configuration is used, with both Hadoop and HBase authentication set to
                // kerberos.
                Configuration conf = HBaseConfiguration.create();
                conf.set("hadoop.security.authentication", "kerberos");
                conf.set("hbase.security.authentication", "kerberos");
                System.out.println("****************************************");
                UserGroupInformation.setConfiguration(conf);
                UserGroupInformation.loginUserFromKeytab(hadoopprincipal, confpath + "user.keytab");
                System.out.println("****************************************");
            }
            else {
                log.error("系统未检测到user.keytab || krb5.config");
            }
        }
        catch (Exception e) {
            log.error("全局认证失败,请联系管理员!", e);
            throw new RuntimeException(e);
        }
    }

    public static void inithadoopkerberos() throws Exception {
        // Looks in the classes directory. Login errors propagate to the caller. When either file
        // is missing, it only logs whether each one exists and leaves configuration unchanged.
        String confpath = ClassPathUtil.getClassesPath();
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            if (!confpath.startsWith("/")) {
                confpath = "/" + confpath;
            }
        }
        if (FileManagerUtil.isExist(confpath + "krb5.conf", false)
                && FileManagerUtil.isExist(confpath + "user.keytab", false)) {
            String hadoopprincipal = System.getProperty("hadoopprincipal");
            if (StringUtil.isBlank(hadoopprincipal)) {
                hadoopprincipal = ConfigUtil.getConfigValue("eiAnalyse", "hadoopprincipal");
            }
            if (StringUtil.isBlank(hadoopprincipal)) {
                hadoopprincipal = ConfigUtil.getConfigValue("epointframe", "hadoopprincipal");
            }
            log.info("krb5.conf================================" + confpath + "krb5.conf");
            log.info("user.keytab================================" + confpath + "user.keytab");
            log.info("hadoopprincipal================================" + hadoopprincipal);
            System.setProperty("java.security.krb5.conf", confpath + "krb5.conf");
            confpath = confpath.replace("/", File.separator).replace("\\", File.separator);

            // A plain Hadoop Configuration is kept in the static field, so authKerberos can hand
            // the same object back later.
            configuration = new Configuration();
            configuration.set("hadoop.security.authentication", "kerberos");
            UserGroupInformation.setConfiguration(configuration);
            UserGroupInformation.loginUserFromKeytab(hadoopprincipal, confpath + "user.keytab");
        }
        else {
            log.info("检测krb5.conf文件:路径:" + confpath + "krb5.conf" + " 是否存在:"
                    + FileManagerUtil.isExist(confpath + "krb5.conf", false));
            log.info("检测user.keytab文件:路径:" + confpath + "user.keytab" + " 是否存在:"
                    + FileManagerUtil.isExist(confpath + "user.keytab", false));
        }
    }

    public static Configuration authKerberos() throws Exception {
        // The krb5.conf path is taken from the classes path without the Linux leading-slash
        // adjustment.
        String confpath = ClassPathUtil.getClassesPath();
        System.setProperty("java.security.krb5.conf", confpath + "krb5.conf");
        // A keytab-based login logs in again from the keytab, and a ticket-based login logs in
        // again from the ticket cache. Otherwise a full login is done through inithadoopkerberos.
        if (UserGroupInformation.isLoginKeytabBased()) {
            UserGroupInformation.getLoginUser().reloginFromKeytab();
        }
        else if (UserGroupInformation.isLoginTicketBased()) {
            UserGroupInformation.getLoginUser().reloginFromTicketCache();
        }
        else {
            inithadoopkerberos();
        }
        // Returns the shared field, which is null if no login through inithadoopkerberos has yet
        // found both files.
        return configuration;
    }
}
