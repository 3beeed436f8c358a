/*
 * Encodes a byte array as Base64 text using the 64-entry table passed as scheme, with `alphabet`
 * as the default. Each full 3-byte group becomes four table characters. One or two leftover bytes
 * at the end are encoded and padded with '=' up to four characters.
 */
package app.launcher

private val alphabet: ByteArray
        = BitMask.of("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").toByteArray()

private val dnsSafeAlphabet: ByteArray
        = BitMask.of("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").toByteArray()

fun encode(buffer: ByteArray, scheme: ByteArray = alphabet): String
{
    // Rounds the input up to whole 3-byte groups, so 5 bytes give 4*((5+2)/3) = 8 output
    // characters.
    val destLength = 4 * ((buffer.size + 2) / 3)
    val dest = ByteArray(destLength)

    var offset = 0
    // Largest multiple of 3 that fits in the input, e.g. 3 for 5 bytes; the loop handles only
    // these full groups.
    val dataLength = buffer.size - (buffer.size % 3)
    var destOffset = 0

    while (offset < dataLength)
    {
        val b1 = buffer[offset++]
        val b2 = buffer[offset++]
        val b3 = buffer[offset++]

        // Masking after toInt() clears the sign extension of negative bytes, keeping every index
        // in 0..63.
        dest[destOffset++] = scheme[(b1.toInt() and 0xfc) shr 2]
        dest[destOffset++] = scheme[((b1.toInt() and 0x03) shl 4) or ((b2.toInt() and 0xf0) shr 4)]
        dest[destOffset++] = scheme[((b2.toInt() and 0x0f) shl 2) or ((b3.toInt() and 0xc0) shr 6)]
        dest[destOffset++] = scheme[(b3.toInt() and 0x3f)]
    }

    val mod = buffer.size - dataLength

    // One leftover byte gives 8 bits, so 6+2 bits fill two characters and two '=' pads follow.
    if (mod == 1)
    {
        val b = buffer[offset++]

        dest[destOffset++] = scheme[(b.toInt() and 0xfc) shr 2]
        dest[destOffset++] = scheme[((b.toInt() and 0x03) shl 4)]
        dest[destOffset++] = '='.toByte()
        dest[destOffset++] = '='.toByte()
    }
    else if (mod == 2)
    {
        // Two leftover bytes give 16 bits, filling three characters and one '=' pad.
        val b1 = buffer[offset++]
        val b2 = buffer[offset++]

        dest[destOffset++] = scheme[(b1.toInt() and 0xfc) shr 2]
        dest[destOffset++] = scheme[((b1.toInt() and 0x03) shl 4) or ((b2.toInt() and 0xf0) shr 4)]
        dest[destOffset++] = scheme[((b2.toInt() and 0x0f) shl 2)]
        dest[destOffset++] = '='.toByte()
    }

    return Bytes.asString(dest)
}
