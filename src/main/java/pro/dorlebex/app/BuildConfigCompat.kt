package pro.dorlebex.app

import android.content.Context

/** Version label read at runtime from the package manager; empty on failure. */
object BuildConfigCompat {
    /**
     * A null versionName or a lookup failure both give "".
     */
    fun versionName(ctx: Context): String = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")
}
