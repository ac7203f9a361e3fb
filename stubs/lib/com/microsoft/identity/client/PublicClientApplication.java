/*
 * Stand-in for MSAL's PublicClientApplication (com.microsoft.identity.client), a sign-in service
 * that is not rebuilt: only the members the app calls. It reads the app's MSAL configuration (the
 * raw resource must hold a client_id), signs in one local account, with no server or browser, and
 * hands out an access token made at sign-in. As with MSAL, one account is signed in at a time
 * (signIn while one is signed in fails), acquireTokenSilentAsync needs a signed-in account, and
 * every callback arrives on the main looper. The account lasts as long as the process.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;

import java.util.Scanner;
import java.util.UUID;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private static IAccount account;
    private static String accessToken;

    private PublicClientApplication() {
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            final ISingleAccountApplicationCreatedListener listener) {
        String clientId;
        // Only client_id is read, unlike MSAL, which also reads settings such as the redirect URI
        // and the authorities.
        try (Scanner config = new Scanner(context.getResources().openRawResource(configFileResourceId), "UTF-8")) {
            clientId = new JSONObject(config.useDelimiter("\\A").next()).optString("client_id");
        } catch (Exception e) {
            clientId = "";
        }
        if (clientId.isEmpty()) {
            post(() -> listener.onError(new MsalException("invalid_configuration", "The configuration has no client_id.")));
        } else {
            post(() -> listener.onCreated(new PublicClientApplication()));
        }
    }

    private static IAuthenticationResult result() {
        final String token = accessToken;
        return () -> token;
    }

    private static void signInLocalAccount() {
        account = new IAccount() {
        };
        accessToken = UUID.randomUUID().toString();
    }

    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        final IAccount current = account;
        post(() -> callback.onAccountLoaded(current));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
        if (account != null) {
            post(() -> callback.onError(new MsalException("invalid_parameter", "An account is already signed in.")));
            return;
        }
        signInLocalAccount();
        final IAuthenticationResult result = result();
        post(() -> callback.onSuccess(result));
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        if (account == null)
            signInLocalAccount();
        final IAuthenticationResult result = result();
        post(() -> callback.onSuccess(result));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, final SilentAuthenticationCallback callback) {
        if (account == null) {
            post(() -> callback.onError(new MsalException("no_account_found", "No account is signed in.")));
            return;
        }
        final IAuthenticationResult result = result();
        post(() -> callback.onSuccess(result));
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        account = null;
        accessToken = null;
        post(callback::onSignOut);
    }
}
