/*
 * Builds a DataSourceConfig for a named data source from three keys in the platform configuration,
 * returning null when no URL is set.
 */
package com.quaralia.basic.bizlogic.sysconf.datasource.service;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

/**
 * 数据源服务：按名称读取 epointframe.properties 中的
 * datasource.&lt;名称&gt;.url、.username、.password
 */
public class DataSourceService9
{
    /**
     * 按名称取数据源配置，未配置时返回null
     */
    public static DataSourceConfig initDataSourceConfig(String dsname) {
        // For dsname "hr" the keys read are datasource.hr.url, datasource.hr.username and
        // datasource.hr.password.
        String prefix = "datasource." + dsname + ".";
        String url = ConfigUtil.getConfigValue(prefix + "url");
        // Only the URL decides whether the source exists; username and password are passed through
        // as read, so either may be null.
        if (StringUtil.isBlank(url)) {
            return null;
        }
        return new DataSourceConfig(url, ConfigUtil.getConfigValue(prefix + "username"),
                ConfigUtil.getConfigValue(prefix + "password"));
    }
}
