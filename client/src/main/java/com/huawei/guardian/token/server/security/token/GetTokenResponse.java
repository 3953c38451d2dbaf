package com.huawei.guardian.token.server.security.token;

import java.util.List;

/**
 * The token list that the token server issued for an agency and a user.
 */
public class GetTokenResponse {

    /**
     * Null until set; the translator sets it to a modifiable copy of the server's list.
     */
    private List<String> tokenList;

    public List<String> getTokenList() {
        return tokenList;
    }

    public void setTokenList(List<String> tokenList) {
        this.tokenList = tokenList;
    }
}
