/*
 * Holds a crop region as left and top offsets plus integer width and height.
 */
package ru.cymeno.camera.domain

data class CropRect(val left: Int, val top: Int, val width: Int, val height: Int)
