package ru.cymeno.camera.ndi

/** Loads the NDI bridge; False means this build carries no native broadcast layer. */
object NdiBridgeLoader {
    /**
     * Evaluated once on first read; NativeNdi and NativeYuv share this flag.
     */
    val loaded: Boolean = try { System.loadLibrary("ndi_bridge"); true } catch (e: UnsatisfiedLinkError) { false }
}
