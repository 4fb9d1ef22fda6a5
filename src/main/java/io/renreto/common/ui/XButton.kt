/*
 * Draws a square rounded button filled with backgroundColor and a white 20 dp icon that spins
 * while loading is true. Both branches yield a State<Float>, so the icon's rotate modifier reads
 * rotation.value the same way either way.
 */
package io.renreto.common.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun XRoundedButton(
    size: Dp = 36.dp,
    loading: Boolean = false,
    imageVector: ImageVector,
    backgroundColor: Color,
    onClick: () -> Unit = {}
) {
    // Spins the icon continuously while loading, otherwise keeps it at rest
    val rotation = if (loading) {
        // One full turn per 1000 ms with linear easing, repeated without end, so the spin speed is
        // constant.
        val transition = rememberInfiniteTransition()
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing))
        )
    } else {
        // A remembered constant 0 keeps the idle icon upright and matches the State type of the
        // animated branch.
        remember { mutableStateOf(0f) }
    }

    // The border uses the fill colour at 0 dp width, and zero content padding lets the icon centre
    // within the full button size.
    OutlinedButton(
        modifier = Modifier.size(size),
        shape = RoundedCornerShape(6.dp),
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
        border = BorderStroke(0.dp, backgroundColor),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = backgroundColor,
            contentColor = Color.White
        )
    ) {
        Icon(imageVector, "", modifier = Modifier.size(20.dp).rotate(rotation.value))
    }
}
