package com.quaralia.database.jdbc.config;

import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

/**
 * 数据源配置帮助接口：一种数据库的识别、驱动、URL解析与方言
 */
public interface IDataSourceConfigHelper
{
    /**
     * 获取配置名称
     */
    String getName();

    /**
     * 获取JDBC SQL 语句寻找的类型
     */
    String getIdentity();

    /**
     * 获取连接驱动
     */
    String getDriver();

    /**
     * 分析URL，返回 0：服务器地址端口，1：数据库名；不是本类型的URL返回null
     */
    String[] analysisURL(String url, DataSourceConfig dsConfig);

    /**
     * 获取方言
     */
    Database getDBHelper(DataSourceConfig ds);

    /**
     * 由服务器地址与数据库名拼出URL
     */
    String getUrl(String serverName, String dbName);
}
