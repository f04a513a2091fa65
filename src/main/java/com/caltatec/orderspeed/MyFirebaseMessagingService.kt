package com.caltatec.orderspeed

import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.NotificationEventBus
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Hands each push message to MainActivity through NotificationEventBus as "body__orderId" (just
 * the body when the message names no order).
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"]
        val orderId = remoteMessage.data["order_id"]
        Utils.Log("push: $body, order: $orderId")
        if (body.isNullOrEmpty()) {
            return
        }
        NotificationEventBus.getInstance().postChangeNotificationAction(
            if (orderId.isNullOrEmpty()) body else body + "__" + orderId
        )
    }
}
