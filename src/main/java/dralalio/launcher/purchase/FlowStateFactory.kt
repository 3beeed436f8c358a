package dralalio.launcher.purchase

object FlowStateFactory {

    /**
     * Declared as Any, so callers get the FlowState only as an untyped value.
     */
    fun invoke(): Any {
        return FlowState()
    }
}

/** The state of a purchase flow as [FlowStateFactory] makes it: nothing in it is read. */
class FlowState
