package io.flutter.plugins.baidu;

/**
 * One of the user's cloud phones as userProduct/list returns it (filled by Gson). code is the ID
 * shown to the user, cloudId the id the connect calls take, id the product id the restart call
 * takes.
 */
public class Device {
    private String code;
    private String cloudId;
    private String supplierCode;
    private String aliasSupplierCode;
    private String name;
    private String icon;
    private String id;
    private String userId;
    private long authType;
    private int isAuthorizedOperate;

    public String getCode() {
        return code;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getSupplierCode() {
        return supplierCode;
    }

    public String getAliasSupplierCode() {
        return aliasSupplierCode;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public long getAuthType() {
        return authType;
    }

    public int getIsAuthorizedOperate() {
        return isAuthorizedOperate;
    }

    @Override
    public String toString() {
        return "Device{code='" + code + "', cloudId='" + cloudId + "', supplierCode='" + supplierCode
                + "', aliasSupplierCode='" + aliasSupplierCode + "', name='" + name + "', id='" + id
                + "', userId='" + userId + "', authType=" + authType + ", isAuthorizedOperate=" + isAuthorizedOperate + "}";
    }
}
