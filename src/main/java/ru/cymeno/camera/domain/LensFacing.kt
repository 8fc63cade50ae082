/*
 * Two-way choice of camera lens direction: back or front.
 */
package ru.cymeno.camera.domain

enum class LensFacing { BACK, FRONT }
