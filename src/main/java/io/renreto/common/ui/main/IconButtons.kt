/*
 * Provides two compact Material outlined-button wrappers for the main UI, each taking its click
 * handler from the caller. Both set content padding to zero so the content can use the button's
 * full fixed size. Neither holds state: visibility and highlighting come entirely from the
 * caller's arguments.
 */
package io.renreto.common.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Transparent
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import io.renreto.common.ui.FONT_WHITE

/**
 * Draws a 12dp circular button filled with the caller's background color; with showIcon false it
 * shows as a plain colored dot that still responds to clicks.
 */
@Composable
fun IconV3(
    imageVector: ImageVector,
    onClick: () -> Unit,
    backgroundColor: Color,
    showIcon: Boolean,
) {
    // Zero content padding leaves room for the 10dp icon inside the 12dp button.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.size(12.dp),
        shape = CircleShape,

        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = backgroundColor, contentColor = Transparent
        ), contentPadding = PaddingValues(0.dp)
    ) {
        if (showIcon) {
            Icon(
                imageVector = imageVector,
                contentDescription = "BCI",
                modifier = Modifier.size(10.dp),
                tint = Color(0, 0, 0, 221)
            )
        }
    }
}

/**
 * Draws a 40dp sidebar button with a zero-width transparent border; a background fill appears only
 * when active is true, and content defaults to FONT_WHITE through contentColor.
 */
@Composable
fun SidebarIcon(
    active: Boolean = false, onClick: () -> Unit, content: @Composable () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.size(40.dp),
        border = BorderStroke(0.dp, Transparent),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = if (active) Color(
                75, 79, 86, 255
            ) else Transparent, contentColor = FONT_WHITE
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        content()
    }
}
