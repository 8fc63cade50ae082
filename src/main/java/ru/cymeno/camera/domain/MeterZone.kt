/*
 * Three meter zones; their ordinals run GREEN, YELLOW, RED in declaration order.
 */
package ru.cymeno.camera.domain

enum class MeterZone { GREEN, YELLOW, RED }
