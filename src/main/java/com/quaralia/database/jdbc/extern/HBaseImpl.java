/*
 * Describes Phoenix over HBase as a JDBC data source. getIdentity and getName both give "phoenix",
 * and getDriver names the Phoenix driver. analysisURL splits a Phoenix URL into server and
 * database parts and fills a DataSourceConfig, logging in to Kerberos first when both credential
 * files are on the classes path. getUrl builds a URL in the form that analysisURL splits.
 */
package com.quaralia.database.jdbc.extern;

import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.extern.DBCommon.Phoenix;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EpointDataSource
public class HBaseImpl implements IDataSourceConfigHelper
{
    static Logger log= LoggerFactory.getLogger(HBaseImpl.class);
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
        return "phoenix";
    }

    /**
     * 获取连接驱动
     */
    @Override
    public String getDriver() {
        return "org.apache.phoenix.jdbc.PhoenixDriver";
    }

    /**
     * 分析URL 参数，获取配置，返回值数组 0 : 链接服务器IP 端口 1 :
     * 数据源名称自动封装为"/"+1 格式
     */
    @Override
    public String[] analysisURL(String url, DataSourceConfig dsConfig) {
        String[] info = null;
        // Only URLs that contain "phoenix" are parsed. Any other URL returns null and leaves
        // dsConfig unchanged.
        if (url.indexOf("phoenix") != -1)
        {
        	String confpath = ClassPathUtil.getClassesPath();
        	// Kerberos login runs only when both krb5.conf and user.keytab exist. If the login
        	// throws, the error is logged and null is returned before dsConfig is touched.
        	if(FileManagerUtil.isExist(confpath+"krb5.conf",false)&&FileManagerUtil.isExist(confpath+"user.keytab",false))
        	{
        		try {
        			Hadoop.authKerberos();
				} catch (Exception e) {
					log.error("kerberos 认证失败",e);
					return null;
				}
        	}
            // Offset 13 skips "jdbc:phoenix:". For example, "jdbc:phoenix:zk1:2181:/hbase" becomes
            // "zk1:2181:/hbase", and splitting on ":/" gives ["zk1:2181", "hbase"]. A URL without
            // ":/" gives a single-element array.
            String serverAndDb = url.substring(13, url.length());
            info = serverAndDb.split(":/");
            dsConfig.setCloseAuto(true);
            dsConfig.setDsType("jdbc");
            //设置查询、RPC、扫描及客户端操作的超时参数
            dsConfig.setConnectionProperties("phoenix.query.timeoutMs=1200000;hbase.rpc.timeout=1200000;hbase.client.scanner.timeout.period=1200000;hbase.client.operation.timeout=1200000");
        }
        return info;
    }

    /**
     * 获取API接口
     */
    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return Phoenix.getInstance(ds.getUsername(), ds.getPassword());
    }

    @Override
    public String getUrl(String serverName, String dbName) {
        // The leading slash makes the URL round-trip. getUrl("zk1:2181", "hbase") gives
        // "jdbc:phoenix:zk1:2181:/hbase", which analysisURL splits back on ":/". A blank dbName
        // gives just "jdbc:phoenix:zk1:2181".
        if(StringUtil.isNotBlank(dbName) && !dbName.startsWith("/")){
            dbName="/" +dbName;
        }

        String url=null;
        if (StringUtil.isNotBlank(dbName)){
            url="jdbc:phoenix:"+serverName+":" + dbName;
        }else{
            url="jdbc:phoenix:"+serverName;
        }
        return url;
    }
}
