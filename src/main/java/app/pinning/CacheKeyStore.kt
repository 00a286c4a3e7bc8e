package app.pinning

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Holds one AES key in memory, created on first use.
 */
class CacheKeyStore {
    private var key: SecretKey? = null

    /** The same key on every call; the first call creates it. */
    @Synchronized
    fun getOrCreateKey(): SecretKey =
        key ?: KeyGenerator.getInstance("AES").generateKey().also { key = it }

    companion object {
        val instance: CacheKeyStore = CacheKeyStore()
    }
}
