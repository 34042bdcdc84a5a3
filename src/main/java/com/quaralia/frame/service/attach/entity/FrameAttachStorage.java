/*
 * A serializable carrier that pairs an attachment's descriptive fields (identifiers, file name,
 * content and document types, category, size, uploader, paths and a connection string name) with
 * an InputStream of its bytes. Every member is a plain field with a getter and setter, so callers
 * may fill it in any order, and nothing is checked or derived. Only the descriptive fields survive
 * Java serialization, because the stream is held in a transient field.
 */
package com.quaralia.frame.service.attach.entity;

import java.io.InputStream;
import java.io.Serializable;

/**
 * 附件存储内容：附件信息与文件流
 */
public class FrameAttachStorage implements Serializable
{
    /**
     * Fixed version id that Java serialization compares on read; keep it unchanged unless the
     * serialized field layout is meant to become incompatible with earlier forms.
     */
    private static final long serialVersionUID = 5063164957329212713L;

    private String attachGuid;

    private String attachFileName;

    private String cliengGuid;

    private String cliengTag;

    private String contentType;

    private String documentType;

    private String categoryGuid;

    /**
     * Boxed Long, so an unknown size stays null rather than 0; callers that unbox it must check
     * for null first.
     */
    private Long size;

    private String uploadUserGuid;

    private String customerFilePath;

    private String filePath;

    private String attachConnectionStringName;

    /**
     * Transient because an InputStream is not serializable, so after deserialization this is null;
     * nothing in this class closes the stream, so whoever reads it must close it.
     */
    private transient InputStream content;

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

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getCategoryGuid() {
        return categoryGuid;
    }

    public void setCategoryGuid(String categoryGuid) {
        this.categoryGuid = categoryGuid;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getUploadUserGuid() {
        return uploadUserGuid;
    }

    public void setUploadUserGuid(String uploadUserGuid) {
        this.uploadUserGuid = uploadUserGuid;
    }

    public String getCustomerFilePath() {
        return customerFilePath;
    }

    public void setCustomerFilePath(String customerFilePath) {
        this.customerFilePath = customerFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAttachConnectionStringName() {
        return attachConnectionStringName;
    }

    public void setAttachConnectionStringName(String attachConnectionStringName) {
        this.attachConnectionStringName = attachConnectionStringName;
    }

    /**
     * Returns the very stream object that was set, so reading it consumes it for every holder of
     * this object.
     */
    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }
}
