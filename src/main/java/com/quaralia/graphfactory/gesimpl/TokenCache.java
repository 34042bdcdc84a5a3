package com.quaralia.graphfactory.gesimpl;

import com.quaralia.core.utils.string.StringUtil;

import java.util.Date;

public class TokenCache
{
    private String token = "";
    private Date tokendate = null;
    private String hwcloudtokenurl = ConfigUtils.getConfigValue("hwcloudtokenurl");
    private String hwusername = ConfigUtils.getConfigValue("hwusername");
    private String hwpassword = ConfigUtils.getConfigValue("hwpassword");
    private String hwdomainname = ConfigUtils.getConfigValue("hwdomainname");
    private String projectid = ConfigUtils.getConfigValue("projectid");
    private String projectname = ConfigUtils.getConfigValue("projectname");
    private String gesurl = "https://" + ConfigUtils.getConfigValue("gesip") + "/ges/v1.0/" + projectid;

    /**
     * getInstance builds this anew while the token is empty or older than a day, so each new
     * instance requests a fresh token.
     */
    private TokenCache() {
        // token为空或超过一天时重新获取
        if (StringUtil.isBlank(token) || (new Date().getTime() - tokendate.getTime() > 86400000L)) {
            String paramJson = "{\"auth\": {\"identity\": {\"methods\": [\"password\"],\"password\": {\"user\": {\"name\": \""
                    + hwusername + "\",\"password\": \"" + hwpassword + "\",\"domain\": {\"name\": \"" + hwdomainname
                    + "\" }}}},\"scope\": {\"project\": {\"id\": \"" + projectid + "\",\"name\":\"" + projectname
                    + "\"}}}}";
            token = HttpGesClient.doPostGetToken(hwcloudtokenurl, paramJson);
            tokendate = new Date();
        }
    }

    private static volatile TokenCache instance = null;

    /**
     * Being synchronized ensures that only one instance, and one token request, is made even under
     * concurrent calls. An empty token (a failed request) or one older than a day is requested again.
     */
    public static synchronized TokenCache getInstance() {
        if (instance == null || StringUtil.isBlank(instance.token)
                || new Date().getTime() - instance.tokendate.getTime() > 86400000L) {
            instance = new TokenCache();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    public Date getTokendate() {
        return tokendate;
    }

    public String getHwcloudtokenurl() {
        return hwcloudtokenurl;
    }

    public String getHwusername() {
        return hwusername;
    }

    public String getHwpassword() {
        return hwpassword;
    }

    public String getHwdomainname() {
        return hwdomainname;
    }

    public String getProjectid() {
        return projectid;
    }

    public String getProjectname() {
        return projectname;
    }

    public String getGesurl() {
        return gesurl;
    }

}
