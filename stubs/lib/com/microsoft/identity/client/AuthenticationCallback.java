/*
 * Stand-in for MSAL (com.microsoft.identity.client), a sign-in service that is not rebuilt: only
 * the members the app calls. See PublicClientApplication.
 */
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
