package com.quaralia.frame.service.attach.api;

import java.io.InputStream;
import java.io.Serializable;

import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

/**
 * 附件存储接口
 */
public interface IAttach extends Serializable
{
    /**
     * 获取附件内容
     */
    FrameAttachStorage getAttach(FrameAttachInfo info);

    /**
     * 删除附件
     */
    String deleteAttach(FrameAttachInfo info);

    /**
     * 保存附件，返回存储路径
     */
    String addAttach(FrameAttachStorage frameAttachStorage);

    /**
     * 更新附件内容
     */
    void updateAttach(FrameAttachInfo info, InputStream content);

    /**
     * 存储方式标识
     */
    String getIdentity();

    /**
     * 附件重命名
     */
    void reNameAttach(FrameAttachInfo info, String newFileName);

    /**
     * 检查连接，返回空串表示正常
     */
    String checkConnection(DataSourceConfig dsfg);
}
