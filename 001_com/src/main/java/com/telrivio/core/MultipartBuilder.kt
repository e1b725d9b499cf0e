package com.telrivio.core

import java.io.ByteArrayOutputStream

object MultipartBuilder {
    data class FilePart(
        val name: String,
        val filename: String,
        val contentType: String,
        val data: ByteArray,
    )

    /**
     * Parts are written as plain fields, then array fields, then the one file part. Names and
     * values are not escaped, so none may contain the boundary, a quote or CRLF.
     */
    fun build(
        boundary: String,
        fields: List<Pair<String, String>>,
        arrayFields: List<Pair<String, List<String>>> = emptyList(),
        file: FilePart,
    ): ByteArray {
        val body = ByteArrayOutputStream()

        fun append(s: String) = body.write(s.toByteArray(Charsets.UTF_8))

        for ((name, value) in fields) {
            append("--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
            append("$value\r\n")
        }

        for ((name, values) in arrayFields) {
            // Each value becomes its own part under the same name.
            for (value in values) {
                append("--$boundary\r\n")
                append("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                append("$value\r\n")
            }
        }

        append("--$boundary\r\n")
        append("Content-Disposition: form-data; name=\"${file.name}\"; filename=\"${file.filename}\"\r\n")
        append("Content-Type: ${file.contentType}\r\n\r\n")
        /**
         * Raw bytes are written as-is, so the file data must not contain the boundary line either.
         */
        body.write(file.data)
        append("\r\n")

        /**
         * The closing delimiter adds two trailing dashes.
         */
        append("--$boundary--\r\n")
        return body.toByteArray()
    }
}
