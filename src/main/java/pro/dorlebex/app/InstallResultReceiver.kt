/*
 * Turns the session status that PackageInstaller broadcasts into feedback for the user. A
 * pending-user-action status starts the system confirmation screen and returns without a toast.
 * Success, abort and every other status each end in one long toast.
 */
package pro.dorlebex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/** The PackageInstaller session's outcome, sent by [UpdateFlow.install]. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it ends in the generic failure
        // message with an empty detail.
        val text = when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            PackageInstaller.STATUS_SUCCESS -> ctx.getString(R.string.update_installed)
            PackageInstaller.STATUS_FAILURE_ABORTED -> ctx.getString(R.string.update_cancelled)
            else -> ctx.getString(R.string.update_failed,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty())
        }
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }
}
