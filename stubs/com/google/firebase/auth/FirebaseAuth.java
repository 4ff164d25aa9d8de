// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): nobody is signed in until a test's
// or a try's own call to signIn plays the sign-in service.
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return FirebaseApp.service(FirebaseAuth.class, FirebaseAuth::new);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** What a completed sign-in leaves behind: a user with a phone number or an email address. */
    public void signIn(String phoneNumber, String email) {
        currentUser = new FirebaseUser(phoneNumber, email);
    }
}
