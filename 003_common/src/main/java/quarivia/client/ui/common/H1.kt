/*
 * Renders a string as Material Text at 30 sp, with other styling left at Text's defaults.
 */
package quarivia.client.ui.common

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun H1(text: String) {
    Text(
        text = text,
        fontSize = 30.sp,
    )
}
