/*
 * Holds one study material record and converts it to and from a JSONObject, using snake_case keys
 * that differ from the property names, such as course_code for code and institution for school.
 */
package org.fenveto.app

import org.json.JSONObject

data class Material(
    val id: String,
    val title: String,
    val code: String,
    val course: String,
    val school: String,
    val type: String,
    val pages: Int,
    val mime: String,
    val size: Long = 0,
) {
    /**
     * Writes every property, size included, under the same keys that from reads.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("course_code", code)
        .put("course", course).put("institution", school)
        .put("material_type", type).put("page_count", pages)
        .put("mime_type", mime).put("file_size", size)

    companion object {
        // Missing keys don't throw: strings default to empty text, and page_count and file_size
        // default to zero.
        fun from(j: JSONObject) = Material(
            j.optString("id"), j.optString("title"),
            // A JSON null comes back from optString as the text "null".
            j.optString("course_code").replace("null", ""),
            j.optString("course"), j.optString("institution"),
            j.optString("material_type"), j.optInt("page_count"),
            j.optString("mime_type"), j.optLong("file_size"),
        )
    }
}
