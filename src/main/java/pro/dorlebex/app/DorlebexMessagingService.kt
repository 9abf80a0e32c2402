package pro.dorlebex.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Receives pushes: token rotations go to PushRegistration, messages are rendered
// by PushNotifier. FirebaseGate is set up before the service itself starts.
class DorlebexMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        FirebaseGate.ensureInit(applicationContext)
        super.onCreate()
    }
    override fun onNewToken(token: String) = PushRegistration.onNewToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) {
        PushNotifier.show(applicationContext, message.data)
    }
}
