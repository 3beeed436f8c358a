package app.launcher

// Calls transform with each single-bit value that is set in mask, lowest first.
inline fun forEachSetBit(mask: Long, transform: (Long) -> Unit) {
    var bit = 0x1L
    while (bit <= mask) {
        if ((bit and mask) == bit) transform(bit)
        bit = bit shl 1
    }
}
