// Stand-in for Google Play services' API error: here, a sign-in that was cancelled or failed.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
