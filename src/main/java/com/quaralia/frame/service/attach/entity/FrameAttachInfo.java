/*
 * Holds the metadata of one attachment: identifiers, file name, content type, length, uploader and
 * file path. It carries no content itself and is what the IAttach methods receive when getting,
 * updating, renaming or deleting an attachment. All fields start null, and the accessors store and
 * return them unchanged.
 */
package com.quaralia.frame.service.attach.entity;

import java.io.Serializable;

/**
 * 附件信息（frame_attachinfo表的一行）
 */
public class FrameAttachInfo implements Serializable
{
    private static final long serialVersionUID = -4306582781290534711L;

    private String attachGuid;

    private String attachFileName;

    private String attachStorageGuid;

    private String cliengGuid;

    private String cliengTag;

    private String contentType;

    private String categoryGuid;

    /**
     * Boxed, so an unknown length stays null rather than 0.
     */
    private Long attachLength;

    private String uploadUserGuid;

    /**
     * Stored as given; nothing here checks or normalises the path.
     */
    private String filePath;

    public String getAttachGuid() {
        return attachGuid;
    }

    public void setAttachGuid(String attachGuid) {
        this.attachGuid = attachGuid;
    }

    public String getAttachFileName() {
        return attachFileName;
    }

    public void setAttachFileName(String attachFileName) {
        this.attachFileName = attachFileName;
    }

    public String getAttachStorageGuid() {
        return attachStorageGuid;
    }

    public void setAttachStorageGuid(String attachStorageGuid) {
        this.attachStorageGuid = attachStorageGuid;
    }

    public String getCliengGuid() {
        return cliengGuid;
    }

    public void setCliengGuid(String cliengGuid) {
        this.cliengGuid = cliengGuid;
    }

    public String getCliengTag() {
        return cliengTag;
    }

    public void setCliengTag(String cliengTag) {
        this.cliengTag = cliengTag;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCategoryGuid() {
        return categoryGuid;
    }

    public void setCategoryGuid(String categoryGuid) {
        this.categoryGuid = categoryGuid;
    }

    public Long getAttachLength() {
        return attachLength;
    }

    public void setAttachLength(Long attachLength) {
        this.attachLength = attachLength;
    }

    public String getUploadUserGuid() {
        return uploadUserGuid;
    }

    public void setUploadUserGuid(String uploadUserGuid) {
        this.uploadUserGuid = uploadUserGuid;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
