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
     * getInstance builds this once, so a token is requested once and getToken returns it without
     * checking its age.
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
     * concurrent first calls.
     */
    public static synchronized TokenCache getInstance() {
        if (instance == null) {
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
