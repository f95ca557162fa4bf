// Stand-in for a Google account signed in through the stand-in GoogleSignIn.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    /** The user's id. */
    public String getId() {
        return id;
    }

    /** The id token. */
    public String getIdToken() {
        return idToken;
    }
}
