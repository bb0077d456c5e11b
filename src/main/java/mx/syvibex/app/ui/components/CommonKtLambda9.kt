package mx.syvibex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures the six arguments so composableLambda9 can later run as a plain (Composer, Int)
 * function.
 */
internal class ComposableLambdaImpl9(
    private val text: String,
    private val enabled: Boolean,
    private val amount: Long,
    private val modifier: Modifier,
    private val first: Int,
    private val second: Int
) : Function2<androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override operator fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        composableLambda9(text, enabled, amount, modifier, first, second, composer, changed)
    }
}
