/*
 * Builds an app definition from JSON in two steps: the constructor reads the scalar properties and
 * parses the "Screens" array into a map keyed by screen name, then a companion initialize call
 * picks the initial screen, builds a ViewModelFactory from the view-model array and creates the
 * root view model. Callers must go through create or initialize, because initialScreen,
 * viewModelFactory and viewModel are lateinit and stay unset when either step fails. After that,
 * applyMethodParams and bindFieldValue copy JSON values into view-model fields through bindField,
 * which converts each value by field kind and recurses through parseViewModel and
 * parseViewModelList for nested custom objects.
 */
package com.prilavik.one.viewmodel

import com.prilavik.one.viewmodel.ViewModel.ViewModelFactory
import com.prilavik.one.common.messages.ErrorMessage
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrDefault
import com.prilavik.one.util.getStringOrNull
import java.math.BigDecimal
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses hand their own instance to initialize, so the screen and view-model setup is typed as
 * the subclass T.
 */
open class AppDefinition protected constructor(json: JSONObject, id: String?) {
    val name: String = json.getStringOrDefault("Name", "")
    private val version: String = json.getStringOrDefault("Version", "")
    /**
     * Read as a string and parsed; a missing value gives 0, and non-numeric text makes toInt throw
     * NumberFormatException out of the constructor.
     */
    val engineVersion: Int = json.getStringOrDefault("EngineVersion", "0").toInt()

    /**
     * An explicit id argument wins over the JSON "Id", and both missing give an empty string;
     * initialize passes this id to ViewModelFactory.getInstance.
     */
    val id: String = id ?: json.getStringOrDefault("Id", "")

    val refreshCardStreamOnExit: Boolean = json.optBoolean("RefreshCardStreamOnExit")

    /**
     * Must stay declared after engineVersion: property initializers run in declaration order and
     * parseScreens reads engineVersion, which would still be 0 if it came later. A missing
     * "Screens" array makes getJSONArray throw JSONException from the constructor.
     */
    protected val screens = parseScreens(json.getJSONArray("Screens"))

    lateinit var initialScreen: AppScreen
        private set

    lateinit var viewModelFactory: ViewModelFactory
        private set

    open lateinit var viewModel: ViewModel
        protected set

    companion object {
        /**
         * Uses the JSON "InitialScreen" key and the "ViewModels" array, since checkEngineVersion
         * keeps its false default; returns null when initialize fails.
         */
        fun create(json: JSONObject, id: String?): AppDefinition? {
            return initialize(AppDefinition(json, id), json)
        }

        /**
         * An explicit initialScreen name overrides the JSON "InitialScreen" key. With
         * checkEngineVersion set, an engineVersion below 4 reads view models from "ViewModel"
         * instead of "ViewModels", so version 3 reads "ViewModel" and version 4 reads
         * "ViewModels". Returns null after logging when the screen name is not in screens or the
         * root view model cannot be created; a missing view-model array throws JSONException
         * instead.
         */
        fun<T: AppDefinition> initialize(app: T, json: JSONObject, initialScreen: String? = null, checkEngineVersion: Boolean = false): T? {
            val screen = app.screens[initialScreen ?: json.getStringOrDefault("InitialScreen", "")]
            if (screen == null) {
                Logger.error("Initial screen could not be found.\nJSON: $json")
                return null
            }
            app.initialScreen = screen

            val viewModelsFieldName = if(checkEngineVersion && app.engineVersion < 4) "ViewModel" else "ViewModels"
            val viewModelFactory = json
                    .getJSONArray(viewModelsFieldName)
                    .run { ViewModelFactory.getInstance(app.id, this) }

            // The root view model type is named by the initial screen and receives the app; when
            // creation fails the app is discarded with viewModelFactory still unset.
            val viewModel = viewModelFactory.createNewInstance(screen.viewModelName, app)
            if (viewModel != null) {
                app.viewModel = viewModel
            } else {
                Logger.error("Could not create view model from JSON.\nJSON: $json")
                return null
            }

            app.viewModelFactory = viewModelFactory

            return app
        }
    }

    /**
     * Returns null for unknown names; when two screens share a name, the one later in the JSON
     * array is the one stored.
     */
    fun getScreen(screenName: String): AppScreen? {
        return screens[screenName]
    }

