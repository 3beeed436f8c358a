package dralalio.launcher.purchase

object FlowStateFactory {

    fun invoke(): Any {
        return FlowState()
    }
}
