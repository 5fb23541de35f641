package quarivia.core.space.frontend

internal object SpaceTransactionPutFileClosure3: (Double) -> Unit {
    override fun invoke(progress: Double) {}
}
