package app.launcher

// Calls transform with each single-bit value that is set in this mask, lowest first.
inline fun Long.forEachSetBit(transform: (Long) -> Unit) {
    val mask = this
    var bit = 0x1L
    // Zero or negative masks make no calls, since bit starts above them.
    while (bit <= mask) {
        if ((bit and mask) == bit) transform(bit)
        bit = bit shl 1
    }
}
