package com.quaralia.database.jdbc.extern;

import com.quaralia.database.extern.DBCommon.KylinDB;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

@EpointDataSource
public class KylinImpl implements IDataSourceConfigHelper
{
    /**
     * 获取配置名称
     */
    @Override
    public String getName() {
        return this.getIdentity();
    }

    /**
     * 获取JDBC SQL 语句寻找的类型
     */
    @Override
    public String getIdentity() {
        return "kylin";
    }

    /**
     * 获取连接驱动
     */
    @Override
    public String getDriver() {
        return "org.apache.kylin.jdbc.Driver";
    }

    /**
     * 分析URL 参数，获取配置，返回值数组 0 : 链接服务器IP 端口 1 :
     * 数据源名称自动封装为"/"+1 格式
     */
    @Override
    public String[] analysisURL(String url, DataSourceConfig dsConfig) {
        String[] info = null;
        if (url.indexOf("kylin") != -1)
        {
            String serverAndDb = url.substring(13, url.length());
            info = serverAndDb.split("/");
        	// Marks SQL slower than 3000 ms as slow and gives the connection a GMT+08 time zone.
        	dsConfig.setConnectionProperties("druid.stat.slowSqlMillis=3000;timeZone=GMT +08");
        	dsConfig.setPoolPreparedStatements(false);
            dsConfig.setCloseAuto(true);
            dsConfig.setDsType("jdbc");
        }
        return info;
    }

    /**
     * 获取API接口
     */
    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        // The DB helper is taken without the config's username or password.
        return KylinDB.getInstance();
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        return "jdbc:kylin://"+serverName+"/" +dbName;
    }
}
