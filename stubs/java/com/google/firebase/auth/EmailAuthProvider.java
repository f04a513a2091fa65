// Stand-in for Firebase Auth's EmailAuthProvider (email and password accounts).
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";
}
