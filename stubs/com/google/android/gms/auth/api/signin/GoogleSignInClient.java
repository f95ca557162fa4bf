// Stand-in for Google sign-in's client. The account picker is not rebuilt: the sign-in intent is a
// plain Intent, and whoever answers it returns the account in its result (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent();
    }

    /** Forgets the account signed in. */
    public void signOut() {
        GoogleSignIn.remember(context, null);
    }
}
