package pro.dorlebex.app

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.dorlebex.app.Shell.app
import pro.dorlebex.app.Shell.call
import pro.dorlebex.app.Shell.loaded
import pro.dorlebex.app.Shell.settle

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val cloud = ServerList.CLOUD

    @Test fun sharedTextAndQuickNoteReachThePage() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "заметка")
        val a = Shell.start(cloud, share)
        assertEquals("$cloud/?share=1", loaded(a))
        assertEquals("заметка", call(a, "takeIntake")!!.getJSONObject("r").getString("text"))
        assertTrue(call(a, "takeIntake")!!.isNull("r"))
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java,
            Intent(ShareIntake.ACTION_QUICK_NOTE)).setup()
        assertEquals("$cloud/?capture=1", loaded(controller.get()))
    }

    @Test fun sharedImageIsStagedAndPulledInChunks() {
        val png = ByteArray(300_000).also { byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10).copyInto(it) }
        val image = Uri.parse("content://gallery/1")
        val text = Uri.parse("content://gallery/2")
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(png))
        shadowOf(app.contentResolver).registerInputStream(text, ByteArrayInputStream("plain".toByteArray()))
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(image, text))
        val a = Shell.start(cloud, share)
        settle { loaded(a) == "$cloud/?share=1" }
        val files = call(a, "takeIntake")!!.getJSONObject("r").getJSONArray("files")
        assertEquals(1, files.length())
        val id = files.getJSONObject(0).getString("id")
        assertEquals("image/png", files.getJSONObject(0).getString("mime"))
        val first = Base64.decode(call(a, "intakeFileChunk", id, 0)!!.getString("r"), Base64.DEFAULT)
        val second = Base64.decode(call(a, "intakeFileChunk", id, 1)!!.getString("r"), Base64.DEFAULT)
        assertArrayEquals(png, first + second)
        assertEquals("", call(a, "intakeFileChunk", id, 2)!!.getString("r"))
        call(a, "intakeFileDrop", id)
        assertEquals("", call(a, "intakeFileChunk", id, 0)!!.getString("r"))

        val none = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/3"))
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://gallery/3"), ByteArrayInputStream(ByteArray(0)))
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java, none).setup()
        settle { Shell.toast() == app.getString(R.string.share_files_none) }
    }

    @Test fun saveAsKeepsTheFileAndOpensIt() {
        val a = Shell.start(cloud)
        val handle = call(a, "saveBegin", "../отчёт.pdf", "application/pdf")!!.getString("r")
        val bytes = "%PDF-1.4 привет".toByteArray()
        assertEquals(true, call(a, "saveChunk", handle, Base64.encodeToString(bytes, Base64.NO_WRAP))!!.get("r"))
        assertEquals(true, call(a, "saveEnd", handle)!!.get("r"))
        val file = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "_отчёт.pdf")
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.save_bar)!!.visibility)
        a.findViewById<View>(R.id.save_open)!!.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals("application/pdf", open.type)
        assertEquals("pro.dorlebex.app.files", open.data!!.authority)
        shadowOf(app).checkActivities(true)
        a.findViewById<View>(R.id.save_open)!!.performClick()
        assertEquals(app.getString(R.string.save_no_app), Shell.toast())
    }

    @Test fun saveCapsRefuseAndDrop() {
        val a = Shell.start(cloud)
        val handle = call(a, "saveBegin", "a.bin", null)!!.getString("r")
        val tooLong = "A".repeat(DownloadRules.MAX_CHUNK_CHARS + 4)
        assertEquals("too_large", call(a, "saveChunk", handle, tooLong)!!.getString("e"))
        assertEquals("no_save", call(a, "saveChunk", handle, "AAAA")!!.getString("e"))
        repeat(DownloadRules.MAX_OPEN) { call(a, "saveBegin", "f$it", null)!!.getString("r") }
        assertEquals("too_many_saves", call(a, "saveBegin", "f", null)!!.getString("e"))
    }

    @Test fun downloadsOnlyOwnUrls() {
        val a = Shell.start(cloud)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(true, call(a, "downloadUrl", "$cloud/files/1", "план.pdf")!!.get("r"))
        assertEquals(1, dm.requestCount)
        assertEquals(app.getString(R.string.download_started), Shell.toast())
        assertEquals(false, call(a, "downloadUrl", "https://evil.example/x", "x")!!.get("r"))
        assertEquals(false, call(a, "downloadUrl", "blob:$cloud/1", "x")!!.get("r"))
        assertEquals(app.getString(R.string.save_blob_unsupported), Shell.toast())
        shadowOf(Shell.web(a)).downloadListener.onDownloadStart("$cloud/f", "", "attachment; filename=\"a.apk\"", "application/octet-stream", 1)
        assertEquals(2, dm.requestCount)
    }

    private fun chooser(a: MainActivity, accept: String): Intent {
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
        }
        shadowOf(Shell.web(a)).webChromeClient!!.onShowFileChooser(Shell.web(a), ValueCallback { picked = it }, params)
        val started = shadowOf(a).nextStartedActivity
        shadowOf(a).receiveResult(started, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        assertEquals("content://picked/1", picked!!.single().toString())
        return started
    }

    @Test fun fileChooserOffersTheCameraOnlyForImages() {
        val a = Shell.start(cloud)
        val images = chooser(a, "image/*")
        assertEquals(Intent.ACTION_CHOOSER, images.action)
        @Suppress("DEPRECATION")
        val camera = images.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser(a, "application/pdf").action)
    }

    @Test fun voiceIsGrantedToTheOwnHostOnly() {
        val a = Shell.start(cloud)
        val outcome = mutableListOf<String>()
        fun ask(origin: String) = shadowOf(Shell.web(a)).webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { outcome += "grant" }
            override fun deny() { outcome += "deny" }
        })
        ask("https://evil.example")
        ask(cloud)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ask(cloud)
        assertEquals(listOf("deny", "grant", "grant"), outcome)
    }
}
