// Stand-in for FirebaseUI's IdpResponse (not served here): the outcome a sign-in hands back in its
// result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA = "extra_idp_response_error";
    private final int errorCode;

    public IdpResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Null when the intent carries no response, as after the user backs out of the sign-in. */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA)) return null;
        return new IdpResponse(data.getIntExtra(EXTRA, ErrorCodes.UNKNOWN_ERROR));
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
