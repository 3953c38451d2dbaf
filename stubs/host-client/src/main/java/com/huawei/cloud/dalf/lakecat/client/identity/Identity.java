package com.huawei.cloud.dalf.lakecat.client.identity;

import java.util.List;

/**
 * Stand-in for the host client's API: an identity carried as a list of tokens.
 */
public class Identity {

    private final List<String> tokenList;

    public Identity(List<String> tokenList) {
        this.tokenList = tokenList;
    }

    public List<String> getTokenList() {
        return tokenList;
    }
}
