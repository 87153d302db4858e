/*
 * Collects form parts in the order addPart receives them; build then writes each part into a fresh
 * OkHttp MultipartBody of form type.
 */
package com.prilavik.one.http

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * A multipart/form-data body for HttpHelper.post.
 */
class MultipartBuilder {
    private val parts = mutableListOf<Part>()

    interface Part {
        fun addTo(builder: MultipartBody.Builder)
    }

    /** A file field: its form name, file name, content and MIME type. */
    class FilePart(val name: String, val fileName: String?, val bytes: ByteArray, val mimeType: String) : Part {
        override fun addTo(builder: MultipartBody.Builder) {
            builder.addFormDataPart(name, fileName, RequestBody.create(MediaType.parse(mimeType), bytes))
        }
    }

    /** A text field. */
    class StringPart(val name: String, val value: String) : Part {
        override fun addTo(builder: MultipartBody.Builder) {
            builder.addFormDataPart(name, value)
        }
    }

    /**
     * Returns this builder so calls can be chained.
     */
    fun addPart(part: Part): MultipartBuilder {
        parts.add(part)
        return this
    }

    /**
     * Parts are kept after building, so each call yields a body with every part added so far;
     * OkHttp refuses to build a body with no parts.
     */
    fun build(): RequestBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        parts.forEach { it.addTo(builder) }
        return builder.build()
    }
}
