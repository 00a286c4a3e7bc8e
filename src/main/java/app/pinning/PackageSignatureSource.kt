/*
 * Reads the signing certificates of the app's own package as raw bytes, using the
 * signing-certificate API on Android P and later and the older signatures field before it, and
 * returns an empty list when none are reported.
 */
package app.pinning

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class PackageSignatureSource(private val context: Context) : SignatureProvider {
    override fun getSignatureBytes(): List<ByteArray> {
        val packageManager = context.packageManager
        val packageName = context.packageName

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pkgInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signingInfo = pkgInfo.signingInfo
            // A null signingInfo or signer array falls through to the emptyList below.
            signingInfo?.apkContentsSigners?.map { it.toByteArray() }
        } else {
            @Suppress("DEPRECATION")
            val pkgInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            @Suppress("DEPRECATION")
            pkgInfo.signatures?.map { it.toByteArray() }
        } ?: emptyList()
    }
}
