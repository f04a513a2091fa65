// Stand-in for the Facebook SDK's AccessToken. Whoever answers the Facebook login intent puts one in the
// result under LoginManager.EXTRA_ACCESS_TOKEN. The token string is "header.claims." with the user's claims
// (sub, email, name, picture) as base64url JSON; FirebaseAuth.signInWithCredential reads them.
package com.facebook;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import com.google.gson.JsonObject;

public class AccessToken implements Serializable {
    private static AccessToken current;

    private final String userId;
    private final String token;

    public AccessToken(String userId, String email, String name) {
        this.userId = userId;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", userId);
        claims.addProperty("email", email);
        claims.addProperty("name", name);
        claims.addProperty("picture", "https://graph.facebook.com/" + userId + "/picture");
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        token = enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + "}";
    }
}
