// Stand-in for Firebase Auth: no sign-in service; it keeps the credential it was signed in with.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private AuthCredential credential;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Signs in with the credential. */
    public void signInWithCredential(AuthCredential credential) {
        this.credential = credential;
    }

    /** Signs out. */
    public void signOut() {
        credential = null;
    }
}
