package com.prilavik.one.util

import com.prilavik.one.viewmodel.FieldType
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

object Utils {
    /**
     * The device locale for the Accept-Language header, e.g. "en-US".
     */
    @JvmStatic
    fun getFullLocale(): String = UiUtils.getLocaleTag()

    @JvmStatic
    fun isNotEmpty(value: String?): Boolean = DateUtils.isNotEmpty(value)

    /**
     * Formats a view-model value by the format after "|" in its binding text, e.g. "Amount|0.00"
     * or "Created|dd.MM.yyyy". Dates take a SimpleDateFormat pattern or "d"/"t"/"g", numbers a
     * DecimalFormat pattern, other kinds a String.format pattern. Unformattable values are
     * returned unchanged.
     */
    @JvmStatic
    fun formatValue(binding: String, value: String, kind: FieldType?): String {
        val format = binding.substringAfter("|", "")
        if (format.isEmpty()) return value
        return try {
            when (kind) {
                FieldType.DateTime -> DateUtils.parse(value)?.let { DateUtils.formatDate(it, format) } ?: value
                FieldType.Int, FieldType.Long, FieldType.Double, FieldType.Decimal ->
                    DecimalFormat(format).format(value.toDouble())
                else -> String.format(Locale.getDefault(), format, value)
            }
        } catch (e: Exception) {
            Logger.warn("Could not format value '$value' with '$format'", e)
            value
        }
    }
}
