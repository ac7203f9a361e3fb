/*
 * Stand-in for MSAL (com.microsoft.identity.client), a sign-in service that is not rebuilt: only
 * the members the app calls. See PublicClientApplication.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface SilentAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);
}
