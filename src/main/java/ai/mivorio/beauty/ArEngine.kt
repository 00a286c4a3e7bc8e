package ai.mivorio.beauty

import ai.mivorio.beauty.license.LicenseTarget
import android.content.Context
import com.facebook.jni.HybridData
import com.facebook.jni.annotations.DoNotStrip
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.SystemDelegate

/**
 * Top-level engine handle. Wraps the native engine via JNI.
 *
 * Lifecycle:
 *   1. `ArEngine.create(config)` — constructs the native engine.
 *   2. `setLicenseToken(...)`    — binds a licence token.
 *   3. `shutdown()`              — shuts down all active modules.
 *
 * Hybrid ownership: the native engine is owned by the returned `ArEngine`.
 */
@DoNotStrip
class ArEngine private constructor(
    @Suppress("unused") @DoNotStrip private val mHybridData: HybridData,
) : LicenseTarget {

    /**
     * Defaults are 1920×1080 at 30 fps; values reach nativeCreate unchecked.
     */
    data class Config(
        val maxResolutionWidth: Int = 1920,
        val maxResolutionHeight: Int = 1080,
        val targetFps: Int = 30,
    )

    companion object {
        /**
         * Runs once, on first access to ArEngine, so the libraries are loaded before any external
         * call.
         */
        init {
            // Bootstrap fbjni's native loader before loading our own lib.
            try {
                // SystemDelegate makes fbjni load through System.loadLibrary.
                // IllegalStateException means another component already initialised the loader,
                // which is fine.
                NativeLoader.init(SystemDelegate())
            } catch (e: IllegalStateException) {
                // already initialized
            }
            System.loadLibrary("fbjni")
            // Loaded after fbjni, whose HybridData bindings this library uses.
            System.loadLibrary("mivorio_jni")
        }

        private const val EC_OK: Int = 0

        /** Factory — short form. Use `create(context)` if you
         *  want the Engine to auto-bind the host app ID. */
        @JvmStatic
        fun create(config: Config = Config()): ArEngine {
            // The private constructor makes this native call the only way to get an instance.
            return nativeCreate(
                config.maxResolutionWidth,
                config.maxResolutionHeight,
                config.targetFps,
            )
        }

        /**
         * Creates the engine AND binds the host app ID from the package name
         * of the supplied [Context]. The Context is used synchronously to read
         * `packageName` and is NOT retained.
         */
        @JvmStatic
        fun create(context: Context, config: Config = Config()): ArEngine {
            // The Boolean from setHostAppId is discarded, so the engine is returned whether or not
            // the bind succeeded.
            val engine = create(config)
            engine.setHostAppId(context.packageName)
            return engine
        }

        /**
         * Report whether the loaded library currently trusts development-only
         * licence tokens.
         */
        @JvmStatic
        fun trustsDevelopmentLicences(): Boolean = nativeTrustsDevelopmentLicences()

        @DoNotStrip
        @JvmStatic
        private external fun nativeTrustsDevelopmentLicences(): Boolean

        @DoNotStrip
        @JvmStatic
        private external fun nativeCreate(
            maxResWidth: Int,
            maxResHeight: Int,
            targetFps: Int,
        ): ArEngine
    }

    // ── LicenseStatus — returned by setLicenseToken ───────────────────────

    /**
     * Result of `setLicenseToken`.
     */
    sealed class LicenseStatus {
        object Ok : LicenseStatus()
        object Malformed : LicenseStatus()
        object UnsupportedVersion : LicenseStatus()
        object InvalidBase64 : LicenseStatus()
        object InvalidSignature : LicenseStatus()
        object Expired : LicenseStatus()
        object Denied : LicenseStatus()
        object NotImplementedYet : LicenseStatus()
        /**
         * Every other status is a singleton, so `is` or == works; Error alone carries a code and
         * message.
         */
        data class Error(val code: Int, val message: String) : LicenseStatus()
    }

    @DoNotStrip
    private external fun nativeSetLicenseToken(token: String): Int

    /**
     * The native int code is turned into a LicenseStatus by LicenseStatusMapper.
     */
    override fun setLicenseToken(token: String): LicenseStatus =
        LicenseStatusMapper.fromCode(nativeSetLicenseToken(token))

    // ── Host identity ─────────────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeSetHostAppId(appId: String, platform: String): Int

    /**
     * Bind the integrator App ID to the engine.
     *
     * The format of [appId] is integrator-defined — typical Android use
     * is `context.packageName`.
     *
     * @return true on success.
     */
    fun setHostAppId(appId: String, platform: String = "android"): Boolean =
        nativeSetHostAppId(appId, platform) == EC_OK

    // ── Host identity (signing identity + device key thumbprint) ─────────

    @DoNotStrip
    private external fun nativeSetHostIdentity(
        signingIdentity: String,
        deviceKeyThumbprint: String,
    ): Int

    /**
     * True only when native returns 0; any other code becomes false and its value is not kept.
     */
    override fun setHostIdentity(signingIdentity: String, deviceKeyThumbprint: String): Boolean =
        nativeSetHostIdentity(signingIdentity, deviceKeyThumbprint) == EC_OK

    override fun clearLicense() = nativeClearLicense()

    @DoNotStrip
    private external fun nativeClearLicense()

    @DoNotStrip
    private external fun nativeLicenseStatus(): Array<String>

    /**
     * Live status of the currently bound licence. Returns a structured
     * snapshot the host can render in a "Manage Licence" screen.
     */
    fun licenseStatus(): LicenseInfo {
        // The native return is a small String[4]; unparsable numbers fall
        // back to -1 for the state code and 0 for the expiry.
        val arr = nativeLicenseStatus()
        // toIntOrNull rejects out-of-range values as well, e.g. "2147483648" gives -1.
        val stateCode = arr[0].toIntOrNull() ?: -1
        // Seconds since the epoch; "abc" or "" gives 0.
        val expiry = arr[1].toLongOrNull() ?: 0L
        return LicenseInfo(
            state = LicenseState.fromCode(stateCode),
            expiresAt = expiry,
            customerId = arr[2],
            licenceId = arr[3],
        )
    }

    // ── Entitlement queries ──────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeIsTabAllowed(tabKey: String): Boolean

    /**
     * Returns true iff the bound host licence permits the named tab.
     */
    fun isTabAllowed(tabKey: String): Boolean = nativeIsTabAllowed(tabKey)

    @DoNotStrip
    private external fun nativeIsEffectAllowed(tabKey: String, effectKey: String): Boolean

    /** True iff `(tabKey, effectKey)` is within the licensed entitlement. */
    fun isEffectAllowed(tabKey: String, effectKey: String): Boolean =
        nativeIsEffectAllowed(tabKey, effectKey)

    // ── Param range queries ──────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeParamRange(module: String, key: String): FloatArray?

    /**
     * Effective `[min, max]` for `(module, key)`, or null if the native
     * side reports no range.
     *
     * Hosts use this to clamp UI sliders.
     */
    fun paramRange(module: String, key: String): ClosedFloatingPointRange<Float>? {
        // A null from native means no range and short-circuits.
        val bounds = nativeParamRange(module, key) ?: return null
        // Index 0 is min, 1 is max. If min > max the range is empty rather than an error, e.g.
        // 1f..0f contains nothing.
        return bounds[0]..bounds[1]
    }

    // ── Active features ──────────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeSetActiveFeatures(names: Array<String>)

    /**
     * Declare the identifiers of the effects the integrator's app
     * *actually* uses.
     */
    fun setActiveFeatures(names: Array<String>) = nativeSetActiveFeatures(names)

    // ── Anonymous device-id hash ─────────────────────────────────────────

    @DoNotStrip
    private external fun nativeSetAnonymousDeviceIdHash(hash: ByteArray)

    /**
     * Bind a 32-byte anonymous device-id hash, e.g. the SHA-256 of a
     * stable device identifier.
     *
     * @throws IllegalArgumentException if [hash] is not exactly 32 bytes.
     */
    fun setAnonymousDeviceIdHash(hash: ByteArray) {
        // 32 bytes is the SHA-256 output size. A 20-byte SHA-1 hash throws here, before any native
        // call.
        require(hash.size == 32) {
            "setAnonymousDeviceIdHash: hash must be exactly 32 bytes (got ${hash.size})"
        }
        nativeSetAnonymousDeviceIdHash(hash)
    }

    // ── Telemetry sink ───────────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeSetTelemetrySink(sink: TelemetrySink?)

    /**
     * Install a telemetry sink. The integrator owns delivery; the SDK only
     * emits events.
     */
    fun setTelemetrySink(sink: TelemetrySink?) =
        nativeSetTelemetrySink(sink)

    // ── Module params / lifecycle ────────────────────────────────────────

    @DoNotStrip
    private external fun nativeSetParamFloat(
        moduleName: String,
        paramId: Int,
        value: Float,
    ): Int

    @DoNotStrip
    private external fun nativeActiveModuleCount(): Int

    /**
     * Set a float param on the named module.
     *
     * @return true on success.
     */
    fun setParam(moduleName: String, paramId: Int, value: Float): Boolean =
        nativeSetParamFloat(moduleName, paramId, value) == EC_OK

    /**
     * Number of currently-active modules.
     */
    fun activeModuleCount(): Int = nativeActiveModuleCount()

    @DoNotStrip
    private external fun nativeEnumerateModules(): Array<String>

    /**
     * Names of every currently-active module registered with this engine.
     * Diagnostic helper.
     */
    fun enumerateModules(): Array<String> = nativeEnumerateModules()

    @DoNotStrip
    private external fun nativeShutdown()

    /**
     * Shut down every currently-active module.
     */
    fun shutdown() = nativeShutdown()

    // ── Frame dispatch ───────────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeProcessFrame(
        inputTextureName: Int,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        isFrontFacing: Boolean,
        uvTransformMatrix: FloatArray,
    ): Int

    /**
     * Dispatch a single video frame into every active module.
     *
     * @param inputTextureName  OpenGL texture name for GL_TEXTURE_EXTERNAL_OES or GL_TEXTURE_2D
     * @param width        Input frame width in pixels
     * @param height       Input frame height in pixels
     * @param rotationDegrees 0, 90, 180 or 270
     * @param isFrontFacing true for front-facing camera, false for back
     * @param uvTransformMatrix 4×4 column-major UV transform (e.g. from
     *             SurfaceTexture.getTransformMatrix)
     *
     * Must be called from a thread with an EGL context current.
     * @return EC code integer (0 = OK)
     */
    fun processFrame(
        inputTextureName: Int,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        isFrontFacing: Boolean,
        uvTransformMatrix: FloatArray,
    ): Int =
        nativeProcessFrame(inputTextureName, width, height, rotationDegrees, isFrontFacing, uvTransformMatrix)

    // ── Landmark query ──────────────────────────────────────────────────

    @DoNotStrip
    private external fun nativeGetLatestLandmarks(): FloatArray?

    /**
     * Copy the latest detected face landmarks.
     * Returns null if none are available.
     */
    fun getLatestLandmarks(): FloatArray? = nativeGetLatestLandmarks()
}
