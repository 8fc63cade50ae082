package ru.cymeno.camera.ndisend

/**
 * Registered NDI vendor identity. While [ID] is empty no vendor config is produced.
 */
object NdiVendor {
    const val ID = ""
    const val NAME = ""

    /**
     * Returns null while ID is blank, which leaves the HX sender at NDI's defaults.
     */
    fun configJson(): String? {
        val id = ID.trim()
        if (id.isEmpty()) return null
        val name = NAME.trim().ifEmpty { "ExampleVendor" }
        return """{"ndi":{"vendor":{"name":"${json(name)}","id":"${json(id)}"}}}"""
    }

    /**
     * Backslashes are doubled and double quotes removed before the value goes into the JSON text.
     */
    private fun json(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "")
}
