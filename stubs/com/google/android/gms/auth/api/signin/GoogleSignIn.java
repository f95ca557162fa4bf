// Stand-in for Google sign-in. A sign-in result carries the account as the extras EXTRA_ID and
// EXTRA_ID_TOKEN; a result without them, or none, is a cancelled sign-in. The account signed in
// is kept in the app's shared preferences until the client signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "googleSignIn.id";
    public static final String EXTRA_ID_TOKEN = "googleSignIn.idToken";
    private static final String PREFS = "GoogleSignIn";
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(EXTRA_ID, null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString(EXTRA_ID_TOKEN, null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forFailure(new ApiException("sign-in cancelled"));
        }
        GoogleSignInAccount account =
                new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN));
        remember(appContext, account);
        return Task.forResult(account);
    }

    static void remember(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (account == null) {
            editor.clear();
        } else {
            editor.putString(EXTRA_ID, account.getId()).putString(EXTRA_ID_TOKEN, account.getIdToken());
        }
        editor.apply();
    }
}
