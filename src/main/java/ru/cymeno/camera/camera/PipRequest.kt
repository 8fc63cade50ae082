package ru.cymeno.camera.camera

import ru.cymeno.camera.domain.PipCorner

/** Corner and size fraction of the picture-in-picture view. */
data class PipRequest(
    val corner: PipCorner,
    val fraction: Float,
)
