/*
 * Pairs an attachment storage connection string with the name it is known by. Both fields start
 * null, and the class only stores and returns them, with no checks.
 */
package com.quaralia.frame.service.attach.entity;

import java.io.Serializable;

/**
 * 附件存储配置：连接字符串及其名称
 */
public class FrameAttachConfig implements Serializable
{
    private static final long serialVersionUID = -1830416290750324856L;

    private String attachConnectionString;

    private String attachConnectionStringName;

    public String getAttachConnectionString() {
        return attachConnectionString;
    }

    public void setAttachConnectionString(String attachConnectionString) {
        this.attachConnectionString = attachConnectionString;
    }

    public String getAttachConnectionStringName() {
        return attachConnectionStringName;
    }

    public void setAttachConnectionStringName(String attachConnectionStringName) {
        this.attachConnectionStringName = attachConnectionStringName;
    }
}
