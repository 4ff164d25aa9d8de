// Stand-in for FirebaseUI's AuthUI (a sign-in service, not rebuilt here): builds the intent that asks
// for a sign-in; whoever answers it (a test, a try) signs the user in through FirebaseAuth.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            for (IdpConfig config : configs) providers.add(config.providerId);
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN).putStringArrayListExtra("providers", providers);
        }
    }
}
