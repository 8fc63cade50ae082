/*
 * Picture-in-picture rectangle: integer origin x, y and integer width and height.
 */
package ru.cymeno.camera.domain

data class PipWindow(val x: Int, val y: Int, val width: Int, val height: Int)
