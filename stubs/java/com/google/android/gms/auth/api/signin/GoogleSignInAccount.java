// Stand-in for Google Sign-In's GoogleSignInAccount: the Google account a sign-in returned. Whoever answers
// the sign-in intent puts one in the result under GoogleSignIn.EXTRA_ACCOUNT. Its ID token is
// "header.claims." with the claims (sub, email, name, picture) as base64url JSON, as in a Google ID token;
// FirebaseAuth.signInWithCredential reads them.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import com.google.gson.JsonObject;

public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;

    public GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", id);
        claims.addProperty("email", email);
        claims.addProperty("name", displayName);
        claims.addProperty("picture", "https://lh3.googleusercontent.com/a/" + id);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        idToken = enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }
}
