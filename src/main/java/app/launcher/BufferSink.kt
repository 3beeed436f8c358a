/*
 * Declares a byte sink that is also a WritableByteChannel; its write methods for byte strings,
 * UTF-8 text, arrays, integers and decimal longs each return a BufferSink, allowing chained calls,
 * while emit, emitCompleteSegments and flush take no data.
 */
package app.launcher

import java.nio.channels.WritableByteChannel

interface BufferSink : Sink, WritableByteChannel {

    val sink: RawSink

    fun write(byteString: BitMask): BufferSink

    fun writeUtf8(string: String): BufferSink

    fun writeUtf8(string: String, beginIndex: Int, endIndex: Int): BufferSink

    fun write(source: ByteArray): BufferSink

    fun write(source: ByteArray, offset: Int, byteCount: Int): BufferSink

    fun writeLong(v: Long): BufferSink

    fun writeInt(i: Int): BufferSink

    fun writeShort(s: Int): BufferSink

    fun writeByte(b: Int): BufferSink

    fun emit(): BufferSink

    override fun flush()

    fun writeDecimalLong(v: Long): BufferSink

    fun emitCompleteSegments(): BufferSink

    fun writeFrom(source: Source): Long
}
