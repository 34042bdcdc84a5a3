/*
 * Keeps attachments as files in HDFS. addAttach makes sure there is an attach guid, builds a
 * directory from an optional URL-encoded customer path or from today's date, appends the guid,
 * cuts the file name down to its last segment and uploads. It then records the full path on the
 * storage object, and getAttach, deleteAttach and reNameAttach later work from that path held on
 * the info. Every operation builds a new HDFS utility from configstr when that is not blank, and
 * otherwise from config. updateAttach deletes the old file, re-adds it from the info's metadata
 * and copies the new path back into the info.
 */
package com.quaralia.basic.bizlogic.base.attach.extern.f94;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.hadoop.EpointHDFSUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.attach.api.EpointAttach;
import com.quaralia.frame.service.attach.api.IAttach;
import com.quaralia.frame.service.attach.entity.FrameAttachConfig;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

@EpointAttach
public class AttachHDFSImpl implements IAttach
{

    private static final long serialVersionUID = 7377367422726566598L;

    private static transient Logger log = LogUtil.getLog(AttachHDFSImpl.class);

    /**
     * Connection string name recorded on each uploaded attachment; when blank, the config
     * connection string is recorded instead.
     */
    private String connStrName;

    private DataSourceConfig config;

    /**
     * Preferred connection string; config is consulted only when this is blank.
     */
    private String configstr;

    public AttachHDFSImpl() {

    }

    public AttachHDFSImpl(DataSourceConfig config) {
        this.config = config;
        if (config != null) {
            // A null config leaves configstr null.
            configstr = config.getConntectionStr();
        }
    }

    /**
     * Sets configstr and connStrName, but config stays null here.
     */
    public AttachHDFSImpl(FrameAttachConfig config) {
        String connstr = config.getAttachConnectionString();
        configstr = connstr;
        connStrName = config.getAttachConnectionStringName();
    }

