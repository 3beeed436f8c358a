package dralalio.launcher.purchase

class PurchaseEntitlement(
    orderId2: String, sku: String, purchaseTime: Long, orderId: String, jwt: String?, flags: Int
) : PurchaseInfo {

    override val orderId2: String
    private val sku: String
    override val purchaseTime: Long
    override val orderId: String

    @Suppress("MemberVisibilityCanBePrivate")
    val jwt: String?

    @Suppress("MemberVisibilityCanBePrivate")
    var flags: Int
        /**
         * Only assigned in init, so the flags stay as constructed.
         */
        private set

    init {
        this.orderId2 = orderId2
        this.sku = sku
        this.purchaseTime = purchaseTime
        this.orderId = orderId
        this.jwt = jwt
        this.flags = flags
    }

    override fun describe(): String {
        // Flags are appended in decimal, so flags 0x21 gives "--F33".
        return super.describe() + "--F" + flags
    }

    override fun toString(): String {
        return "PE(sku='" + purchaseToken + "', jwtNotNull=" + (jwt != null) + ", flags=" + flags + ')'
    }

    /** The purchase server has confirmed it: a token is stored and was not rejected. */
    fun isVerified() = jwt != null && !wasRejected

    fun isIgnored() = isInvalid

    /** Flag 0x4: the purchase is licensed to this account (kept across updates with 0x80). */
    fun isLicensed() = flags and 0x4 == 0x4

    val isTestSku: Boolean get() {
        // Case-sensitive match anywhere in the SKU, so "Test" does not count.
        return purchaseToken.contains("test")
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val isPurchased: Boolean get() {
        return flags and 0x1 == 0x1
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val isRestored: Boolean get() {
        return flags and 0x8 == 0x8
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val isRemoved: Boolean get() {
        return flags and 0x10 == 0x10
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val wasRejected: Boolean get() {
        return flags and 0x20 == 0x20
    }

    val isActive: Boolean get() {
        // Active needs bits 0x1 and 0x2 set, 0x10 and 0x80 clear, and a SKU without "test". For
        // example, flags 0x3 is active and 0x13 is not.
        return isPurchased && isAcknowledged && !isRemoved && !isInvalid
    }

    /** True when flag 0x80 is set or the SKU is a test SKU. */
    val isInvalid: Boolean get() {
        return flags and 0x80 == 0x80 || isTestSku
    }

    /** The product (SKU) bought. */
    val productId: String get() = sku

    override val isAcknowledged: Boolean get() {
        return flags and 0x2 == 0x2
    }

    /**
     * Returns the SKU itself, so isTestSku and toString both read the SKU.
     */
    override val purchaseToken: String
        get() {
            return sku
        }
}
