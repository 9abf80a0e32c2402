/*
 * Checks the in-app update flow against Shell.server's update host. Menu item 2 opens the update
 * dialog, and a check offers the server's published version. Accepting downloads the package,
 * verifies it and commits an installer session whose result reaches InstallResultReceiver. The
 * server's version, minSdk and updatesUp settings and its package file steer each outcome, and
 * restore puts them back.
 */
package pro.dorlebex.app

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import pro.dorlebex.app.Shell.app
import pro.dorlebex.app.Shell.dialog
import pro.dorlebex.app.Shell.server
import pro.dorlebex.app.Shell.settle
import pro.dorlebex.app.Shell.title

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @After fun restore() = Shell.reset()

    /**
     * Opens the update dialog and presses its positive button to check now; callers settle with
     * their own condition afterwards.
     */
    private fun checkNow(a: MainActivity) {
        a.onOptionsItemSelected(RoboMenuItem(2))
        settle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * runCatching gives false while no dialog is showing yet, instead of failing the poll.
     */
    private fun offered(a: MainActivity): Boolean = runCatching { title(dialog()) }.getOrNull() ==
        a.getString(R.string.update_title, server.version)

    @Test fun newerReleaseIsOfferedDownloadedVerifiedAndInstalled() {
        val a = Shell.start(ServerList.CLOUD)
        a.onOptionsItemSelected(RoboMenuItem(2))
        settle()
        // The first list item turns on automatic checks, as the next assertion shows.
        dialog().listView.performItemClick(null, 0, 0)
        assertTrue(Prefs.autoCheck(app))
        // Makes canRequestPackageInstalls() report true for the install step.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        checkNow(a)
        settle { offered(a) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val installer = app.packageManager.packageInstaller
        settle { !dialog().isShowing } // the download's wait dialog goes once the session is committed
        // The session is marked succeeded by hand; single() also asserts that exactly one session
        // was created.
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId)
        settle { shadowOf(app).broadcastIntents.any { it.component?.className == InstallResultReceiver::class.java.name } }

        // The receiver is then fed each status directly. Three of them map to toasts, and pending
        // user action starts the activity carried in EXTRA_INTENT.
        val receiver = InstallResultReceiver()
        fun status(code: Int) = Intent(UpdateFlow.ACTION_INSTALL_RESULT).putExtra(PackageInstaller.EXTRA_STATUS, code)
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS))
        assertEquals(app.getString(R.string.update_installed), Shell.toast())
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals(app.getString(R.string.update_cancelled), Shell.toast())
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "конфликт"))
        assertEquals(app.getString(R.string.update_failed, "конфликт"), Shell.toast())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun checkErrorPaths() {
        val a = Shell.start(ServerList.CLOUD)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val cases = listOf(
            { server.version = "1.0.0" } to a.getString(R.string.update_none),
            { server.minSdk = 99 } to a.getString(R.string.update_too_old, "9.0.0"),
            { server.updatesUp = false } to a.getString(R.string.update_offline),
        )
        // Each case starts from reset settings and changes one. A published 1.0.0 gives
        // update_none, minSdk 99 gives update_too_old, and dropped connections give
        // update_offline.
        for ((setUp, expected) in cases) {
            Shell.reset()
            setUp()
            checkNow(a)
            settle { Shell.toast() == expected }
        }
        Shell.reset()
        checkNow(a)
        settle { offered(a) }
        // The manifest behind the offer already holds the old file's sha256. New bytes written now
        // therefore make the download fail its checksum, and no installer session may remain.
        // nanoTime keeps the bytes different from any earlier run's.
        Files.write(server.apk, "подменённый файл ${System.nanoTime()}".toByteArray())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { Shell.toast() == a.getString(R.string.update_failed, "контрольная сумма не сошлась") }
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }
}
