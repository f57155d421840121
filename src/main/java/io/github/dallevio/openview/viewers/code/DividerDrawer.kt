/*
 * Implements (DrawScope) -> Unit, so an instance can be passed directly wherever a draw lambda is
 * expected.
 */
package io.github.dallevio.openview.viewers.code

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

/** Draws a vertical divider along the right edge of the drawn area. */
class DividerDrawer(
    private val dividerThickness: Dp,
    private val dividerColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Converting Dp to pixels needs the scope's density, hence the run block.
        val strokePx = drawScope.run { dividerThickness.toPx() }
        // A stroke is centred on its line, so moving it in by half its width keeps it inside the
        // bounds: a 100px width with a 4px stroke gives x = 98, covering 96 to 100.
        val x = drawScope.size.width - strokePx / 2f
        drawScope.drawLine(
            color       = dividerColor,
            start       = Offset(x, 0f),
            end         = Offset(x, drawScope.size.height),
            strokeWidth = strokePx,
        )
    }
}
