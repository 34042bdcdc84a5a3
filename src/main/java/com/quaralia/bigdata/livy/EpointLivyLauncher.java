/*
 * Submits an application jar to a Livy server and keeps a client attached to the session it
 * creates. Callers build a launcher with a URL, a platform name and Spark properties, then call
 * start, or startByLastJar, which picks the highest-versioned matching jar in a directory and
 * passes it to start. start reads a per-platform JSON config from inside the jar, adds its
 * externfiles entries to the props map as spark.jars and spark.files, opens a session, reports its
 * id to the handle, uploads the jar and reconnects a client to that session. getSessionId and
 * getClient return null until start succeeds, and close stops that client.
 */
package com.quaralia.bigdata.livy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.livy.LivyClient;
import org.apache.livy.LivyClientBuilder;
import org.apache.log4j.Logger;

public class EpointLivyLauncher implements Closeable {
    /**
     * Static, so setLogger replaces it for every launcher instance.
     */
    private static Logger logger = Logger.getLogger(EpointLivyLauncher.class);
    private String livyUrl;
    private String platform;
    /**
     * Spark and Livy settings passed to the session builder; start adds spark.jars and spark.files
     * to this same map, so a map supplied by the caller is changed in place.
     */
    private Map<String, String> props = null;
    /**
     * Set by start and null until then.
     */
    private Integer sessionId = null;
    /**
     * Client attached to the running session after start; close stops it.
     */
    private LivyClient client = null;


    @Deprecated
    public EpointLivyLauncher(String livyUrl, String platform) {
        this.livyUrl = livyUrl;
        this.platform = platform;
        // Default resources: a 512m driver and two executors with one core and 512m each, with
        // Spark SQL and Hive authorization turned on.
        props = new HashMap<String, String>();
        props.put("spark.driver.memory", "512m");
        props.put("spark.executor.instances", "2");
        props.put("spark.executor.memory", "512m");
        props.put("spark.executor.cores", "1");
        props.put("spark.sql.authorization.enabled", "true");//鉴权
        props.put("hive.security.authorization.enabled", "true");
    }

    public EpointLivyLauncher(String livyUrl, String platform, String appName) {
        this.livyUrl = livyUrl;
        this.platform = platform;
        props = new HashMap<String, String>();
        // Same defaults as the deprecated constructor, plus the Spark application name.
        props.put("spark.app.name", appName);
        props.put("spark.driver.memory", "512m");
        props.put("spark.executor.instances", "2");
        props.put("spark.executor.memory", "512m");
        props.put("spark.executor.cores", "1");
        props.put("spark.sql.authorization.enabled", "true");//鉴权
        props.put("hive.security.authorization.enabled", "true");
    }

    public EpointLivyLauncher(String livyUrl, String platform, Map<String, String> props) {
        this.livyUrl = livyUrl;
        this.platform = platform;
        // The caller's map is used as is, with no defaults added.
        this.props = props;
    }

    public EpointLivyLauncher(String livyUrl, String platform, String appName, Map<String, String> props) {
        this.livyUrl = livyUrl;
        this.platform = platform;
        // The app name is written into the caller's map before it is kept, so the map must be
        // non-null and mutable.
        props.put("spark.app.name", appName);
        this.props = props;
    }

    @Override
    public void close() throws IOException {
        if (client != null) {
            // Passing true also shuts down the remote Spark context, which ends the session.
            client.stop(true);
        }
    }

    /**
     * 通过电脑本地配置的路径，启动最新的开发版本
     *
     * @param mainPath 包存放的目录
     * @param jarName  jar包名称
     * @param handle   调用方在启动livy后的回调
     * @throws Exception 启动livyserver失败时的异常
     */
    public boolean startByLastJar(String mainPath, final String jarName, EpointLivyHandle handle) throws Exception {
        File dir = new File(mainPath);
        if (!dir.exists()) {
            throw new RuntimeException(String.format("路径[%s]目录不存在", mainPath));
        }
        if (!dir.isDirectory()) {
            throw new RuntimeException(String.format("路径[%s]非目录", mainPath));
        }
        // Prefix match only, so for jarName "app" a file such as "app-tools.jar" is also listed;
        // the version pattern below filters such names out.
        String[] files = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(jarName)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (files == null || files.length == 0) {
            throw new RuntimeException(String.format("当前目录[%s]下不包含文件[%s]", mainPath, jarName));
        } else if (files.length == 1) {
            logger.info(String.format("读取的文件为：%s", files[0]));
            return start(mainPath, files[0], handle);
        }
        //筛选当前文件夹中版本最大的jar
        String lastJarName = null;
        String lastVersion = null;
        // Group 1 is the version and group 4 the snapshot suffix: "app-2.0.1.jar" and
        // "app-2.0.10.jar" both match.
        Pattern versionPattern = Pattern.compile("^" + jarName + "-(\\d+((\\.\\d+)+)?)(-SNAPSHOT)?\\.jar$");
        Matcher versionMatch;
        int len = files.length;
        for (int i = 0; i < len; i++) {
            versionMatch = versionPattern.matcher(files[i]);
            if (versionMatch.find()) {//符合标准的jar包
                // Keeps the candidate when it beats the current best; for files app-2.0.1.jar then
                // app-2.0.10.jar, compareVersion("2.0.10", "2.0.1", false) returns true, so
                // app-2.0.10.jar wins.
                if (lastVersion == null ||
                        compareVersion(versionMatch.group(1), lastVersion, "-SNAPSHOT".equals(versionMatch.group(4)))) {
                    lastVersion = versionMatch.group(1);
                    lastJarName = files[i];
                }
            }
        }
        // Reached when several files share the prefix but none matches the name-version.jar form.
        if (lastJarName == null) {
            throw new RuntimeException(String.format("当前目录[%s]下不包含文件[%s]", mainPath, jarName));
        }
        System.out.println(String.format("读取的文件为：%s", lastJarName));
        logger.info(String.format("读取的文件为：%s", lastJarName));
        return start(mainPath, lastJarName, handle);
    }


