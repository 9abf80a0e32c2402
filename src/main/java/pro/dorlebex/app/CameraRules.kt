package pro.dorlebex.app

import android.content.Intent
import java.io.File

/**
 * Camera-capture rules as pure, testable functions.
 */
object CameraRules {
    /** Offer the camera shortcut ONLY when the page explicitly accepts an image type.
     *  An empty or image-free accept list never gets the camera. */
    fun wantsCamera(acceptTypes: Array<String>?): Boolean =
        acceptTypes?.any { it.trim().lowercase().startsWith("image/") } ?: false

    /** Chooser shape: ACTION_CHOOSER with EXTRA_INTENT=base and
     *  EXTRA_INITIAL_INTENTS=[camera], so the camera is an alternative to the picker. */
    fun chooserWith(base: Intent, camera: Intent): Intent = Intent(Intent.ACTION_CHOOSER)
        .putExtra(Intent.EXTRA_INTENT, base)
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))

    /** Capture file name from the clock. */
    fun fileName(nowMs: Long): String = "IMG_$nowMs.jpg"

    /** Age sweep: files older than a day are stale. */
    fun isStale(lastModifiedMs: Long, nowMs: Long): Boolean = nowMs - lastModifiedMs > 24L * 60 * 60 * 1000
    /**
     * listFiles() is null for a missing or non-directory path, so nothing happens. Failed deletes
     * are ignored, and a file exactly 24 h old is kept.
     */
    fun sweep(dir: File, nowMs: Long) {
        dir.listFiles()?.forEach { if (isStale(it.lastModified(), nowMs)) it.delete() }
    }
}
