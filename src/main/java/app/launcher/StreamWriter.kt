/*
 * Declares a closeable, flushable writer in which every operation, close and flush included,
 * throws NullPointerException as soon as it is called, so nothing is written or sent through it.
 */
package app.launcher

import java.io.Closeable
import java.io.Flushable

class StreamWriter : Closeable, Flushable {
    fun write(payload: Payload) {
        throw NullPointerException()
    }

    fun openSink(call: Call): Sink {
        throw NullPointerException()
    }

    fun send(request: Request) {
        throw NullPointerException()
    }

    fun newCall(request: Request): Call {
        throw NullPointerException()
    }

    fun sync() {
        throw NullPointerException()
    }

    override fun close() {
        throw NullPointerException()
    }

    override fun flush() {
        throw NullPointerException()
    }
}
