/*
 * Stand-in for the Dropbox Core SDK's AndroidAuthSession (stubs/, not the real SDK). Sign-in is
 * granted at once: startOAuth2Authentication marks the authentication as successful, and
 * finishAuthentication issues a fresh access token that links the session.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private boolean authenticated;
    private String accessToken;

    /**
     * The key pair is ignored here; the real session keeps it for sign-in.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public String finishAuthentication() {
        if (!authenticated) {
            throw new IllegalStateException("Authentication was not started");
        }
        authenticated = false;
        accessToken = UUID.randomUUID().toString();
        return accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
