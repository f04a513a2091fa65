// Stand-in for Firebase Auth's UserInfo: one identity of a user (provider id, uid there, email, name, photo).
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getEmail();

    String getDisplayName();

    Uri getPhotoUrl();
}
