/*
 * Runs the engine once from the command line, printing each call's result. The licence token comes
 * from the first argument, and every later `module/paramKey` argument sets a parameter and asks
 * for its range. It then processes one frame, prints the active modules and latest landmarks, and
 * shuts down. The calls run in this order.
 */
import ai.mivorio.beauty.ArEngine
import ai.mivorio.beauty.TelemetrySink
import ai.mivorio.beauty.license.licenceVerdict
import kotlin.system.exitProcess

/**
 * Drives the engine once: `Example <licence token> [module/paramKey ...]`.
 */
fun main(args: Array<String>) {
    val engine = ArEngine.create(ArEngine.Config(maxResolutionWidth = 1280, maxResolutionHeight = 720))
    println("setHostAppId: ${engine.setHostAppId("ai.mivorio.example")}")
    engine.setTelemetrySink(TelemetrySink { println("event: $it") })
    // With no arguments an empty token is passed rather than null.
    println("licenceVerdict: ${licenceVerdict(engine.setLicenseToken(args.firstOrNull() ?: ""))}")
    println("licenseStatus: ${engine.licenseStatus()}")
    for (arg in args.drop(1)) {
        // For "face/slimming" the module is "face" and the key "slimming"; an argument without '/'
        // gives the whole string to both.
        val module = arg.substringBefore('/')
        // Parameter index 0 of every named module is set to 0.5.
        println("setParam($module): ${engine.setParam(module, 0, 0.5f)}, paramRange: ${engine.paramRange(module, arg.substringAfter('/'))}")
    }
    // Indices 0, 5, 10 and 15 are the diagonal of a 4×4 matrix, so this is the identity.
    val identity = FloatArray(16) { if (it % 5 == 0) 1f else 0f }
    println("processFrame: ${engine.processFrame(1, 640, 480, 0, true, identity)}")
    println("activeModuleCount: ${engine.activeModuleCount()}")
    println("enumerateModules: ${engine.enumerateModules().toList()}")
    println("landmarks: ${engine.getLatestLandmarks()?.toList()}")
    engine.shutdown()
    // fbjni's HybridData destructor thread is not a daemon, so the JVM would not end by itself.
    exitProcess(0)
}
