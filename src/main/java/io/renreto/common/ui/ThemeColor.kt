/*
 * Holds the app's shared ARGB colour constants and a builder for a dark Material Colors set.
 */
package io.renreto.common.ui

import androidx.compose.material.Colors
import androidx.compose.ui.graphics.Color

val GREEN = Color(0xFF669462)
val GREEN_DARK = Color(0xFF3F5B3C)
val DIALOG_BACKGROUND = Color(0xFF1B1D1F)
val RED = Color(0xFFED6A5F)
val YELLOW = Color(0xFFF5C050)
val YELLOW_DARK = Color(0xFFC49A41)
val BLUE = Color(0xFF3667C5)
val GRAY = Color(0xFF1A1D1F)
/**
 * Alpha 0x40 makes this background about 25% opaque (64 of 255).
 */
val REALTIME_BG = Color(0x40232323)
val FONT_WHITE = Color(0xFFCECECE)
val FONT_GRAY = Color(0xFF818181)

/**
 * Every slot has a default and secondaryVariant follows whatever secondary is passed; isLight is
 * fixed to false, so the result is always a dark palette.
 */
fun bciColors(
    primary: Color = Color(0xFFBB86FC),
    primaryVariant: Color = Color(0xFF3700B3),
    secondary: Color = Color(0xFF03DAC6),
    secondaryVariant: Color = secondary,
    background: Color = Color(0xFF1A1D1F),
    surface: Color = Color(0xFF2D3136),
    error: Color = Color(0xFFCF6679),
    onPrimary: Color = Color.Black,
    onSecondary: Color = Color.Black,
    onBackground: Color = Color.White,
    onSurface: Color = Color.White,
    onError: Color = Color.Black
) = Colors(
    primary = primary,
    primaryVariant = primaryVariant,
    secondary = secondary,
    secondaryVariant = secondaryVariant,
    background = background,
    surface = surface,
    error = error,
    onPrimary = onPrimary,
    onSecondary = onSecondary,
    onBackground = onBackground,
    onSurface = onSurface,
    onError = onError,
    isLight = false
)
