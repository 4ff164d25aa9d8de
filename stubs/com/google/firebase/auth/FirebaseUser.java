// Stand-in for Firebase Auth's FirebaseUser (not served here).
package com.google.firebase.auth;

/**
 * Concrete here; Firebase's FirebaseUser is an abstract class.
 */
public class FirebaseUser {
    private final String phoneNumber;
    private final String email;

    FirebaseUser(String phoneNumber, String email) {
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
