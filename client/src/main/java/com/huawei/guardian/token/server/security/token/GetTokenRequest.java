package com.huawei.guardian.token.server.security.token;

/**
 * Asks for the token list of an agency on behalf of a user.
 */
public class GetTokenRequest {

    /**
     * Either field may be null; the translator then leaves it out of the request.
     */
    private String userName;

    private String agency;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }
}
