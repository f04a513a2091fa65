// Stand-in for Firebase Messaging's RemoteMessage: a push message's data and optional notification, read
// from the message's extras ("gcm.notification.title"/"gcm.notification.body" form the notification; keys
// starting with "google." or "gcm." and from/message_type/collapse_key are not data).
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        String title = field("title");
        String body = field("body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    private String field(String name) {
        String v = bundle.getString("gcm.notification." + name);
        return v != null ? v : bundle.getString("gcm.n." + name);
    }

    /**
     * Only the title and body are carried here, unlike Firebase's RemoteMessage.Notification,
     * which also exposes fields such as the icon, image URL, tag and colour.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
