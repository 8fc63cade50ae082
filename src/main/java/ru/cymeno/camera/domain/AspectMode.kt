/*
 * Aspect ratios, each with width and height parts and a display label.
 */
package ru.cymeno.camera.domain

enum class AspectMode(val widthRatio: Int, val heightRatio: Int, val label: String) {
    R16x9(16, 9, "16:9"), R4x3(4, 3, "4:3"), R1x1(1, 1, "1:1")
}
