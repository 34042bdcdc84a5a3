/*
 * Drives a batch job over HTTP against a Livy server that also offers /tmpfile endpoints. The
 * constructor fetches the server's static file path. uploadfile sends local files into a temp
 * folder named by this instance's random uuid and gathers jar and extra-file lists. runJar posts
 * the batch and stores the returned id in sessionId, getstatus and waitUntilEnd poll that id, and
 * EndLivy deletes the batch and then the temp folder. sessionId and uuid are the state shared by
 * these calls; getSessionInfo and setSessionInfo let another instance resume the same job. The
 * static upload, doPost, doGet and doDelete helpers each open and close their own HTTP client.
 */
package com.quaralia.bigdata.livy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * livybatch提交工具类
 */
public class EpointLivyBatchUtil {

    private static Logger logger = Logger.getLogger(EpointLivyBatchUtil.class);
    /**
     * Random per instance; names the server-side temp folder (rootpath) that uploads go into and
     * that deletepath removes.
     */
    private String uuid;
    private String livyUrl;
    /**
     * Batch id from the last successful runJar or from setSessionInfo; while it is empty,
     * getstatus and EndLivy address /batches/ with no id.
     */
    private String sessionId = "";
    /**
     * Selects which packageinfo variant is read from uploaded jars; blank means plain
     * packageinfo.json.
     */
    private String platform = "";
    /**
     * Fetched once at construction; on failure it holds Error: text and is still used as a path
     * prefix.
     */
    private String fileStaticPath;

    /**
     * @param livyUrl
     */
    public EpointLivyBatchUtil(String livyUrl) {
        // Makes a network call through getStaticPath, so construction waits on the server, but it
        // never throws from that call.
        uuid = UUID.randomUUID().toString();
        this.livyUrl = livyUrl;
        fileStaticPath = getStaticPath(livyUrl);
    }

    public EpointLivyBatchUtil(String livyUrl, String platform) {
        uuid = UUID.randomUUID().toString();
        this.livyUrl = livyUrl;
        this.platform = platform;
        fileStaticPath = getStaticPath(livyUrl);
    }

    /**
     * @return 返回当前sessionID和uuid
     */
    public String getSessionInfo() {
        // Format is id:uuid, so id 42 gives 42:<uuid>; setSessionInfo reads the same form back.
        return sessionId + ":" + uuid;
    }

    /**
     * 传入sessionID和uuid
     * 
     * @param info
     */
    public void setSessionInfo(String info) {
        // An optional Context: prefix is stripped first; the rest must contain a colon, or the
        // index 1 lookup throws ArrayIndexOutOfBoundsException.
        if (info.startsWith("Context:")) {
            info = info.substring("Context:".length());
        }
        sessionId = info.split(":")[0];
        uuid = info.split(":")[1];
    }

    /**
     * Comma-terminated list of jar entries gathered by uploads, for example "file:<tmp>/a.jar,";
     * read by the five-argument runJar.
     */
    private String fileNamesStr = "";

    /**
     * Same form for non-jar files, which are sent to Livy as files rather than jars.
     */
    private String extFilesStr = "";

    /**
     * 上传文件到livy临时目录，目录则逐个上传其中的文件
     * 
     * @param path
     * @return 上传后的文件路径，出错时以Error:开头
     */
    @SuppressWarnings("unchecked")
    public String uploadfile(String path) {
        String filePath = "";
        try {
            File filelsts = new File(path);
            // For a directory, each plain file is uploaded in turn and subfolders are skipped;
            // only the last path is returned, and an empty folder returns an empty string.
            if (filelsts.isDirectory()) {
                for (File file : filelsts.listFiles()) {
                    if (!new File(file.getAbsolutePath()).isDirectory()) {
                        filePath = uploadfile(file.getAbsolutePath());
                    }
                }
                return filePath;
            }
            String filename = filelsts.getName();
            // Using the uuid as rootpath keeps all uploads of this instance in one temp folder;
            // the file name goes into the query unencoded.
            String url = livyUrl + "/tmpfile/upload-file?filename=" + filename + "&rootpath=" + uuid;
            String ret = upload(url, filelsts);
            Map<String, Object> result = (Map<String, Object>) JSON.parse(ret);
            // Records the file in fileNamesStr or extFilesStr before its server path is returned.
            getExternfilesJarInfo(filelsts.getAbsolutePath(), filename, result.get("filepath").toString());
            return result.get("filepath").toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a reply without filepath, comes back as text starting with
            // Error: instead of an exception.
            return "Error:" + e.getMessage();
        }
    }

