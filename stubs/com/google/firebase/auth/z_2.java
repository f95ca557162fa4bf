// Stand-in for Firebase Auth's Google credential.
package com.google.firebase.auth;

public class z_2 {
    private final String idToken;
    private final String accessToken;

    private z_2(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    /** The credential of a Google id token and access token. */
    public static z_2 a(String idToken, String accessToken) {
        return new z_2(idToken, accessToken);
    }
}
