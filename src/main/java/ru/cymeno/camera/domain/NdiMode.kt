/*
 * Two NDI output modes: full high-bandwidth or the HX variant.
 */
package ru.cymeno.camera.domain

enum class NdiMode { HIGH_BANDWIDTH, HX }
