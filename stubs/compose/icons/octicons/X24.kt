// Stand-in for compose-icons' Octicons.X24: a plain placeholder, one solid cross.
package compose.icons.octicons

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import compose.icons.Octicons

val Octicons.X24: ImageVector by lazy {
    ImageVector.Builder("X24", 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
        moveTo(5f, 3f); lineTo(12f, 10f); lineTo(19f, 3f); lineTo(21f, 5f); lineTo(14f, 12f); lineTo(21f, 19f)
        lineTo(19f, 21f); lineTo(12f, 14f); lineTo(5f, 21f); lineTo(3f, 19f); lineTo(10f, 12f); lineTo(3f, 5f); close()
    }.build()
}
