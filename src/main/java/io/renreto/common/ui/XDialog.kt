package io.renreto.common.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize

@Composable
fun XDialog(
  visible: Boolean,
  title: String,
  close: () -> Unit,
  size: DpSize,
  disablePadding: Boolean = false,
  content: @Composable () -> Unit,
) {
  Text("Dialog Here.")
}
