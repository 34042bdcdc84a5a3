/*
 * Describes Hive (HiveServer2) as a JDBC data source, under the identity "hive2" with the Hive
 * driver. analysisURL may first log in to Kerberos when both credential files exist. It then
 * removes any ';'-separated session settings after the database name and splits the rest into
 * server and database, padding the database with null when it is missing. Prepared-statement
 * pooling is turned off in the config it fills. getUrl joins the server and database with "/".
 */
package com.quaralia.database.jdbc.extern;

import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.database.extern.DBCommon.Hive;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EpointDataSource
public class HiveImpl implements IDataSourceConfigHelper
{
	static Logger log= LoggerFactory.getLogger(HiveImpl.class);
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
        return "hive2";
    }

    /**
     * 获取连接驱动
     */
    @Override
    public String getDriver() {
        return "org.apache.hive.jdbc.HiveDriver";
    }

    /**
     * 分析URL 参数，获取配置，返回值数组 0 : 链接服务器IP 端口 1 :
     * 数据源名称自动封装为"/"+1 格式
     */
    @Override
    public String[] analysisURL(String url, DataSourceConfig dsConfig) {
        String[] info = null;
        if (url.indexOf("hive2") != -1)
        {
            String confpath = ClassPathUtil.getClassesPath();
            // Same rule as the other helpers: Kerberos login happens only when both files are
            // present, and a failed login gives null.
            if(FileManagerUtil.isExist(confpath+"krb5.conf",false)&&FileManagerUtil.isExist(confpath+"user.keytab",false))
            {
                try{
                    Hadoop.authKerberos();
                }catch (Exception e) {
                    log.error("kerberos 认证失败",e);
                    return null;
                }
            }
            System.out.println("analysisURL:"+url);
            String serverAndDb = url.substring(13, url.length());

            // Cuts at the first ';' after the first '/' so session parameters are dropped. In the
            // example above this leaves "h:10000/db".
            if(serverAndDb.indexOf(";",serverAndDb.indexOf("/")+1) !=-1 ){
                serverAndDb=serverAndDb.substring(0,serverAndDb.indexOf(";",serverAndDb.indexOf("/")));
            }

            info = serverAndDb.split("/");
            dsConfig.setPoolPreparedStatements(false);
            dsConfig.setCloseAuto(true);
            dsConfig.setDsType("jdbc");
        }
        // A URL with no database part splits into one element. It is widened to [server, null] so
        // index 1 can still be read.
        if(info !=null && info.length==1){
            return new String[]{info[0],null} ;
        }
        return info;
    }

    /**
     * 获取API接口
     */
    @Override
    public Database getDBHelper(DataSourceConfig ds) {
        return Hive.getInstance(ds.getUsername(), ds.getPassword());
    }

    @Override
    public String getUrl(String serverName, String dbName) {

        return "jdbc:hive2://"+serverName+"/" +dbName;
    }
}
