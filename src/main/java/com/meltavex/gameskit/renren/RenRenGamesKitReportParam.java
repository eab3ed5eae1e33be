/*
 * Holds the fields of one report as text ready to append to a query: most setters URL-encode their
 * argument when storing it, and getReportUrlString joins every field into one string of key=value
 * pairs separated by &. Each setter ignores null, so a field keeps its last value, and a field
 * that was never set prints as the text null. Getters return the stored, already encoded form.
 */
package com.meltavex.gameskit.renren;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RenRenGamesKitReportParam {
    private String gameId; /// 是 游戏id
    private String fValue; ///是 渠道标示
    private String domain; /// 是 域名
    private String appId; /// 是 应用Id
    private String versionId; ///是 大版本号
    private String userId; /// 是 用户ID
    private String roleId; /// 是 角色Id
    private String platformId; /// 是 游戏服务区id
    private String appType; ///是 应用类型 （0:PC页游 1:PC端游 2:安卓 3:IOS）
    private String uuid1; ///是 设备唯一标识1
    private String uuid2; ///是 设备唯一标识2
    private String imei; ///是 设备标识
    private String mac; ///是 MAC地址

    private String deviceType; /// 是 设备类型
    private String detailDeviceType;
    private String jailBroken; /// 是 是否越狱（0：否，1：是，安卓设备是否ROOT）
    private String sdkVer; /// sdk version

    /**
     * Adds no encoding of its own and relies on the setters; the key order is fixed from apptype
     * through roleid, and the result has no leading & or ?. A field that was never set appears as
     * "null", for example "apptype=null&uuid1=...".
     */
    public String getReportUrlString() {
        return "apptype=" + appType + "&uuid1=" + uuid1
                + "&uuid2=" + uuid2 + "&imei=" + imei + "&mac=" + mac
                + "&devicetype=" + deviceType + "&detaildevicetype="
                + detailDeviceType + "&jailbroken=" + jailBroken
                + "&sdkver=" + sdkVer + "&gameid=" + gameId + "&f=" + fValue
                + "&domain=" + domain + "&appid=" + appId + "&versionid="
                + versionId + "&platformid=" + platformId + "&userid=" + userId
                + "&roleid=" + roleId;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * As in the other encoding setters, a null argument leaves the field unchanged and an empty
     * string is stored as empty.
     */
    public void setGameId(String gameId) {
        if (gameId != null) {
            this.gameId = encodeURLParam(gameId);
        }
    }

    public String getfValue() {
        return fValue;
    }

    public void setfValue(String fValue) {
        if (fValue != null) {
            this.fValue = encodeURLParam(fValue);
        }
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        if (domain != null) {
            this.domain = encodeURLParam(domain);
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        if (appId != null) {
            this.appId = encodeURLParam(appId);
        }
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        if (versionId != null) {
            this.versionId = encodeURLParam(versionId);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (userId != null) {
            this.userId = encodeURLParam(userId);
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        if (roleId != null) {
            this.roleId = encodeURLParam(roleId);
        }
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        if (platformId != null) {
            this.platformId = encodeURLParam(platformId);
        }
    }

    public String getAppType() {
        return appType;
    }

    /**
     * Stored without encoding, as jailBroken is below, so an & or = in these values would split
     * the query string.
     */
    public void setAppType(String appType) {
        if (appType != null) {
            this.appType = appType;
        }
    }

    public String getUuid1() {
        return uuid1;
    }

    public void setUuid1(String uuid1) {
        if (uuid1 != null) {
            this.uuid1 = encodeURLParam(uuid1);
        }
    }

    public String getUuid2() {
        return uuid2;
    }

    public void setUuid2(String uuid2) {
        if (uuid2 != null) {
            this.uuid2 = encodeURLParam(uuid2);
        }
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        if (imei != null) {
            this.imei = encodeURLParam(imei);
        }
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        if (mac != null) {
            this.mac = encodeURLParam(mac);
        }
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        if (deviceType != null) {
            this.deviceType = encodeURLParam(deviceType);
        }
    }

    public String getDetailDeviceType() {
        return detailDeviceType;
    }

    public void setDetailDeviceType(String detailDeviceType) {
        if (detailDeviceType != null) {
            this.detailDeviceType = encodeURLParam(detailDeviceType);
        }
    }

    public String getJailBroken() {
        return jailBroken;
    }

    public void setJailBroken(String jailBroken) {
        if (jailBroken != null) {
            this.jailBroken = jailBroken;
        }
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        if (sdkVer != null) {
            this.sdkVer = encodeURLParam(sdkVer);
        }
    }

    /**
     * 为满足编码规范:
     * 对其中有特殊字符的参数进行编码
     * 编码后”*”需要替换成”%2A”
     */
    private String encodeURLParam(String values) {
        // Uses form encoding in UTF-8, so a space becomes + and the * that URLEncoder leaves alone
        // becomes %2A; for example "a b*c" becomes "a+b%2Ac". An empty string is returned as it
        // is, and if UTF-8 is unsupported the raw value is kept.
        if (values != null && values.length() > 0) {
            String result = values;
            try {
                result = URLEncoder.encode(values, "UTF-8");
                // replaceAll takes a regular expression, so the asterisk has to be escaped.
                result = result.replaceAll("\\*", "%2A");
            } catch (UnsupportedEncodingException e) {
                RenRenGamesKitLogUtils.e(e);
            }
            return result;
        }
        return values;
    }
}
