/*
 * Three picture-in-picture sizes, smallest to largest, each carrying a float fraction.
 */
package ru.cymeno.camera.domain

enum class PipSize(val fraction: Float) { S(0.24f), M(0.32f), L(0.42f) }
