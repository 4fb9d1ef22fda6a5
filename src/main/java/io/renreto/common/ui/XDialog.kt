/*
 * Wraps a Compose Dialog holding a title bar above a fixed-size content box, both sized to the
 * caller's DpSize width.
 */
package io.renreto.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows nothing unless visible. The title row's close control and a tap outside both call close.
 */
@Composable
fun XDialog(
  visible: Boolean,
  title: String,
  close: () -> Unit,
  size: DpSize,
  disablePadding: Boolean = false,
  content: @Composable () -> Unit,
) {
  // Returning before Dialog removes it from composition, so state remembered inside content, such
  // as its scroll position, is lost and starts over when the dialog reopens.
  if (!visible) return
  // usePlatformDefaultWidth = false lets the dialog take the caller's size instead of the
  // platform's default width.
  Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // The rounded dark background sits behind both the title row and the content.
    Column(modifier = Modifier.background(DIALOG_BACKGROUND, RoundedCornerShape(6.dp))) {
      // The title row matches the content width, with the title and close button pushed to
      // opposite ends.
      Row(
        modifier = Modifier.width(size.width).padding(12.dp, 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(title, color = FONT_WHITE, fontSize = 18.sp)
        IconButton(onClick = close) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = FONT_WHITE) }
      }
      // Content taller than the box scrolls.
      Box(modifier = Modifier.size(size).verticalScroll(rememberScrollState()).padding(if (disablePadding) 0.dp else 12.dp)) { content() }
    }
  }
}
