/*
 * Turns a Flutter MethodChannel result into a one-argument function, so asynchronous Play
 * Integrity and text-recognition callbacks can complete it. The plugin builds one instance per
 * outcome and picks a kind. The kind decides whether the value is sent as a success or as an
 * error, and with which error code. For text, the recognized hierarchy of blocks, lines, elements
 * and symbols becomes nested maps and lists that the channel can carry.
 */
package app.integrity

import com.google.android.gms.internal.firebase_auth_api.TextMapper
import com.google.mlkit.vision.text.Text
import holder.ValueHolder
import io.flutter.plugin.common.MethodChannel

/**
 * Reports a value to a Flutter result. The [kind] selects the report:
 * 0 and 3 pass a token, 1, 2 and 4 report an exception as an error,
 * 5 passes recognized text as a map, any other kind passes a held value.
 *
 * @param result Flutter result callback.
 */
class IntegrityCallback(
    val result: MethodChannel.Result,
    val kind: Int,
) : (Any?) -> Unit {

    // Text recognition callback
    constructor(result: MethodChannel.Result, helper: TextMapper) : this(result, 5)

    /**
     * Each branch casts the value to the type its kind expects, so a value of the wrong type
     * throws ClassCastException instead of reaching Flutter. Flutter accepts only one reply per
     * result, so each instance should be invoked once.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> result.success(value as String)
            1 -> result.error("STD_REQUEST_ERROR", (value as Exception).message, null)
            2 -> result.error("STD_PREPARE_ERROR", (value as Exception).message, null)
            3 -> result.success(value as String)
            // Unlike kinds 1 and 2, this uses localizedMessage, which equals message unless the
            // exception overrides it.
            4 -> result.error("INTEGRITY_API_ERROR", (value as Exception).localizedMessage, null)
            5 -> {
                val visionText = value as Text
                // The hierarchy is mapped depth-first. LinkedHashMap keeps insertion order, so the
                // fields written by putFields come before the child list key in each map.
                val blocksList = visionText.textBlocks.map { block ->
                    val blockMap = LinkedHashMap<String, Any?>()
                    // Blocks pass null in the two trailing positions, which lines, elements and
                    // symbols fill with their confidence and angle.
                    TextMapper.putFields(
                        blockMap,
                        block.text,
                        block.boundingBox,
                        block.cornerPoints,
                        block.recognizedLanguage,
                        null,
                        null
                    )
                    blockMap["lines"] = block.lines.map { line ->
                        val lineMap = LinkedHashMap<String, Any?>()
                        TextMapper.putFields(
                            lineMap,
                            line.text,
                            line.boundingBox,
                            line.cornerPoints,
                            line.recognizedLanguage,
                            line.confidence,
                            line.angle
                        )
                        lineMap["elements"] = line.elements.map { element ->
                            val elementMap = LinkedHashMap<String, Any?>()
                            TextMapper.putFields(
                                elementMap,
                                element.text,
                                element.boundingBox,
                                element.cornerPoints,
                                element.recognizedLanguage,
                                element.confidence,
                                element.angle
                            )
                            elementMap["symbols"] = element.symbols.map { symbol ->
                                val symbolMap = LinkedHashMap<String, Any?>()
                                TextMapper.putFields(
                                    symbolMap,
                                    symbol.text,
                                    symbol.boundingBox,
                                    symbol.cornerPoints,
                                    symbol.recognizedLanguage,
                                    symbol.confidence,
                                    symbol.angle
                                )
                                symbolMap
                            }
                            elementMap
                        }
                        lineMap
                    }
                    blockMap
                }

                // The top-level map pairs the full recognized text with the nested structure,
                // shaped like {text, blocks: [{..., lines: [{..., elements: [{..., symbols:
                // [...]}]}]}]}.
                result.success(
                    mapOf(
                        "text" to visionText.text,
                        "blocks" to blocksList
                    )
                )
            }

            else -> result.success((value as ValueHolder).value)
        }
    }
}
