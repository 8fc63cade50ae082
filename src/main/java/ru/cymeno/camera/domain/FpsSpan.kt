/*
 * Pairs a minimum and a maximum frame-rate value as plain integers.
 */
package ru.cymeno.camera.domain

data class FpsSpan(val min: Int, val max: Int)
