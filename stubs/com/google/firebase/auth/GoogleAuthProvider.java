// Stand-in for Firebase Auth's Google provider: it makes the credential of a Google sign-in.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    /** The credential of a Google id token and access token. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
