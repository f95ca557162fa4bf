// Stand-in for Google sign-in's options: the stand-in signs in the same way whatever is asked.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The default sign-in. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /** Asks for an id token for the given server client id. */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        /** Asks for the e-mail address. */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
