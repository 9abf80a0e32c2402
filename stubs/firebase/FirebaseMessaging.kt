// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs
// Google Play services and Google's push servers. Only the members that Dorlebex calls are here.
// The token is made on this device and kept in memory; deleting it forgets it. A push is
// delivered by calling the service's onMessageReceived with a RemoteMessage built from a data map.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private var current: String? = null

    val token: Task<String>
        @Synchronized get() = Task(current ?: newToken().also { current = it })

    @Synchronized
    fun deleteToken(): Task<Void?> {
        current = null
        return Task(null)
    }

    private fun newToken(): String {
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return "local:" + bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
