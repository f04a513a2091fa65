// Stand-in for Firebase Auth's FirebaseAuth: an in-memory sign-in service (accounts live as long as the
// process). Email/password accounts, and Google/Facebook sign-in through the provider's token, whose middle
// part carries the provider's claims (sub, email, name, picture) as base64url JSON, as an ID token does.
// Tasks complete on the main looper. Test hook: FirebaseAuth.reset().
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Keeps accounts and the signed-in user in fields of one instance and answers each call with a
 * task settled on the main looper; unlike the real service, it checks no token signature or
 * expiry, sends no mail and forgets everything on reset().
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    static final class Identity {
        String providerId, uid, email, displayName, photoUrl;
    }

    static final class Account {
        String uid, email, password, displayName, photoUrl;
        final List<Identity> identities = new ArrayList<>();
    }

    private final List<Account> accounts = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Test hook: forgets every account and signs out. */
    public static synchronized void reset() {
        instance = new FirebaseAuth();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return failed(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return failed(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (byEmail(email) != null) {
            return failed(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        Account a = newAccount(email.toLowerCase(Locale.ROOT));
        a.password = password;
        Identity i = new Identity();
        i.providerId = EmailAuthProvider.PROVIDER_ID;
        i.uid = a.email;
        i.email = a.email;
        a.identities.add(i);
        return signedIn(a);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account a = email == null ? null : byEmail(email);
        if (a == null) {
            return failed(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (a.password == null || !a.password.equals(password)) {
            return failed(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        }
        return signedIn(a);
    }

    /**
     * Only completes, or fails for an unknown email; the real call has the server email a reset
     * link.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || byEmail(email) == null) {
            return failed(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        return done(null);
    }

    /** Signs in with a Google or Facebook credential: the provider's account, else the account with its email, else a new one. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JsonObject claims = claims(credential.token);
        if (claims == null || !claims.has("sub")) {
            return failed(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."));
        }
        Identity i = new Identity();
        i.providerId = credential.provider;
        i.uid = claims.get("sub").getAsString();
        i.email = text(claims, "email");
        i.displayName = text(claims, "name");
        i.photoUrl = text(claims, "picture");
        for (Account a : accounts) {
            for (Identity x : a.identities) {
                if (x.providerId.equals(i.providerId) && x.uid.equals(i.uid)) return signedIn(a);
            }
        }
        // Links the new provider to any account with the same email; for Facebook, the real
        // service by default refuses this with ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL.
        Account a = i.email == null ? null : byEmail(i.email);
        if (a == null) a = newAccount(i.email == null ? null : i.email.toLowerCase(Locale.ROOT));
        if (a.displayName == null) a.displayName = i.displayName;
        if (a.photoUrl == null) a.photoUrl = i.photoUrl;
        a.identities.add(i);
        return signedIn(a);
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Account newAccount(String email) {
        Account a = new Account();
        StringBuilder uid = new StringBuilder();
        for (int k = 0; k < 28; k++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        a.uid = uid.toString();
        a.email = email;
        accounts.add(a);
        return a;
    }

    private Task<AuthResult> signedIn(Account a) {
        FirebaseUser user = new FirebaseUser(a);
        currentUser = user;
        return done(() -> user);
    }

    private static JsonObject claims(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonElement e = new JsonParser().parse(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }

    private static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setException(e));
        return source.getTask();
    }
}