    public FrameAttachStorage getAttach(FrameAttachInfo info) {

        long startTime = System.currentTimeMillis();
        log.debug("(" + info.getAttachGuid() + ")从hadoop服务器获得附件...");

        FrameAttachStorage result = new FrameAttachStorage();

        result.setAttachFileName(info.getAttachFileName());
        result.setAttachGuid(info.getAttachStorageGuid());
        result.setCliengGuid(info.getCliengGuid());
        result.setCliengTag(info.getCliengTag());
        result.setContentType(info.getContentType());

        EpointHDFSUtil util = null;
        try {
            // If the utility cannot be built, the method returns null instead of a storage object.
            util = new EpointHDFSUtil(StringUtil.isBlank(configstr) ? config.getConntectionStr() : configstr);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The stream comes straight from HDFS without buffering, so the caller reads the file and
        // is responsible for the stream.
        InputStream in = util.getDownloadStream(info.getFilePath());

        result.setContent(in);

        log.debug("(" + info.getAttachGuid() + ")从hadoop获得附件流" + (in == null ? ":null" : ""));
        // Integer division gives whole seconds, for example 1999 ms logs as 1.
        log.debug("(" + info.getAttachGuid() + ")从hadoop获得附件流所用时间为:"
                + (System.currentTimeMillis() - startTime) / 1000 + "秒");
        return result;
    }

    public List<FrameAttachStorage> getAttachList(FrameAttachInfo info, boolean fetchContent) {

        return new ArrayList<FrameAttachStorage>();
    }

    @Override
    public String deleteAttach(FrameAttachInfo info) {
        EpointHDFSUtil util = null;
        try {
            util = new EpointHDFSUtil(StringUtil.isBlank(configstr) ? config.getConntectionStr() : configstr);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Returns whatever epointdf returns for the stored path, or null if the utility could not
        // be built.
        return util.epointdf(info.getFilePath());
    }

    /**
     * 根据附件对象，推测要存储的路径信息，不包含文件名
     * 
     * @param frameAttachStorage
     * @return
     * @throws UnsupportedEncodingException
     */
    private String calcPath(FrameAttachStorage frameAttachStorage)
            throws UnsupportedEncodingException {

        String path = "";
        // The customer path is URL-decoded, for example "a%2Fb" becomes "a/b", and a trailing
        // slash is ensured.
        if (StringUtil.isNotBlank(frameAttachStorage.getCustomerFilePath())) {
            String customer = URLDecoder.decode(frameAttachStorage.getCustomerFilePath(), "utf-8");
            path += customer;
            if (!path.endsWith("/"))
                path += "/";
        }

        // 自行分配的情况下，按照年月日保存为目录
        String today = EpointDateUtil.convertDate2String(new Date());
        // The date directory is added only when there is no customer path, because only then does
        // path not end with "/". With no customer path the result is "/<today>/<guid>/".
        if (!path.endsWith("/")) {
            path += "/" + today + "/";
        }

        // 加attachguid目录
        path += frameAttachStorage.getAttachGuid() + "/";

        return path;
    }

    /**
     * 取文件名的最后一段，不允许包含目录
     * 
     * @param name
     * @return
     */
    private static String fileNameOnly(String name) {
        // Keeps only the text after the last '/', for example "dir/x.pdf" gives "x.pdf"; a name
        // with no '/' is kept whole because lastIndexOf returns -1.
        String result = name.substring(name.lastIndexOf('/') + 1);
        // A trailing slash leaves an empty result and is rejected, and so are "." and "..".
        if (result.isEmpty() || ".".equals(result) || "..".equals(result)) {
            throw new IllegalArgumentException("Invalid attachment file name: " + name);
        }
        return result;
    }

    @Override
    public String addAttach(FrameAttachStorage frameAttachStorage) {
        long startTime = System.currentTimeMillis();
        log.debug("(" + frameAttachStorage.getAttachGuid() + ")hadoop上传");

        try {
            AttachStorage storage = new AttachStorage();
            storage.setAttachFileName(frameAttachStorage.getAttachFileName());
            storage.setAttachGuid(frameAttachStorage.getAttachGuid());
            storage.setContentType(frameAttachStorage.getContentType());
            storage.setIn(frameAttachStorage.getContent());
            storage.setSize(frameAttachStorage.getSize());
            storage.setCustomerFilePath(frameAttachStorage.getCustomerFilePath());

            // 生成attachguid
            String attachGuid = frameAttachStorage.getAttachGuid();
            if (StringUtil.isBlank(attachGuid)) {
                attachGuid = UUID.randomUUID().toString();
            }
            // The guid must be set before calcPath, which uses it as the last directory.
            frameAttachStorage.setAttachGuid(attachGuid);
            // 路径规则
            String path = calcPath(frameAttachStorage);
            // 对文件名进行处理
            String filename = fileNameOnly(frameAttachStorage.getAttachFileName().replaceAll(" ", ""));

            // 初始化
            log.info("*******************准备初始化："
                    + (StringUtil.isBlank(configstr) ? config.getConntectionStr() : configstr));
            EpointHDFSUtil util = new EpointHDFSUtil(StringUtil.isBlank(configstr) ? config.getConntectionStr()
                    : configstr);

            // 上传文件
            log.info("*******************准备上传：" + filename + "   " + path);

            util.upload(frameAttachStorage.getContent(), filename, path);

            // 更新attachstorage的path
            frameAttachStorage.setFilePath(path + filename);
            frameAttachStorage.setAttachConnectionStringName(
                    StringUtil.isBlank(connStrName) ? config.getConntectionStr() : connStrName);

            log.debug("(" + attachGuid + ")从hadoop上传附件流所用时间为:"
                    + (System.currentTimeMillis() - startTime) / 1000 + "秒");
        }
        catch (Exception e) {
            // Every failure, including an invalid file name, surfaces as an unchecked exception.
            throw new RuntimeException("附件操作执行发生了异常  sorry -_-", e);
        }

        return frameAttachStorage.getFilePath();
    }

    @Override
    public void updateAttach(FrameAttachInfo info, InputStream content) {
        log.debug("(" + info.getAttachGuid() + ")更新Hadoop共享目录附件...");

        // The old file is removed by its stored path before the new content is uploaded to a path
        // computed again.
        deleteAttach(info);

        FrameAttachStorage attachStorage = new FrameAttachStorage();
        attachStorage.setContent(content);
        attachStorage.setAttachFileName(info.getAttachFileName());
        attachStorage.setCliengGuid(info.getCliengGuid());
        attachStorage.setCliengTag(info.getCliengTag());
        attachStorage.setContentType(info.getContentType());
        attachStorage.setDocumentType(info.getContentType());
        attachStorage.setAttachGuid(info.getAttachStorageGuid());
        attachStorage.setCategoryGuid(info.getCategoryGuid());
        attachStorage.setSize(info.getAttachLength());
        attachStorage.setUploadUserGuid(info.getUploadUserGuid());

        addAttach(attachStorage);

        // Copies the new path back so the info points at the uploaded file.
        info.setFilePath(attachStorage.getFilePath());
        info.setAttachLength(attachStorage.getSize());
    }

    @Override
    public String getIdentity() {
        return "HDFS-9.4";
    }

    @Override
    public void reNameAttach(FrameAttachInfo info, String newFileName) {

        String oldPath = info.getFilePath();
        // Keeps the old directory and swaps only the last segment, for example "/d/g/a.pdf"
        // renamed to "b.pdf" gives "/d/g/b.pdf".
        String newPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newFileName;

        try {
            EpointHDFSUtil epointHDFSUtil = new EpointHDFSUtil(
                    StringUtil.isBlank(configstr) ? config.getConntectionStr() : configstr);
            epointHDFSUtil.renameFile(oldPath, newPath);
            // Reached only if renameFile did not throw; otherwise the info keeps its old path and
            // the exception is printed.
            info.setFilePath(newPath);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String checkConnection(DataSourceConfig dsfg) {
        // Returns an empty string without contacting HDFS.
        return "";
    }

}
