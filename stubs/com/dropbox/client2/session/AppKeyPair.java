/*
 * Stand-in for the Dropbox Core SDK's AppKeyPair (stubs/, not the real SDK): holds the app key and
 * secret that the app passes to its session. The real service needs a sign-in and a server that
 * these machines cannot reach.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
