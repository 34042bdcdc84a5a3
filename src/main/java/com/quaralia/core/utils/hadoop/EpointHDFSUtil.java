package com.quaralia.core.utils.hadoop;

import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

public class EpointHDFSUtil
{
    private Logger logger = Logger.getLogger(EpointHDFSUtil.class);
    private String hdfsUrl;
    /**
     * Filled by the constructor and shared by every operation; getConfig hands out this same
     * object, so changes made through it affect later calls.
     */
    private Configuration conf;
    /**
     * Base directory put in front of every caller path; it always starts with "/" and is "/" when
     * the URL has no path part.
     */
    private String rootpath;
    /**
     * True when the URL lists more than one host; it makes getFileSystem use the nameservice
     * instead of the direct URL.
     */
    private boolean ha;

    public EpointHDFSUtil(String hdfsUrl)
            throws Exception {
        logger.info("hdfsUrl:" + hdfsUrl);
        // load hadoop configuration files
        conf = new Configuration(true);
        ha = false;
        String confpath = ClassPathUtil.getClassesPath();
        // Kerberos login is tried only when both krb5.conf and user.keytab are in the classes
        // directory. A failed login aborts construction with a message asking to remove both files
        // if the cluster does not use Kerberos.
        if (FileManagerUtil.isExist(confpath + "krb5.conf", false)
                && FileManagerUtil.isExist(confpath + "user.keytab", false)) {
            try {
                Hadoop.authKerberos();
            }
            catch (Exception e) {
                throw new Exception("请确认该集群是否开启kerberos，如果未开启，请删除classes下面的krb5.conf以及user.keytab。kerberos认证失败", e);
            }
            // The HDFS implementation class is set explicitly, and only on the Kerberos path.
            conf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        }

        String tmp = hdfsUrl.substring("hdfs://".length());
        int p = tmp.indexOf("/");
        // p > 0 means a path follows the host list, and only the part before it is checked for
        // commas. With several hosts, the second one becomes the direct URL.
        if (p > 0) {
            String tmpstr = tmp.substring(0, p);
            if (tmpstr.contains(",")) {
                tmpstr = tmpstr.split(",")[1];
                ha = true;
            }
            this.hdfsUrl = "hdfs://" + tmpstr;
            this.rootpath = tmp.substring(p);
        }
        else {
            // No path follows: the whole remainder is the host list and the root defaults to "/".
            String tmpstr = "";
            if (tmp.contains(",")) {
                tmpstr = tmp.split(",")[1];
                ha = true;
            }
            else {
                tmpstr = tmp;
            }
            this.hdfsUrl = "hdfs://" + tmpstr;
            this.rootpath = "/";
        }
        conf.set("fs.defaultFS", "hdfs://hacluster");
        conf.set("dfs.nameservices", "hacluster");
        conf.set("dfs.client.failover.proxy.provider.hacluster",
                "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");

        // The split covers the full remainder, path included, so the last entry may still carry
        // the path; it is cut at its first "/" before being used as an address.
        String[] tmpArray = tmp.split(",");
        String ClusterName = "";
        for (int i = 0; i < tmpArray.length; i++) {
            ClusterName = ClusterName + "master" + i + ",";
            if (tmpArray[i].indexOf("/") != -1) {
                conf.set("dfs.namenode.rpc-address.hacluster." + "master" + i,
                        tmpArray[i].substring(0, tmpArray[i].indexOf("/")));
            }
            else {
                conf.set("dfs.namenode.rpc-address.hacluster." + "master" + i, tmpArray[i]);
            }
        }
        if (StringUtil.isNotBlank(ClusterName)) {
            // Drops the trailing comma, e.g. "master0,master1," becomes "master0,master1".
            ClusterName = ClusterName.substring(0, ClusterName.lastIndexOf(","));
        }
        conf.set("dfs.ha.namenodes.hacluster", ClusterName);
        // Makes the client reach datanodes by hostname instead of the address they report.
        conf.set("dfs.client.use.datanode.hostname", "true");
    }

