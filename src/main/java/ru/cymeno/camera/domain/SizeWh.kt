/*
 * Plain integer width and height pair.
 */
package ru.cymeno.camera.domain

data class SizeWh(val width: Int, val height: Int)
