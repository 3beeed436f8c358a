/*
 * Narrows kotlinx.serialization encoders and decoders to their Json variants, throwing
 * IllegalStateException that names the actual class when another format is in use.
 */
package app.launcher

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

fun Encoder.asJsonEncoder(): JsonEncoder =
  this as? JsonEncoder
    ?: throw IllegalStateException(
      "This serializer can be used only with Json format.Expected Encoder to be JsonEncoder, got ${this::class}"
    )

private fun Encoder.checkJsonEncoder() {
  asJsonEncoder()
}

/**
 * Runs only the check and discards the cast result, so a serializer can fail early on a non-Json
 * format.
 */
fun Encoder.writeJson() = checkJsonEncoder()

fun Decoder.asJsonDecoder(): JsonDecoder =
  this as? JsonDecoder
    ?: throw IllegalStateException(
      "This serializer can be used only with Json format.Expected Decoder to be JsonDecoder, got ${this::class}"
    )

private fun Decoder.checkJsonDecoder() {
  asJsonDecoder()
}

fun Decoder.readJson() = checkJsonDecoder()
