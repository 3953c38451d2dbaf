package com.huawei.cloud.dalf.lakecat.client.exception;

/**
 * Stand-in for the host client's API: the unchecked error a plug-in raises to the host.
 */
public class LakeFormationLakeCatClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LakeFormationLakeCatClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