    /*
     * 封装livy启动jar包的方法
     */
    public boolean start(String mainPath, String mainJar, EpointLivyHandle handle) throws Exception {
        // Adds a separator only when neither side has one, e.g. "/opt/lib" and "x.jar" give
        // "/opt/lib/x.jar".
        String separator = "";
        if (!mainPath.endsWith(File.separator) && !mainJar.startsWith(File.separator)) {
            separator = File.separator;
        }
        String mainJarPath = mainPath + separator + mainJar;
        logger.info(String.format("Main程序的JAR包路径：%s", mainJarPath));
        if (!new File(mainJarPath).exists()) {
            throw new FileNotFoundException(String.format("Main程序的JAR包路径[%s]不存在", mainJarPath));
        }
        URL url = new URL("file:" + mainJarPath);
        new URLClassLoader(new URL[]{url}, Thread.currentThread().getContextClassLoader());

        //jar包信息获取
        byte[] bytes = getContentInJar(mainJarPath, configName());
        // A jar without the config file adds no extern files.
        List<String> arr = bytes == null ? null : getExternfiles(new String(bytes, StandardCharsets.UTF_8));
        // arr is null when the config file is absent from the jar or has no externfiles key; props
        // then stay unchanged.
        if (arr != null) {
            List<String> jarFiles = new ArrayList<String>();
            List<String> files = new ArrayList<String>();
            String staticpath = EpointLivyBatchUtil.getStaticPath(livyUrl);
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).endsWith(".jar")) {
                    // Each entry resolves against the server's static path, e.g. "lib-1.0.jar"
                    // becomes "file:" + staticpath + "/lib-1.0.jar"; names ending in .jar go to
                    // spark.jars and all others to spark.files.
                    jarFiles.add("file:" + staticpath + "/" + arr.get(i));
                } else {
                    files.add("file:" + staticpath + "/" + arr.get(i));
                }
            }
            // An empty externfiles array leaves both lists empty, so neither property is written.
            if (jarFiles != null && jarFiles.size() > 0) {
                props.put("spark.jars", String.join(",", jarFiles));
            }

            if (files != null && files.size() > 0) {
                props.put("spark.files", String.join(",", files));
            }
        }
        LivyClient initClient = new LivyClientBuilder().setURI(new URI(livyUrl))
                .setAll(props)
                .build();
        //通过反射获取sessionId
        Method method = initClient.getClass().getDeclaredMethod("getSessionId");
        method.setAccessible(true);//设置私有化方法可以调用
        sessionId = (Integer) method.invoke(initClient);
        // The handle gets the session id before the jar is uploaded.
        handle.customHandle(sessionId);

        //上传代码
        logger.info("准备上传jar包");
        // get() blocks until the upload has finished and rethrows any upload failure.
        initClient.uploadJar(new File(mainJarPath)).get();
        logger.info("上传jar包完成");
        // Passing false disconnects this client but leaves the remote context, and so the session,
        // running for the new client below.
        initClient.stop(false);
        logger.info("启动livy成功! sessionID:" + sessionId);
        // Attaches to the existing session by its URI; since props are not passed, the settings
        // above apply only to the session as created.
        client = new LivyClientBuilder().setURI(new URI(livyUrl + "/sessions/" + sessionId)).build();
        return true;
    }

    /**
     * 获取任务的ID
     *
     * @return null标识任务未开始
     */
    public Integer getSessionId() {
        return sessionId;
    }

    /**
     * 获取在客户端启动的任务
     *
     * @return null标识任务未开始
     */
    public LivyClient getClient() {
        return client;
    }

    public void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    private String configName() {
        // For platform "hdp-2.6.2" the name is "packageinfo-hdp-2.6.2.json"; a null or blank
        // platform gives "packageinfo.json".
        String name = null;
        if (StringUtils.isNotBlank(platform)) {
            name = String.format("packageinfo-%s.json", platform);
        } else {
            name = "packageinfo.json";
        }
        logger.info(String.format("读取[%s]文件", name));
        return name;
    }

    /**
     * 将路径转换为file:格式的字符串
     */
    private String resourcePath(String path) {
        return "file:" + path;
    }

    /**
     * 从配置文件中获取包的路径
     */
    private List<String> getExternfiles(String content) {
        // Throws if the content is not a JSON object, and returns null when the externfiles key is
        // missing.
        JSONArray arr = JSON.parseObject(content).getJSONArray("externfiles");
        if (null == arr) {
            return null;
        }
        List<String> lst = new ArrayList<String>();
        int len = arr.size();
        for (int i = 0; i < len; i++) {
            String pkg = arr.getString(i);
            // An entry with exactly three '*'-separated parts becomes part2-part3.jar, e.g.
            // "org*lib*1.0" gives "lib-1.0.jar"; any other entry is kept as written.
            String[] mvnPkginfos = pkg.split("\\*");
            if (mvnPkginfos.length != 3) {
                lst.add(pkg);
            } else {//配置文件中的数据转换
                lst.add(mvnPkginfos[1] + "-" + mvnPkginfos[2] + ".jar");
            }
        }
        return lst;
    }


    /**
     * 比较版本
     *
     * @param v1         参数1
     * @param v2         参数2
     * @param isSnapshot v1是否为SNAPSHOT版本，版本相同时SNAPSHOT返回false
     * @return v1大于v2返回true，小于返回false
     */
    private boolean compareVersion(String v1, String v2, boolean isSnapshot) {
        // Equal versions: a release replaces the current best and a SNAPSHOT does not; isSnapshot
        // describes only v1.
        if (v1.equals(v2)) {
            return !isSnapshot;
        }
        String[] v1s = v1.split("\\.");
        String[] v2s = v2.split("\\.");
        int v1l = v1s.length;
        int v2l = v2s.length;
        // Compares numerically over the shared prefix, so "2.0.10" beats "2.0.9"; a segment beyond
        // int range makes Integer.valueOf throw NumberFormatException.
        int len = (v1l > v2l ? v2l : v1l);
        for (int i = 0; i < len; i++) {
            int v1c = Integer.valueOf(v1s[i]);
            int v2c = Integer.valueOf(v2s[i]);
            if (v2c > v1c) {
                return false;
            } else if (v2c < v1c) {
                return true;
            }
        }
        // With an equal prefix the longer version is greater, e.g. "2.0.1" beats "2.0".
        if (v1l > v2l) {
            return true;
        }
        return false;
    }

    /**
     * jar包中对于文件的读取
     *
     * @param path     jar包路径
     * @param fileName jar包内的文件名
     * @return 去掉UTF-8 BOM后的文件内容，未找到文件或读取失败时返回null
     */
    private byte[] getContentInJar(String path, String fileName) {
        // Scans entries in order until the name matches exactly, including any directory prefix
        // within the jar.
        try (JarFile jarFile = new JarFile(new File(path));) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String jarFileName = jarEntry.getName();
                if (fileName.equals(jarFileName)) {
                    InputStream in = jarFile.getInputStream(jarEntry);
                    // Gathers the whole entry in 1000-byte reads, since its size is not known
                    // beforehand.
                    List<Byte> lst = new ArrayList<Byte>();
                    while (true) {
                        byte[] buffer = new byte[1000];
                        int count = in.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        for (int i = 0; i < count; i++) {
                            lst.add(buffer[i]);
                        }
                    }
                    // EF BB BF，之后的便是UTF-8编码的内容
                    int start = 0;
                    // Drops a leading UTF-8 byte order mark so that the JSON parser sees the
                    // content from its first character.
                    if (lst.size() >= 3 && (lst.get(0) & 0xff) == 0xef && (lst.get(1) & 0xff) == 0xbb
                            && (lst.get(2) & 0xff) == 0xbf) {
                        start = 3;
                    }
                    int len = lst.size();
                    byte[] ret = new byte[len - start];
                    for (int i = start; i < len; i++) {
                        ret[i - start] = lst.get(i);
                    }
                    return ret;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
        // Returned both when the entry is not found and after an IOException, which is only
        // printed.
        return null;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public static void main(String[] args) throws Exception {
        // 参数：[livy地址] [jar包目录] [jar包名称]，未给出时用下面的默认值
        String livyUrl = args.length > 0 ? args[0] : "http://203.0.113.51:18998";
        String jarPath = args.length > 1 ? args[1] : "E:\\newai\\code\\Plugins\\LivySparkLab_Data\\target";
        String jarName = args.length > 2 ? args[2] : "LivySparkLab_Data-2.0.2.jar";
        // The app-name constructor supplies the default resource and authorization settings.
        EpointLivyLauncher launcher = new EpointLivyLauncher(livyUrl, "hdp-2.6.2", "mytestname");
        launcher.start(jarPath, jarName, new EpointLivyHandle() {
            @Override
            public void customHandle(Integer sessionID) {
            }
        });
        launcher.close();
    }

}
