package com.huawei.guardian.token.server.security.sts;

/**
 * Asks for temporary credentials for a bucket in a region, limited to an allowed prefix.
 */
public class GetSTSRequest {

    /**
     * Any of the three fields may be null; the translator then leaves that field out of the
     * request.
     */
    private String region;

    private String bucketName;

    private String allowPrefix;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getAllowPrefix() {
        return allowPrefix;
    }

    public void setAllowPrefix(String allowPrefix) {
        this.allowPrefix = allowPrefix;
    }
}
