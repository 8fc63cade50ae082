/*
 * Three resolution presets pairing a display label with long-side and short-side pixel counts.
 */
package ru.cymeno.camera.domain

/**
 * Sides are given without orientation; each preset is 16:9, e.g. 1920 / 1080.
 */
enum class ResolutionOption(val label: String, val longSide: Int, val shortSide: Int) {
    P720("720p", 1280, 720),
    P1080("1080p", 1920, 1080),
    UHD("4K", 3840, 2160)
}
