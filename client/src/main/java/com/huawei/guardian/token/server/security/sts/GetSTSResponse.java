/*
 * A plain holder that the translator's getSTS fills from the reply message: each setter stores its
 * value as given, and each getter returns it without checks.
 */
package com.huawei.guardian.token.server.security.sts;

/**
 * The temporary credentials that the token server returns: access key, secret key, security token
 * and the time they expire.
 */
public class GetSTSResponse {

    private String accessKey;

    private String secretKey;

    private String securityToken;

    /**
     * Kept as the string the server sent; nothing here parses it into a time.
     */
    private String expiresAt;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    public String toString() {
        // Prints only the access key and the expiry, and leaves the secret key and security token
        // out of the text.
        return "GetSTSResponse{accessKey='" + accessKey + "', expiresAt='" + expiresAt + "'}";
    }
}
