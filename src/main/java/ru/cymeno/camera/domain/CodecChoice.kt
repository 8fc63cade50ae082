/*
 * Codec options: AUTO plus explicit H264 and HEVC.
 */
package ru.cymeno.camera.domain

enum class CodecChoice { AUTO, H264, HEVC }
