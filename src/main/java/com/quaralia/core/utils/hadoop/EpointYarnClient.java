/*
 * Drives a YARN cluster for one list of resource-manager addresses and one application id. The
 * constructor fills a Hadoop Configuration with ResourceManager HA entries and, when credential
 * files are found on the classpath, runs Kerberos login first. Each operation then creates its own
 * YarnClient from that configuration, starts it, acts, and closes it in finally, so no connection
 * outlives a call. Application ids are rebuilt from their string form into ApplicationId objects
 * before use. Every operation catches its exceptions and logs them instead of throwing.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.log4j.Logger;

/**
 * yarn操作工具类，可以进行杀死进程等操作,前期支持kill进程和获取进程运行状态
 *
 */
public class EpointYarnClient {
    /**
     * yarn配置
     */
    private Configuration configuration = null;
    /**
     * resourcemanagerUrl
     */
    private String resourcemanagerUrl = "";
    /**
     * applicationID
     */
    private String applicationID = "";
    private static Logger logger = Logger.getLogger(EpointYarnClient.class);

    /**
     * 构造方法
     *
     * @param resourcemanagerUrl:yarn的rm地址，如果是单rm的情况，一般为ip:port,如果是多rm的情况是为ip1:port,ip2:port,ipn:port
     * @param applicationID      ：为hadoop提交任务后产生的，格式为：application_1524200338306_0003
     */
    public EpointYarnClient(String resourcemanagerUrl, String applicationID) throws Exception {
        this.resourcemanagerUrl = resourcemanagerUrl;
        this.applicationID = applicationID;

        // Each instance builds its own configuration from its resourcemanagerUrl.
        if (null == configuration) {
            configuration = new Configuration();
            //判断项目路径下是否存在keytab文件
            String confpath = ClassPathUtil.getClassesPath();
            // Kerberos login runs only when both krb5.conf and user.keytab exist, with the file
            // names appended directly to the classes path; a login failure aborts construction.
            if(FileManagerUtil.isExist(confpath+"krb5.conf",false) && FileManagerUtil.isExist(confpath+"user.keytab", false)){
                try {
                    Hadoop.authKerberos();
                } catch (Exception e) {
                    throw new Exception("kerberos认证失败",e);
                }
            }

            // HA mode is set even for a single address, and the addresses are numbered from 0 to
            // serve as ResourceManager ids.
            configuration.set("yarn.resourcemanager.ha.enabled", "true");
            configuration.set("yarn.resourcemanager.cluster-id", "yarncluster");
            // For "h1:8032,h2:8032" this sets address.0=h1:8032, hostname.0=h1, address.1=h2:8032
            // and hostname.1=h2, and rm-ids becomes "0,1" once the trailing comma is cut.
            String[] urlArray = resourcemanagerUrl.split(",");
            String rmids = "";
            for (int i = 0; i < urlArray.length; i++) {
                rmids += i + ",";
                configuration.set("yarn.resourcemanager.address." + i, urlArray[i]);
                configuration.set("yarn.resourcemanager.hostname." + i, urlArray[i].split(":")[0]);
            }
            if (StringUtil.isNotBlank(rmids)) {
                rmids = rmids.substring(0, rmids.lastIndexOf(","));
            }
            configuration.set("yarn.resourcemanager.ha.rm-ids", rmids);
            configuration.set("yarn.nodemanager.principal", "nm/_HOST@epoint");
            configuration.set("yarn.resourcemanager.principal", "rm/_HOST@epoint");
        }
    }

    /**
     * kill掉申请的java进程
     */
    public void killYarnApplication() {
        YarnClient client = null;
        try {
            client = YarnClient.createYarnClient();
            client.init(configuration);
            client.start();
            // n is 11, so the search for the second underscore starts at index 12, just past the
            // prefix; for "application_42_0007" the cluster timestamp is 42 and the application
            // number is 7, since parseInt drops the leading zeros.
            int n = "application_".length() - 1;
            int pos2 = applicationID.indexOf('_', n + 1);
            if (pos2 < 0) {
                throw new IllegalArgumentException("Invalid ApplicationId: " + applicationID);
            } else {
                long rmId = Long.parseLong(applicationID.substring(n + 1, pos2));
                int appId = Integer.parseInt(applicationID.substring(pos2 + 1));

                ApplicationId applicationId = ApplicationId.newInstance(rmId, appId);
                client.killApplication(applicationId);
                logger.info("杀死applicationID为:" + applicationId + "的进程!!!!!!!!");
            }
        } catch (Exception e) {
            // Any failure, including a malformed id, is only logged, so the caller cannot tell
            // from the return whether the kill happened.
            logger.error("调用yarn帮助类kill applicationid为" + applicationID + "的进程失败,请联系技术研究中心!" + "resourcemanagerUrl:" + resourcemanagerUrl, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * kill掉指定名称且正在运行的所有进程
     *
     * @param name 应用名称
     */
    public void killYarnApplicationByName(String name) {
        YarnClient client = null;
        try {
            client = YarnClient.createYarnClient();
            client.init(configuration);
            client.start();
            // Only applications in the RUNNING state whose name matches exactly are selected;
            // finished or waiting ones with the same name are left alone.
            List<ApplicationReport> lsts = client.getApplications().stream().filter((applicationReport) ->
                    "RUNNING".equals(applicationReport.getYarnApplicationState().name())
                    &&(applicationReport.getName().equals(name))
            ).collect(Collectors.toList());
            for(ApplicationReport application:lsts){
                // The id is turned into text and parsed back the same way as in
                // killYarnApplication; an id that fails to parse throws into the catch below, and
                // the remaining matches are not killed.
                String id = application.getApplicationId().toString();
                int n = "application_".length() - 1;
                int pos2 = id.indexOf('_', n + 1);
                if (pos2 < 0) {
                    throw new IllegalArgumentException("Invalid ApplicationId: " + id);
                } else {
                    long rmId = Long.parseLong(id.substring(n + 1, pos2));
                    int appId = Integer.parseInt(id.substring(pos2 + 1));

                    ApplicationId applicationId = ApplicationId.newInstance(rmId, appId);
                    client.killApplication(applicationId);
                    logger.info("杀死applicationID为:" + id + "的进程!!!!!!!!");
                }
            }
        } catch (Exception e) {
            logger.error("调用yarn帮助类kill applicationname为" + name + "的进程失败,请联系技术研究中心!" + "resourcemanagerUrl:" + resourcemanagerUrl, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取进程信息
     *
     * @return
     */
    public String getApplicationStatus() {
        YarnClient client = null;
        try {
            client = YarnClient.createYarnClient();
            client.init(configuration);
            client.start();
            int n = "application_".length() - 1;
            int pos2 = applicationID.indexOf('_', n + 1);
            if (pos2 < 0) {
                throw new IllegalArgumentException("Invalid ApplicationId: " + applicationID);
            } else {
                long rmId = Long.parseLong(applicationID.substring(n + 1, pos2));
                int appId = Integer.parseInt(applicationID.substring(pos2 + 1));

                ApplicationId applicationId = ApplicationId.newInstance(rmId, appId);
                YarnApplicationState yarnApplicationState = null;
                ApplicationReport applicationReport = client.getApplicationReport(applicationId);
                yarnApplicationState = applicationReport.getYarnApplicationState();

                // Returns the state name, such as RUNNING or FINISHED; an empty string comes back
                // on any failure.
                return yarnApplicationState.name();
            }
        } catch (Exception e) {
            logger.error("获取applicationID为:" + this.applicationID + "失败,请联系技术研究中心!" + "resourcemanagerUrl:" + resourcemanagerUrl, e);
            return "";

        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
