package ai.mivorio.beauty.license

import app.pinning.CacheKeyStore

/**
 * Function reference that returns the key from [CacheKeyStore].
 */
internal object HandleProvider : () -> Any? {
    /**
     * Each call goes to getOrCreateKey again; nothing is cached here.
     */
    override fun invoke(): Any? = CacheKeyStore.instance.getOrCreateKey()
}
