/*
 * Carries the settings of one database connection: the JDBC connection string, the credentials and
 * a few options. The three-argument constructor sets only the connection string and credentials;
 * the other fields keep their defaults until set.
 */
package com.quaralia.database.jdbc.connection;

import java.io.Serializable;

/**
 * 数据源配置
 */
public class DataSourceConfig implements Serializable
{
    private static final long serialVersionUID = -6207359453467395128L;

    /**
     * The JDBC URL passed to the three-argument constructor.
     */
    private String conntectionStr;

    private String username;

    private String password;

    /**
     * Null until set; neither constructor fills it.
     */
    private String dsType;

    /**
     * Null until set, and stored as one string.
     */
    private String connectionProperties;

    /**
     * False by default.
     */
    private boolean closeAuto;

    /**
     * Starts true, unlike closeAuto, so it reads true unless explicitly set false.
     */
    private boolean poolPreparedStatements = true;

    public DataSourceConfig() {
    }

    public DataSourceConfig(String conntectionStr, String username, String password) {
        this.conntectionStr = conntectionStr;
        this.username = username;
        this.password = password;
    }

    public String getConntectionStr() {
        return conntectionStr;
    }

    public void setConntectionStr(String conntectionStr) {
        this.conntectionStr = conntectionStr;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDsType() {
        return dsType;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }

    public String getConnectionProperties() {
        return connectionProperties;
    }

    public void setConnectionProperties(String connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public boolean isCloseAuto() {
        return closeAuto;
    }

    public void setCloseAuto(boolean closeAuto) {
        this.closeAuto = closeAuto;
    }

    public boolean isPoolPreparedStatements() {
        return poolPreparedStatements;
    }

    public void setPoolPreparedStatements(boolean poolPreparedStatements) {
        this.poolPreparedStatements = poolPreparedStatements;
    }
}
