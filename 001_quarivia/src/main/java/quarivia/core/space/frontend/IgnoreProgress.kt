/*
 * Progress callback that accepts every progress value and does nothing with it.
 */
package quarivia.core.space.frontend

internal object IgnoreProgress: (Double) -> Unit {
    override fun invoke(progress: Double) {}
}
