// Stand-in for Firebase Auth's FirebaseUser: an account of the in-memory sign-in service.
package com.google.firebase.auth;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads each value from the shared account record; unlike the real FirebaseUser, it has no
 * ID-token, email-verification, profile-update, reload or delete methods.
 */
public class FirebaseUser implements UserInfo {
    final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
    }

    @Override
    public String getUid() {
        return account.uid;
    }

    /** "firebase", as for the real user object; the linked providers are in getProviderData(). */
    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        return account.email;
    }

    @Override
    public String getDisplayName() {
        return account.displayName;
    }

    @Override
    public Uri getPhotoUrl() {
        return account.photoUrl == null ? null : Uri.parse(account.photoUrl);
    }

    /** The "firebase" entry followed by one entry per linked provider. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> out = new ArrayList<>();
        out.add(new Info(account.uid, "firebase", account.email, account.displayName, account.photoUrl));
        for (FirebaseAuth.Identity i : account.identities) {
            out.add(new Info(i.uid, i.providerId, i.email, i.displayName, i.photoUrl));
        }
        return out;
    }

    private static final class Info implements UserInfo {
        private final String uid, providerId, email, displayName, photoUrl;

        Info(String uid, String providerId, String email, String displayName, String photoUrl) {
            this.uid = uid;
            this.providerId = providerId;
            this.email = email;
            this.displayName = displayName;
            this.photoUrl = photoUrl;
        }

        @Override public String getUid() { return uid; }
        @Override public String getProviderId() { return providerId; }
        @Override public String getEmail() { return email; }
        @Override public String getDisplayName() { return displayName; }
        @Override public Uri getPhotoUrl() { return photoUrl == null ? null : Uri.parse(photoUrl); }
    }
}
