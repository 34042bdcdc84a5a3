/*
 * Holds the descriptive fields of an uploaded attachment together with a stream of its content.
 * The descriptive fields survive Java serialization; the stream does not.
 */
package com.quaralia.basic.faces.fileupload;

import java.io.InputStream;
import java.io.Serializable;

/**
 * 上传附件的存储信息
 */
public class AttachStorage implements Serializable
{
    private static final long serialVersionUID = 7723154216987542601L;

    private String attachGuid;

    private String attachFileName;

    private String contentType;

    /**
     * Boxed, so null can mean the size was never set.
     */
    private Long size;

    private String customerFilePath;

    /**
     * Transient, so after serialization and deserialization this is null. The class never opens or
     * closes the stream; whoever sets it is responsible for it.
     */
    private transient InputStream in;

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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getCustomerFilePath() {
        return customerFilePath;
    }

    public void setCustomerFilePath(String customerFilePath) {
        this.customerFilePath = customerFilePath;
    }

    public InputStream getIn() {
        return in;
    }

    public void setIn(InputStream in) {
        this.in = in;
    }
}
