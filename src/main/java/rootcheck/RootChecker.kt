/*
 * isRooted tries build tags, then su files, then installed packages, and stops at the first hit.
 */
package rootcheck

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Reports a device as rooted when its build is signed with test keys, an su binary is on one of
 * the usual paths, or a root manager app is installed.
 */
class RootChecker(private val context: Context) {

    /**
     * A null Build.TAGS counts as no test keys.
     */
    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true || hasSuBinary() || hasRootManager()

    /**
     * Looks for a file named su directly in each listed directory, e.g. /system/xbin/su.
     */
    private fun hasSuBinary(): Boolean = SU_PATHS.any { File(it, "su").exists() }

    private fun hasRootManager(): Boolean = ROOT_PACKAGES.any {
        try {
            // Only NameNotFoundException means absent. On Android 11 and later, package visibility
            // rules can hide installed apps from this lookup.
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin", "/system/xbin", "/sbin", "/system/sd/xbin", "/system/bin/failsafe",
            "/data/local/xbin", "/data/local/bin", "/data/local", "/su/bin"
        )
        private val ROOT_PACKAGES = listOf(
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser"
        )
    }
}
