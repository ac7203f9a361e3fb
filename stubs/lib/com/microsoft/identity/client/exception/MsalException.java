/*
 * Stand-in for MSAL (com.microsoft.identity.client), a sign-in service that is not rebuilt: only
 * the members the app calls. See PublicClientApplication.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
