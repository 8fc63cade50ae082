@file:JvmName("NdiSenderKt")

package ru.cymeno.camera.ndisend

import android.content.Context

import ru.cymeno.camera.ndi.NativeNdi

/** The full SDK-backed sender when available, otherwise a no-op sender. */
fun createNdiSender(context: Context): NdiSender =
    if (NativeNdi.sdkCompiledIn()) SdkNdiSender(context) else StubNdiSender()
