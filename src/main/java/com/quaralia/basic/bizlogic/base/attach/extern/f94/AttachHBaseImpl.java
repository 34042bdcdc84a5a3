/*
 * Keeps attachment content as Base64 text in the HBase table "Attach_Storage", one row per storage
 * guid. addAttach reads the whole input stream into memory, encodes it and writes a row with
 * "content" and "attachGuid" columns. getAttach reads that row back by the info's storage guid and
 * decodes it into an in-memory stream. updateAttach deletes the row and then re-adds it through
 * addAttach. Each HBase operation opens its own utility from the configured data source, while
 * renaming only touches the relational attachment table.
 */
package com.quaralia.basic.bizlogic.base.attach.extern.f94;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.hadoop.EpointHBaseUtil;
import com.quaralia.core.utils.hadoop.HBaseRecord;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.attach.api.EpointAttach;
import com.quaralia.frame.service.attach.api.IAttach;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

@EpointAttach
public class AttachHBaseImpl implements IAttach
{

    private static final long serialVersionUID = -3490715244223518993L;

    private static transient Logger log = LogUtil.getLog(AttachHBaseImpl.class);

    /**
     * Data source used by every HBase call; only the one-argument constructor sets it, so after
     * the no-argument constructor it is null.
     */
    private DataSourceConfig config;

    public AttachHBaseImpl() {

    }

    public AttachHBaseImpl(DataSourceConfig config) {
        this.config = config;
    }

    public FrameAttachStorage getAttach(FrameAttachInfo info) {

        log.debug("(" + info.getAttachGuid() + ")从HBase服务器获得附件...");

        FrameAttachStorage result = new FrameAttachStorage();

        result.setAttachFileName(info.getAttachFileName());
        // The row key is the storage guid, not the attach guid used in the log lines; the same key
        // is used by deleteAttach.
        result.setAttachGuid(info.getAttachStorageGuid());
        result.setCliengGuid(info.getCliengGuid());
        result.setCliengTag(info.getCliengTag());
        result.setContentType(info.getContentType());

        EpointHBaseUtil util = EpointHBaseUtil.newInstanceFromDS(this.config);

        HBaseRecord dr = util.getDataRow("Attach_Storage", result.getAttachGuid());

        // The content column is decoded in full into a byte array, so the returned stream does not
        // depend on the HBase connection closed just below.
        ByteArrayInputStream in = new ByteArrayInputStream(Base64Util.decodeBuffer(dr.getStr("content")));

        result.setContent(in);

        try {
            util.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        log.debug("(" + info.getAttachGuid() + ")从hbase获得附件流" + (in == null ? ":null" : ""));

        return result;
    }

    /**
     * Returns an empty list whatever the arguments.
     */
    public List<FrameAttachStorage> getAttachList(FrameAttachInfo info, boolean fetchContent) {

        return new ArrayList();
    }

    @Override
    public String deleteAttach(FrameAttachInfo info) {

        try {
            EpointHBaseUtil util = EpointHBaseUtil.newInstanceFromDS(this.config);

            // Removes the row keyed by the storage guid; an IOException is only printed, and the
            // method always returns an empty string.
            util.deleteRow("Attach_Storage", info.getAttachStorageGuid());

            util.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns an empty string, since the buffer is never appended to; a generated guid reaches the
     * caller only through frameAttachStorage.
     */
    @Override
    public String addAttach(FrameAttachStorage frameAttachStorage) {
        log.debug("(" + frameAttachStorage.getAttachGuid() + ")hbase上传");

        StringBuffer sb = new StringBuffer(20);

        EpointHBaseUtil util = EpointHBaseUtil.newInstanceFromDS(this.config);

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
            // A null or blank guid, for example "  ", is replaced by a fresh random UUID string.
            if (StringUtil.isBlank(attachGuid)) {
                attachGuid = UUID.randomUUID().toString();
            }

            InputStream in = frameAttachStorage.getContent();
            // 读取整个流（available() 只是不阻塞可读的字节数）
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The false argument leaves the caller's stream open; the whole attachment is held in
            // memory before encoding.
            IOUtils.copyBytes(in, out, 4096, false);
            byte[] bts = out.toByteArray();

            // 编码
            HBaseRecord dr = new HBaseRecord();

            // Base64 turns the binary content into text for the string column that getAttach
            // decodes.
            dr.set("content", Base64Util.encode(bts));
            dr.set("attachGuid", attachGuid);

            // The record names attachGuid as the key column for the insert-or-update.
            util.insertOrupdateData("Attach_Storage", "attachGuid", dr);
            // Written back so that the caller and updateAttach see the guid actually used.
            frameAttachStorage.setAttachGuid(attachGuid);

            util.close();

        }
        catch (Exception e) {
            // Any failure, including a read error on the input stream, is rethrown unchecked with
            // the cause attached.
            throw new RuntimeException("附件操作执行发生了异常  sorry -_-", e);
        }
        finally {
            try {
                // Runs after the close inside the try as well, so the utility is closed on both
                // the success and the failure path.
                util.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    @Override
    public void updateAttach(FrameAttachInfo info, InputStream content) {
        log.debug("(" + info.getAttachGuid() + ")更新Hbase共享目录附件...");

        // Deletes by storage guid and then re-adds under the same guid; a blank storage guid makes
        // addAttach generate a new one.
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

        info.setFilePath(attachStorage.getFilePath());
        // The length is copied from info into attachStorage and back, so it is not recomputed from
        // the new content.
        info.setAttachLength(attachStorage.getSize());
    }

    @Override
    public String getIdentity() {
        // Identity string of this storage backend.
        return "HBase";
    }

    @Override
    public void reNameAttach(FrameAttachInfo info, String newFileName) {
        CommonDao dao = CommonDao.getInstance();
        // Only the database row keyed by attach guid changes; the HBase row, keyed by storage
        // guid, is left as it is.
        dao.execute("update frame_attachinfo set attachfilename=? where attachguid=?",
                new Object[] {newFileName, info.getAttachGuid() });
        dao.close();
    }

    @Override
    public String checkConnection(DataSourceConfig dsfg) {
        // Returns an empty string without contacting the data source.
        return "";
    }

}
