// Stand-in for Firebase Auth's credential.
package com.google.firebase.auth;

/**
 * Unlike Firebase's abstract AuthCredential, this stub is concrete and lacks getProvider.
 */
public class AuthCredential {
    private final String idToken;
    private final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
