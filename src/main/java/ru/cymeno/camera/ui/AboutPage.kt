/*
 * Selects which page the about section shows.
 */
package ru.cymeno.camera.ui

enum class AboutPage { Main, Eula, Licenses }