    //取jar包中的packageinfo.json
    private void getExternfilesJarInfo(String filePath, String fileName, String livyTempPath) {
        // If the uploaded jar holds the platform's packageinfo file, its externfiles list is
        // recorded in place of the jar itself. Those names are added bare and get the static path
        // prefix in runJar.
        byte[] bytes = getContentInJar(filePath, configName());
        if (bytes != null) {
            List<String> arr = getExternfiles(new String(bytes, StandardCharsets.UTF_8));
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    // Duplicates are found by substring match against both lists, so a name
                    // contained anywhere in either list is skipped.
                    if (!fileNamesStr.contains(arr.get(i)) && !extFilesStr.contains(arr.get(i))) {
                        if (arr.get(i).endsWith(".jar")) {
                            fileNamesStr += arr.get(i) + ",";
                        }
                        else {
                            extFilesStr += arr.get(i) + ",";
                        }
                    }
                }
            }
        }
        else {
            // With no packageinfo entry, including a non-jar that cannot be opened as a jar and
            // yields null, the uploaded file itself is listed as file:<temp path>/<name>.
            if (!fileNamesStr.contains(fileName) && !extFilesStr.contains(fileName)) {
                if (fileName.endsWith(".jar")) {
                    fileNamesStr += addPrefixPath(livyTempPath) + "/" + fileName + ",";
                }
                else {
                    extFilesStr += addPrefixPath(livyTempPath) + "/" + fileName + ",";
                }
            }
        }

    }

    /**
     * 生成livy提交任务，获取任务id
     * 请将需要加入本地classpath和远程classpath的设置在conf中，格式例如"spark.driver.extraClassPath",
     * "spark.executor.extraClassPath"
     * 
     * @param rootFile
     * @param fileNames
     * @param extFiles
     * @param classname
     * @param conf
     * @param extInfo
     * @param args
     * @return 返回任务id，出错时以Error:开头
     */
    @SuppressWarnings("unchecked")
    public String runJar(String rootFile, String[] fileNames, String[] extFiles, String classname,
            Map<String, String> conf, Map<String, Object> extInfo, List<String> args) {
        // Rewrites every jar and extra-file name in the caller's own arrays to file:<static
        // path>/name; both arrays must be non-null. Returns the batch id, also stored in
        // sessionId, or Error: plus the reply or the exception message.
        String fileUrl = livyUrl + "/batches";
        Map<String, Object> dtval = new HashMap<>(8);
        rootFile = addPrefixPath(rootFile);

        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = addPrefixPath(this.fileStaticPath) + "/" + fileNames[i];
        }

        for (int i = 0; i < extFiles.length; i++) {
            extFiles[i] = addPrefixPath(this.fileStaticPath) + "/" + extFiles[i];
        }

        dtval.put("file", rootFile);
        dtval.put("jars", fileNames);
        dtval.put("files", extFiles);
        dtval.put("className", classname);
        if (conf != null) {
            dtval.put("conf", conf);
        }
        if (extInfo != null) {
            // extInfo is merged after conf, so a key there such as conf or jars overrides the
            // value set above; args is put last and always wins.
            dtval.putAll(extInfo);
        }
        dtval.put("args", args);

        JSONObject json = new JSONObject(dtval);

        try {
            String ret = doPost(fileUrl, json.toString());
            Map<String, Object> result = (Map<String, Object>) JSON.parse(ret);
            if (!result.containsKey("id")) {
                // A reply without id, such as a server error body, is returned whole after Error:.
                return "Error:" + ret;
            }
            // Saving the id lets getstatus, waitUntilEnd and EndLivy act on this batch.
            sessionId = result.get("id").toString();
            return sessionId;
        }
        catch (Exception e) {
            return "Error:" + e.getMessage();
        }
    }

    /**
     * 构建livy 任务，获取分布式任务id
     * 
     * @param rootFile
     * @param classname
     * @param conf
     * @param extInfo
     * @param args
     * @return
     */
    @SuppressWarnings("unchecked")
    public String runJar(String rootFile, String classname, Map<String, String> conf, Map<String, Object> extInfo,
            List<String> args) {
        // Takes its jars and files from the lists built by uploadfile instead of parameters, so
        // uploads must come first.
        String fileUrl = livyUrl + "/batches";
        Map<String, Object> dtval = new HashMap<>(8);
        rootFile = addPrefixPath(rootFile);
        // Drops the trailing comma from copies; the fields keep their lists for a later call.
        String fileNamesStr = this.fileNamesStr;
        String extFilesStr = this.extFilesStr;
        if (StringUtil.isNotBlank(fileNamesStr)) {
            // Example: "a.jar,b.jar," becomes "a.jar,b.jar" and splits into two names; a blank
            // list gives an empty array.
            fileNamesStr = fileNamesStr.substring(0, fileNamesStr.lastIndexOf(","));
        }
        if (StringUtil.isNotBlank(extFilesStr)) {
            extFilesStr = extFilesStr.substring(0, extFilesStr.lastIndexOf(","));
        }
        String[] fileNames = StringUtil.isBlank(fileNamesStr) ? new String[] {} : fileNamesStr.split(",");
        String[] extFiles = StringUtil.isBlank(extFilesStr) ? new String[] {} : extFilesStr.split(",");
        for (int i = 0; i < fileNames.length; i++) {
            // Entries that already start with file: came from direct uploads and keep their temp
            // path; bare names from packageinfo get file:<static path>/name.
            if (!fileNames[i].startsWith("file:")) {
                fileNames[i] = addPrefixPath(this.fileStaticPath) + "/" + fileNames[i];
            }
        }

        for (int i = 0; i < extFiles.length; i++) {
            if (!extFiles[i].startsWith("file:")) {
                extFiles[i] = addPrefixPath(this.fileStaticPath) + "/" + extFiles[i];
            }
        }

        dtval.put("file", rootFile);
        dtval.put("jars", fileNames);
        dtval.put("files", extFiles);
        dtval.put("className", classname);
        if (conf != null) {
            dtval.put("conf", conf);
        }
        if (extInfo != null) {
            dtval.putAll(extInfo);
        }
        dtval.put("args", args);

        JSONObject json = new JSONObject(dtval);

        try {
            String ret = doPost(fileUrl, json.toString());
            System.out.println("ret:" + ret);
            Map<String, Object> result = (Map<String, Object>) JSON.parse(ret);
            if (!result.containsKey("id")) {
                return "Error:" + ret;
            }
            sessionId = result.get("id").toString();
            return sessionId;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "Error:" + e.getMessage();
        }
    }

    // 增加前缀路径
    private String addPrefixPath(String path) {
        // Marks a path as local to the Livy server's file system; it does not check for an
        // existing prefix, so callers pass bare paths.
        return "file:" + path;
    }

    /**
     * 获取当前任务进度
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    public String getstatus() {
        String msg = "";
        try {
            // Returns the Livy state text, an empty string if the reply contains not found, or
            // Error: text on any failure, including a reply without state.
            String url = livyUrl + "/batches/" + sessionId;
            String ret = doGet(url);
            if (ret.contains("not found")) {
                return msg;
            }

            Map<String, Object> result = (Map<String, Object>) JSON.parse(ret);
            msg = result.get("state").toString();
        }
        catch (Exception e) {
            msg = "Error:" + e.getMessage();
        }
        return msg;
    }

    /**
     * 阻塞等待当前任务结束
     * 
     * @return
     */
    public String waitUntilEnd() {
        while (true) {
            String status = getstatus();
            // Only running and starting keep the loop polling, every 100 ms with no time limit;
            // any other state, an empty string or Error: text ends it.
            if ("running".equalsIgnoreCase(status) || "starting".equalsIgnoreCase(status)) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait: the flag is set again and the last status returned.
                    Thread.currentThread().interrupt();
                    return status;
                }
            }
            else {
                return status;
            }
        }
    }

    /**
     * 结束任务
     * 
     * @return
     */
    public String EndLivy() {
        String msg = "";
        try {
            String livySessionUrl = livyUrl + "/batches/" + sessionId;
            // The batch is deleted before the temp folder; deletepath's result is dropped, and the
            // delete reply is returned after OK.
            String ret = doDelete(livySessionUrl);
            deletepath();
            msg = "OK" + ret;
        }
        catch (Exception e) {
            msg = "Error:" + e.getMessage();
        }
        return msg;
    }

    @SuppressWarnings("unchecked")
    private String deletepath() {
        String msg = "";
        try {

            // Removes the whole uuid temp folder; returns its status field, the raw reply when
            // that field is absent, or Error: text.
            String fileurl = livyUrl + "/tmpfile/deldir?rootpath=" + uuid;
            String ret = doPost(fileurl, "");
            Map<String, Object> result = (Map<String, Object>) JSON.parse(ret);
            if (!result.containsKey("status")) {
                msg = ret;
            }
            else {
                msg = result.get("status").toString();
            }
        }
        catch (Exception e) {
            msg = "Error:" + e.getMessage();
        }
        return msg;
    }

    @SuppressWarnings("unchecked")
    public static String getStaticPath(String livyUrl) {
        String msg = "";
        try {

            // Static so that the constructor can call it; any failure yields Error: text, which
            // then becomes fileStaticPath.
            String ret = doPost(livyUrl + "/tmpfile/getstaticpath", "");

            Map<String, Object> result = (Map<String, Object>) JSON.parse(ret);
            msg = result.get("filepath").toString();
        }
        catch (Exception e) {
            msg = "Error:" + e.getMessage();
        }
        return msg;
    }

    private static String upload(String url, File in) {
        String msg = "";
        // Sends the file as the multipart part named file; on IOException the error is printed and
        // an empty string is returned.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httppost = new HttpPost(url);
            HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("file", new FileBody(in)).build();
            httppost.setEntity(reqEntity);
            try (CloseableHttpResponse response = httpclient.execute(httppost);) {
                HttpEntity resEntity = response.getEntity();
                String responseEntityStr = "";
                if (resEntity != null) {
                    responseEntityStr = EntityUtils.toString(response.getEntity());
                }
                // Releases the connection's content; toString has already read the body.
                EntityUtils.consume(resEntity);
                msg = responseEntityStr;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Same timeouts as doPost and doGet, but unlike them it swallows IOException and returns an
     * empty string.
     */
    private static String doDelete(String url) {
        String msg = "";

        // 创建httpClient实例
        CloseableHttpClient httpClient = HttpClients.createDefault();
        // 创建httpDelete远程连接实例
        HttpDelete httpDelete = new HttpDelete(url);
        // 设置配置请求参数
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(35000)// 连接主机服务超时时间
                .setConnectionRequestTimeout(35000)// 请求超时时间
                .setSocketTimeout(60000)// 数据读取超时时间
                .build();
        // 为httpDelete实例设置配置
        httpDelete.setConfig(requestConfig);
        // 设置请求header消息
        httpDelete.setHeader("Content-type", "application/json");
        httpDelete.setHeader("DataEncoding", "UTF-8");
        // 创建httpResponse对象
        CloseableHttpResponse httpResponse = null;

        try {
            // 执行请求并获得响应结果
            httpResponse = httpClient.execute(httpDelete);
            // 获取响应消息实体
            HttpEntity entity = httpResponse.getEntity();
            msg = EntityUtils.toString(entity);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return msg;
    }

    // http Post请求由此处开始->
    public static String doPost(String url, String jsonStr) throws Exception {
        // 创建httpClient对象
        CloseableHttpClient httpClient = HttpClients.createDefault();

        // 创建httpPost
        HttpPost httpPost = new HttpPost(url);
        // 设置配置请求参数
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(35000).setConnectionRequestTimeout(35000)
                .setSocketTimeout(60000).build();
        httpPost.setConfig(requestConfig);
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("DataEncoding", "UTF-8");
        CloseableHttpResponse httpResponse = null;
        // IOException is rethrown after the finally block closes the response and the client, so
        // callers see network errors as exceptions.
        try {
            // json方式
            httpPost.setEntity(new StringEntity(jsonStr, "utf-8"));
            httpResponse = httpClient.execute(httpPost);
            // 获取响应消息实体
            HttpEntity entity = httpResponse.getEntity();
            return EntityUtils.toString(entity);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the body whatever the HTTP status is; getstatus relies on this to see not found in
     * an error reply.
     */
    public static String doGet(String url) throws Exception {
        // 创建httpClient实例
        CloseableHttpClient httpClient = HttpClients.createDefault();
        // 创建httpGet远程连接实例
        HttpGet httpGet = new HttpGet(url);
        // 设置请求header消息
        httpGet.setHeader("Content-type", "application/json");
        httpGet.setHeader("DataEncoding", "UTF-8");
        // 设置配置请求参数
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(35000)// 连接主机服务超时时间
                .setConnectionRequestTimeout(35000)// 请求超时时间
                .setSocketTimeout(60000)// 数据读取超时时间
                .build();
        // 为httpGet实例设置配置
        httpGet.setConfig(requestConfig);
        CloseableHttpResponse httpResponse = null;
        try {
            // 执行get请求
            // 执行请求并获得响应结果
            httpResponse = httpClient.execute(httpGet);
            // 获取响应消息实体
            HttpEntity entity = httpResponse.getEntity();
            return EntityUtils.toString(entity);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param path
     *            jar包路径
     * @param fileName
     *            内部文件名称
     * @return byte[] 内容为null则表示文件不存在jar包中
     */
    private byte[] getContentInJar(String path, String fileName) {
        // A file that is not a jar fails to open; the IOException is printed and null is returned,
        // the same as for a missing entry.
        try (JarFile localJarFile = new JarFile(new File(path))) {
            Enumeration<JarEntry> entries = localJarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String jarFileName;
                jarFileName = jarEntry.getName();
                // Entry names must match exactly, so the config file has to sit at the jar root.
                if (fileName.equals(jarFileName)) {
                    InputStream in = localJarFile.getInputStream(jarEntry);
                    List<Byte> lst = new ArrayList<>();
                    while (true) {
                        // Reads 1000-byte chunks into a boxed list until read returns -1.
                        byte[] bts = new byte[1000];
                        int count = in.read(bts);
                        if (count < 0) {
                            break;
                        }
                        for (int i = 0; i < count; i++) {
                            lst.add(bts[i]);
                        }
                    }
                    // 去掉UTF-8 BOM头
                    int start = 0;
                    // Masking with 0xff compares unsigned values because Java bytes are signed;
                    // with the mark present, a 10-byte entry yields 7 bytes, so the JSON parse
                    // never sees the mark.
                    if (lst.size() >= 3 && (lst.get(0) & 0xff) == 0xef && (lst.get(1) & 0xff) == 0xbb && (lst.get(2) & 0xff) == 0xbf) {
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
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String configName() {
        // Example: platform abc gives packageinfo-abc.json; a blank platform gives
        // packageinfo.json.
        String name = StringUtils.isNotBlank(platform) ? String.format("packageinfo-%s.json", platform)
                : "packageinfo.json";
        logger.info(String.format("读取[%s]文件", name));
        return name;
    }

    /**
     * 按*拆分为三段的条目转为 第二段-第三段.jar，其余原样保留
     * 
     * @param content
     * @return
     */
    private List<String> getExternfiles(String content) {
        // Content that is not a JSON object makes parseObject throw, and the exception reaches
        // uploadfile's catch; a missing externfiles key returns null.
        JSONArray arr = JSON.parseObject(content).getJSONArray("externfiles");
        if (null == arr) {
            return null;
        }
        List<String> lst = new ArrayList<>();
        for (int i = 0, len = arr.size(); i < len; i++) {
            String pkg = arr.getString(i);
            // Example: g*mylib*1.0 splits into three parts and becomes mylib-1.0.jar; lib.so or
            // a*b stays as given.
            String[] mvnPkginfos = pkg.split("\\*");
            if (mvnPkginfos.length != 3) {
                lst.add(pkg);
            }
            else {
                lst.add(mvnPkginfos[1] + "-" + mvnPkginfos[2] + ".jar");
            }
        }
        return lst;
    }

    /**
     * Manual launch example: Livy URL, jar folder and jar name from the arguments, fixed local values by default.
     */
    public static void main(String[] args) throws Exception {
        // 参数：[livy地址] [jar包目录] [jar包名称]，未给出时用下面的默认值
        String livyUrl = args.length > 0 ? args[0] : "http://203.0.113.51:18998";
        // Each missing argument falls back to its default; the handle passed to start does nothing
        // with the session id it receives.
        String jarPath = args.length > 1 ? args[1] : "E:\\newai\\code\\Plugins\\LivySparkLab_Data\\target";
        String jarName = args.length > 2 ? args[2] : "LivySparkLab_Data-2.0.2.jar";
        EpointLivyLauncher launcher = new EpointLivyLauncher(livyUrl, "hdp-2.6.2", "mytestname");
        launcher.start(jarPath, jarName,
                new EpointLivyHandle() {

                    @Override
                    public void customHandle(Integer sessionID) {

                    }
                });
    }
}