    /**
     * 获取文件系统
     */
    public FileSystem getFileSystem() {
        try {
            FileSystem fs;
            // With several hosts the nameservice from conf is used; with one host the explicit URL
            // is passed. Both go through Hadoop's FileSystem cache, and the method returns null
            // when creation fails.
            if (this.ha) {
                fs = FileSystem.get(conf);
            }
            else {
                fs = FileSystem.get(new URI(this.hdfsUrl), conf);
            }
            return fs;
        }
        catch (IOException | URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取文件系统(通过conf)
     */
    public FileSystem getFileSystemByConf() {
        try {
            // Always resolves through fs.defaultFS, the hacluster nameservice, and returns the
            // cached instance. Closing it closes it for every other holder of that instance too.
            // Returns null on IOException.
            return FileSystem.get(conf);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Configuration getConfig() {
        // Returns the live configuration object itself.
        return conf;
    }

    /**
     * 上传文件(待确认)
     * 
     * @param in
     *            文件流
     * @param fileName
     *            文件名称
     * @param newFolder
     *            上传的文件夹
     */
    public void upload(InputStream in, String fileName, String newFolder)
            throws InterruptedException {
        FileSystem fs = null;
        FSDataOutputStream outputStream = null;
        try {
            // A fresh instance is used so that the finally block can close it without touching the
            // cached one.
            fs = FileSystem.newInstance(conf);
            // newFolder is given a leading and a trailing "/", so "docs" becomes "/docs/". A null
            // folder throws NullPointerException before anything is written.
            if (!newFolder.startsWith("/")) {
                newFolder = "/" + newFolder;
            }
            if (!newFolder.endsWith("/")) {
                newFolder += "/";
            }
            // The root loses its trailing "/" so that joining it with newFolder, which now starts
            // with "/", does not give "//"; the field itself stays as it is. Example: root "/",
            // newFolder "docs" and fileName "a.txt" store "/docs/a.txt"; root "/data/" stores
            // "/data/docs/a.txt".
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            // Passing true overwrites an existing file. copyBytes with close=true closes both the
            // input stream and outputStream once the copy ends.
            outputStream = fs.create(new Path(root + newFolder + fileName), true);
            IOUtils.copyBytes(in, outputStream, conf, true);
            // 手动关闭文件流
            outputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally {
            if (fs != null) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 上传文件
     * 
     * @param local
     *            本地文件全路径名称
     * @param newFolder
     *            上传的文件夹
     */
    public void upload(String local, String newFolder) {
        FileSystem fs = null;
        try {
            fs = FileSystem.newInstance(conf);
            // The local path is read from the local file system by copyFromLocalFile.
            Path resP = new Path(local);

            // Example: rootpath "/" with newFolder "docs" gives "/docs"; rootpath "/data" with
            // "/docs" gives "/data/docs". A blank newFolder uploads into rootpath itself.
            String dest = this.rootpath;
            if (StringUtil.isNotBlank(newFolder)) {
                if (dest.equals("/")) {
                    dest = "";
                }
                if (newFolder.startsWith("/")) {
                    dest += newFolder;
                }
                else {
                    dest += "/" + newFolder;
                }
            }
            Path destP = new Path(dest);
            // The directory is created first so that copyFromLocalFile puts the file inside it
            // under its own name, instead of writing a file named after the folder.
            if (!fs.exists(destP)) {
                fs.mkdirs(destP);
            }
            fs.copyFromLocalFile(resP, destP);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally {
            if (null != fs) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建文件
     */
    public OutputStream createFile(String filePath) {
        try {
            // A root of "/" plus a path starting with "/" gives "//x", which is cut to "/x". Other
            // roots are joined as they are, so "/data" and "/a.txt" give "/data/a.txt".
            String path = this.rootpath + filePath;
            if (path.startsWith("//")) {
                path = path.substring(1);
            }
            // The stream comes from the cached FileSystem, which is not closed here; the caller
            // owns the returned stream and closes it.
            return getFileSystemByConf().create(new Path(path));
        }
        catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取HDFS文件下载流
     * 
     * @param dest
     *            hdfs文件路径地址
     */
    public InputStream getDownloadStream(String dest) {
        FileSystem fs = null;
        FSDataInputStream fsdi = null;
        try {
            fs = FileSystem.get(conf);
            // A dest without a leading "/" gets File.separator put in front.
            if (!dest.startsWith("/")) {
                dest = File.separator + dest;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            // If opening fails, the exception is printed and null is returned, so callers must
            // check for null. The cached FileSystem stays open so the stream remains readable, and
            // the caller closes the stream.
            fsdi = fs.open(new Path(root + dest));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return fsdi;
    }

    /**
     * 创建文件夹(待确认)
     */
    public boolean mkdirs(String filePath) {
        try {
            // Same "//" trimming as createFile. Errors are rethrown as RuntimeException without
            // being printed first.
            String path = this.rootpath + filePath;
            if (path.startsWith("//")) {
                path = path.substring(1);
            }
            return getFileSystemByConf().mkdirs(new Path(path));
        }
        catch (IllegalArgumentException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 删除文件或文件夹
     */
    public String onlyDeleteFile(String filePath) {
        FileSystem fs = null;
        try {
            // Deletes recursively under the root, e.g. root "/data/" and "docs" remove
            // "/data/docs". The boolean that delete returns is not examined, so only an exception
            // gives "fail".
            fs = FileSystem.newInstance(conf);
            if (!filePath.startsWith("/")) {
                filePath = "/" + filePath;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            fs.delete(new Path(root + filePath), true);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "fail";
        }
        finally {
            if (null != fs) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "success";
    }

    /**
     * 删除文件或文件夹
     */
    public String deleteFile(String filePath) {
        FileSystem fs = null;
        try {
            // Same path handling, recursive delete and "success"/"fail" result as onlyDeleteFile.
            fs = FileSystem.newInstance(conf);
            if (!filePath.startsWith("/")) {
                filePath = "/" + filePath;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            fs.delete(new Path(root + filePath), true);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "fail";
        }
        finally {
            if (null != fs) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "success";
    }

    /**
     * hdfs文件下载到本地
     * 
     * @param dest
     *            hdfs文件路径地址
     * @param local
     *            本地地址
     */
    public void downloadLocal(String dest, String local) {
        FileSystem fs = null;
        FSDataInputStream fsdi = null;
        OutputStream output = null;

        try {
            fs = FileSystem.newInstance(conf);

            if (!dest.startsWith("/")) {
                dest = "/" + dest;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            // Example: root "/data" and "a.txt" read "/data/a.txt". The local file is created or
            // truncated, and copyBytes with close=true closes both streams after a copy through a
            // 4096-byte buffer. The finally block closes them again and then closes the
            // FileSystem.
            fsdi = fs.open(new Path(root + dest));
            output = new FileOutputStream(local);
            IOUtils.copyBytes(fsdi, output, 4096, true);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fsdi != null) {
                try {
                    fsdi.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fs != null) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 清空该文件所在的目录下的所有文件
     */
    public String epointdf(String filePath) {
        FileSystem fs = null;
        try {
            fs = FileSystem.newInstance(conf);
            // Deletes the whole parent directory of filePath recursively: rootpath "/data" and
            // "/docs/a.txt" remove "/data/docs". A path without "/" makes substring throw, which
            // is caught and reported as "fail".
            fs.delete(new Path(this.rootpath + filePath.substring(0, filePath.lastIndexOf("/"))), true);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "fail";
        }
        finally {
            if (null != fs) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "success";
    }

    /**
     * 列出文件目录
     */
    public FileStatus[] listFile(String filePath) {
        FileSystem fs = null;
        try {
            fs = FileSystem.get(conf);
            // Uses the cached FileSystem and leaves it open. A missing path makes listStatus
            // throw, and that error is wrapped in RuntimeException.
            String path = this.rootpath + filePath;
            if (path.startsWith("//")) {
                path = path.substring(1);
            }
            return fs.listStatus(new Path(path));
        }
        catch (Exception e) {
            throw new RuntimeException("list file error:", e);
        }
    }

    /**
     * 列出文件基本信息
     */
    public FileStatus getFileStatus(String filePath) {
        FileSystem fs = null;
        try {
            fs = FileSystem.get(conf);
            String path = this.rootpath + filePath;
            if (path.startsWith("//")) {
                path = path.substring(1);
            }
            // Existence is checked first so that a missing path returns null instead of an
            // exception.
            if (!fs.exists(new Path(path))) {
                return null;
            }
            return fs.getFileStatus(new Path(path));
        }
        catch (Exception e) {
            throw new RuntimeException("list file error:", e);
        }
    }

    /**
     * 重命名(移动)文件
     */

    public void renameFile(String oldPath, String newPath) {
        FileSystem fs = null;
        try {
            fs = FileSystem.newInstance(conf);
            if (!oldPath.startsWith("/")) {
                oldPath = "/" + oldPath;
            }
            if (!newPath.startsWith("/")) {
                newPath = "/" + newPath;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            // Both paths are resolved under the same root, e.g. root "/data", "a.txt" and
            // "arch/a.txt" move the file to "/data/arch/a.txt". The caller sees neither rename's
            // boolean result nor any exception; failures are only printed.
            Path srcPath = new org.apache.hadoop.fs.Path(root + oldPath);
            Path dstPath = new org.apache.hadoop.fs.Path(root + newPath);
            fs.rename(srcPath, dstPath);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (null != fs) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 拷贝文件
     */
    public void copyfile(String src, String dsc) {
        FileSystem fs = null;
        FSDataInputStream input = null;
        FSDataOutputStream output = null;
        try {
            fs = FileSystem.newInstance(conf);

            if (!src.startsWith("/")) {
                src = "/" + src;
            }
            if (!dsc.startsWith("/")) {
                dsc = "/" + dsc;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            input = fs.open(new Path(root + src));
            output = fs.create(new Path(root + dsc));
            // Copies through a 1024-byte buffer until read returns -1 at end of stream. Exceptions
            // are only printed, and the finally block closes output, then input, then the
            // FileSystem.
            byte[] b = new byte[1024];
            int hasRead = 0;
            while ((hasRead = input.read(b)) > 0) {
                output.write(b, 0, hasRead);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fs != null) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 拷贝整个文件夹
     */
    @SuppressWarnings("deprecation")
    public void copyDir(String src, String dsc) {
        // Copies src into dsc as dsc/<last name of src>, recursing once per entry. Example: root
        // "/data", src "/a" (holding x.txt) and dsc "/b" create "/data/b/a". The method then
        // recurses with "/a/x.txt" and "/b/a", which creates "/data/b/a" again and copies the file
        // to "/b/a/x.txt".
        FileSystem fs = null;
        try {
            if (!src.startsWith("/")) {
                src = "/" + src;
            }
            if (!dsc.startsWith("/")) {
                dsc = "/" + dsc;
            }
            String root = this.rootpath;
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            // Each level of recursion opens and closes its own FileSystem, and copyfile opens one
            // more for each file.
            fs = FileSystem.newInstance(conf);
            Path srcPath = new Path(root + src);
            // split drops trailing empty strings, so "/a/" also yields "a".
            String[] strs = src.split("/");
            String lastName = strs[strs.length - 1];
            if (fs.isDirectory(srcPath)) {
                fs.mkdirs(new Path(root + dsc + "/" + lastName));
                FileStatus[] fileStatus = fs.listStatus(srcPath);
                for (FileStatus fileSta : fileStatus) {
                    String fileStaPath = fileSta.getPath().toString();
                    String clusterName = "";
                    if (fileStaPath.startsWith("hdfs://")) {
                        clusterName = fileStaPath.substring("hdfs://".length());
                        clusterName = clusterName.substring(0, clusterName.indexOf("/"));
                    }
                    copyDir(fileStaPath.replace(hdfsUrl + root, "").replace("hdfs://" + clusterName + root, ""), dsc + "/" + lastName);
                }
            }
            else {
                fs.mkdirs(new Path(root + dsc));
                copyfile(src, dsc + "/" + lastName);
            }
        }
        catch (Exception e) {
            // Errors are only printed. Each nested call catches its own errors, so one failing
            // entry does not stop its siblings.
            e.printStackTrace();
        }
        finally {
            if (null != fs) {
                try {
                    fs.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