    /**
     * Copies output values of a service call into the current viewModel. Returns false when
     * jsonParams is null or any step throws, in which case the error is logged and shown in an
     * alert; a missing "MethodParams" object returns true with nothing bound. Only Return, Out and
     * Ref parameters are bound, other directions are skipped.
     */
    fun applyMethodParams(jsonParams: JSONObject?, message: ServiceCall): Boolean {
        if (jsonParams == null) {
            return false
        }

        try {
            val paramsJson = jsonParams.optJSONObject("MethodParams")
            if (paramsJson != null) {
                val keys = paramsJson.length()
                // Walks message.parameters by position, as many entries as "MethodParams" has
                // keys, rather than matching parameters to keys by name.
                params@ for (i in 0 until keys) {
                    val p = message.parameters[i]
                    when (p.type) {
                        ParameterDirection.Return, ParameterDirection.Out, ParameterDirection.Ref -> {
                            // The JSON value is looked up by the parameter name but stored in the
                            // field named by defaultValue when one is set, so a parameter "total"
                            // with defaultValue "orderTotal" fills field orderTotal from key
                            // "total".
                            val fieldName = if (p.defaultValue != null) p.defaultValue!! else p.name
                            paramsJson.optString(p.name) ?: continue@params

                            val field = viewModel.getField(fieldName, true)
                            bindField(field, paramsJson, p.name, viewModel)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e.message, e)
            AlertDialogs.show(ErrorMessage(e.message ?: "Action not successful, issues in Application Log."))
            return false
        }

        return true
    }

    /**
     * Public entry to the same conversion applyMethodParams uses, for callers outside this class.
     */
    fun bindFieldValue(field: AppDataField?, json: JSONObject, keyName: String, viewModel: ViewModel) {
        bindField(field, json, keyName, viewModel)
    }

    /**
     * Stores the JSON value found under [keyName] in the given field.
     */
    private fun bindField(field: AppDataField?, json: JSONObject, keyName: String, viewModel: ViewModel) {
        // A field the view model does not have yet is created under the JSON key name.
        val field = field ?: viewModel.createField(keyName)
        val value: Any?
        // List fields are read from JSON arrays
        val isList = field.isList
        if (!isList) {
            // opt returns null only for a missing key; an explicit JSON null arrives as
            // JSONObject.NULL and goes on to the kind conversion.
            if (json.opt(keyName) == null) {
                field.value = null
                return
            }

            value = when(field.kind) {
                FieldType.Text, FieldType.Phone, FieldType.Email, FieldType.Password ->
                    String(json.getStringOrDefault(keyName, "").toByteArray(), Charset.forName("UTF-8"))

                // Int, Boolean, Long and Double fall back to 0, false, 0 or 0.0 when the value
                // cannot be converted.
                FieldType.Int -> json.optInt(keyName)
                FieldType.Boolean -> json.optBoolean(keyName)
                FieldType.Long -> json.optLong(keyName, 0)

                // Decimal is built from the value's text rather than a double, so its digits are
                // kept as written; text that is not a number makes BigDecimal throw
                // NumberFormatException.
                FieldType.Decimal -> BigDecimal(json.getStringOrDefault(keyName, "0"))
                FieldType.Double -> json.optDouble(keyName, 0.0)

                // DateTime and Byte values stay as raw strings here; this method does no date or
                // byte parsing.
                FieldType.DateTime ->
                    json.getStringOrNull(keyName)

                FieldType.Byte ->
                    json.getStringOrNull(keyName)

                // BandAid keeps whatever object org.json holds for the key, unconverted.
                FieldType.BandAid -> json.opt(keyName)

                // A nested object becomes a typed view model of field.typeName when parseViewModel
                // succeeds, otherwise a JsonViewModel wrapping the raw object; a value that is not
                // an object gives null.
                FieldType.Custom -> {
                    json.optJSONObject(keyName)?.let {jsonObj ->
                        parseViewModel(jsonObj, viewModel, field.typeName)
                                ?: JsonViewModel(field.typeName, this, jsonObj)
                    }
                }

                else -> null
            }

            field.value = value
        } else {
            // Unlike the non-list branch, a missing or non-array value leaves the field
            // unchanged.
            val array = json.optJSONArray(keyName) ?: return

            value = when(field.kind) {
                FieldType.Text, FieldType.Phone, FieldType.Email, FieldType.Password ->
                    parseTextList(array)

                FieldType.Int -> parseIntList(array)
                FieldType.Boolean -> parseBooleanList(array)
                FieldType.Long -> parseLongList(array)
                // Each element goes through its string form into BigDecimal, so one non-numeric
                // element throws and aborts the whole binding.
                FieldType.Decimal -> parseStringList(array).map { BigDecimal(it) }

                FieldType.Double -> parseDoubleList(array)
                FieldType.DateTime -> parseStringList(array)

                FieldType.Byte -> {
                    Logger.error("Array of Byte Arrays not supported.")
                }

                // The result can mix typed view models, JsonViewModel fallbacks and raw arrays, as
                // parseViewModelList explains.
                FieldType.Custom ->
                    parseViewModelList(array, viewModel, field.typeName)

                else -> null
            }

            field.value = value
        }
    }

    /**
     * Creates a child view model of the type named by fieldName and binds every key of the object
     * into it, recursing through bindField for nested custom fields. Returns null for a null or
     * key-less object, when createViewModel yields null, or when binding throws, which is logged;
     * callers then fall back to JsonViewModel.
     */
    private fun parseViewModel(json: JSONObject?, viewModel: ViewModel, fieldName: String): ViewModel? {
        try {
            if (json == null || json.names() == null) return null

            val vm = viewModel.createViewModel(fieldName)

            if (vm != null) {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val keyName = keys.next()
                    val field = vm.getField(keyName, true)
                    bindField(field, json, keyName, vm)
                }

                return vm
            }

        } catch (e: Exception) {
            Logger.error(e.message, e)
        }
        return null
    }

    /**
     * fieldName carries the field's type name. For "object" in any case, nested arrays become
     * plain lists and other entries are kept raw; for any other type, objects become view models,
     * arrays stay JSONArray and scalars are dropped, so [{"a":1}, [1,2], 5] with type "Item" gives
     * a two-element list.
     */
    private fun parseViewModelList(array: JSONArray, viewModel: ViewModel, fieldName: String): List<Any?> {
        val list = mutableListOf<Any?>()

        val keys = array.length()
        for (i in 0 until keys) {
            if (fieldName.equals("object", true)) {
                // entries may be nested arrays
                val nestedArray = array.optJSONArray(i)

                if (nestedArray != null) {
                    // Unwraps only one level: an array nested inside this one stays a JSONArray
                    // element.
                    val targetList = parseObjectList(nestedArray)
                    list.add(targetList)
                } else {
                    list.add(array.opt(i))
                }
            } else {
                val json = array.optJSONObject(i)

                if(json != null) {
                    var targetVM = parseViewModel(json, viewModel, fieldName)
                    if (targetVM == null) {
                        targetVM = JsonViewModel(fieldName, this, json)
                    }
                    list.add(targetVM)
                } else {
                    val nestedArray = array.optJSONArray(i)
                    if(nestedArray != null) {
                        list.add(nestedArray)
                    }
                }
            }
        }

        return list
    }

    /**
     * Copies elements as org.json holds them, so nested objects stay JSONObject and JSON nulls
     * stay JSONObject.NULL.
     */
    private fun parseObjectList(array: JSONArray): MutableList<Any?> {
        val list = mutableListOf<Any?>()
        val keys = array.length()
        for(i in 0 until keys) {
            val objVal = array.opt(i)
            list.add(objVal)
        }

        return list
    }

    private fun parseStringList(array: JSONArray): MutableList<String> {
        val list = mutableListOf<String>()
        val keys = array.length()
        for (i in 0 until keys) {
            list.add(array.optString(i))
        }
        return list
    }

    /**
     * Elements that are not numbers become 0.0, just as parseLongList, parseBooleanList and
     * parseIntList substitute 0 or false.
     */
    private fun parseDoubleList(array: JSONArray): MutableList<Double> {
        val list = mutableListOf<Double>()
        val keys = array.length()
        for (i in 0 until keys) {
            list.add(array.optDouble(i, 0.0))
        }
        return list
    }

    private fun parseLongList(array: JSONArray): MutableList<Long> {
        val list = mutableListOf<Long>()
        val keys = array.length()
        for (i in 0 until keys) {
            list.add(array.optLong(i, 0))
        }
        return list
    }

    private fun parseBooleanList(array: JSONArray): MutableList<Boolean> {
        val list = mutableListOf<Boolean>()
        val keys = array.length()
        for (i in 0 until keys) {
            list.add(array.optBoolean(i))
        }
        return list
    }

    private fun parseIntList(array: JSONArray): MutableList<Int> {
        val list = mutableListOf<Int>()
        val keys = array.length()
        for (i in 0 until keys) {
            list.add(array.optInt(i))
        }
        return list
    }

    /**
     * Applies the same UTF-8 string conversion per element as the non-list text branch of
     * bindField.
     */
    private fun parseTextList(array: JSONArray): MutableList<String> {
        val list = mutableListOf<String>()
        val keys = array.length()
        for (i in 0 until keys) {
            list.add(String(array.optString(i, "").toByteArray(), Charset.forName("UTF-8")))
        }
        return list
    }

    /**
     * Entries for which AppScreen.create returns null or throws JSONException are skipped so the
     * rest still load; other exceptions propagate.
     */
    private fun parseScreens(jsonScreens: JSONArray): Map<String, AppScreen> {
        val screens = mutableMapOf<String, AppScreen>()

        val keys = jsonScreens.length()

        for (i in 0 until keys) {
            try {
                val screen = AppScreen.create(jsonScreens.getJSONObject(i), this.engineVersion)
                if (screen != null) {
                    screens[screen.name] = screen
                }
            } catch (e: JSONException) {
                Logger.error("Unable to parse app screen.", e)
            }
        }

        return screens
    }

    /**
     * Reads the lateinit members, so both objects must have been through initialize; the javaClass
     * check means a subclass instance never equals a plain AppDefinition.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppDefinition

        if (engineVersion != other.engineVersion) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (version != other.version) return false
        if (initialScreen != other.initialScreen) return false
        if (screens != other.screens) return false
        if (viewModelFactory != other.viewModelFactory) return false
        if (viewModel != other.viewModel) return false

        return true
    }

    /**
     * Mixes the same members equals compares with the usual multiplier 31, so equal objects hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + initialScreen.hashCode()
        result = 31 * result + engineVersion
        result = 31 * result + screens.hashCode()
        result = 31 * result + viewModel.hashCode()
        result = 31 * result + viewModelFactory.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }
}
