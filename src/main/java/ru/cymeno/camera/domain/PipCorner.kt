/*
 * Four picture-in-picture placements, one for each corner of the frame.
 */
package ru.cymeno.camera.domain

enum class PipCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
