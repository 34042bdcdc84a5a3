/*
 * Wraps one JDBC connection to the platform database, whose url, username and password come from
 * the platform configuration. getInstance opens the connection, execute runs parameterised update
 * statements on it, and close releases it. Each instance holds exactly one connection for its
 * whole life.
 */
package com.quaralia.core.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.quaralia.core.utils.config.ConfigUtil;

/**
 * 平台数据库访问：连接 epointframe.properties 中 url、username、password 指定的数据库
 */
public class CommonDao
{
    private final Connection connection;

    private CommonDao(Connection connection) {
        this.connection = connection;
    }

    /**
     * 打开平台数据库的一个连接，用完须close
     */
    public static CommonDao getInstance() {
        try {
            // A new physical connection is opened on every call; nothing is pooled or shared
            // between instances.
            return new CommonDao(DriverManager.getConnection(ConfigUtil.getConfigValue("url"),
                    ConfigUtil.getConfigValue("username"), ConfigUtil.getConfigValue("password")));
        }
        catch (SQLException e) {
            // Checked SQL failures are rethrown unchecked, keeping the cause.
            throw new RuntimeException("连接平台数据库失败", e);
        }
    }

    /**
     * 执行增删改SQL，参数按顺序绑定到?，返回影响的行数
     */
    public int execute(String sql, Object[] args) {
        // Try-with-resources closes the statement after each call but leaves the connection open
        // for further calls.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // A null args array binds nothing. JDBC positions start at 1, so args[0] goes to the
            // first ?.
            for (int i = 0; args != null && i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            connection.close();
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
