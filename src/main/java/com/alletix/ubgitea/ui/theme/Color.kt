/*
 * Declares the app's light and dark color palettes as fully opaque ARGB constants, one per
 * Material-style role, with matching names in each mode so a theme can take either set whole. Two
 * extended palettes add further colors and are exposed through a composition local that falls back
 * to the light one.
 */
package com.alletix.ubgitea.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Passed first to both extended palettes, so this color stays the same in light and dark modes.
 */
val BrandSky = Color(0xFF2F98F9)

val SkyPrimaryLight = Color(0xFF0A6FD8)
val OnSkyPrimaryLight = Color(0xFFFFFFFF)
val SkyPrimaryContainerLight = Color(0xFFDCEEFF)
val OnSkyPrimaryContainerLight = Color(0xFF07509E)

val SlateSecondaryLight = Color(0xFF4B5D73)
val OnSlateSecondaryLight = Color(0xFFFFFFFF)
val SlateSecondaryContainerLight = Color(0xFFEAF4FF)
val OnSlateSecondaryContainerLight = Color(0xFF0E1B2C)

val PurpleTertiaryLight = Color(0xFF7A3FD0)
val OnPurpleTertiaryLight = Color(0xFFFFFFFF)
val PurpleTertiaryContainerLight = Color(0xFFEEE5FC)
val OnPurpleTertiaryContainerLight = Color(0xFF4A1F8F)

val ErrorLight = Color(0xFFC62535)
val OnErrorLight = Color(0xFFFFFFFF)
val ErrorContainerLight = Color(0xFFFDE4E6)
val OnErrorContainerLight = Color(0xFF8E1320)

val BackgroundLight = Color(0xFFF3F8FE)
val SurfaceLight = Color(0xFFFFFFFF)
val OnBackgroundLight = Color(0xFF0E1B2C)
val SurfaceVariantLight = Color(0xFFEAF4FF)
val OnSurfaceVariantLight = Color(0xFF4B5D73)
val OutlineLight = Color(0xFF7A8CA3)
val OutlineVariantLight = Color(0xFFD9E6F5)

/**
 * Container tones darken step by step from lowest to highest.
 */
val SurfaceContainerLowestLight = Color(0xFFFFFFFF)
val SurfaceContainerLowLight = Color(0xFFF7FBFF)
val SurfaceContainerLight = Color(0xFFF0F6FD)
val SurfaceContainerHighLight = Color(0xFFEAF2FB)
val SurfaceContainerHighestLight = Color(0xFFE3EDF8)
val InverseSurfaceLight = Color(0xFF1D2D40)
val InverseOnSurfaceLight = Color(0xFFECF3FA)
/**
 * The light inverse primary reuses the dark primary, and the dark inverse primary reuses the light
 * primary, so each inverse surface shows the other mode's accent.
 */
val InversePrimaryLight = Color(0xFF6BB8FF)

val SkyPrimaryDark = Color(0xFF6BB8FF)
val OnSkyPrimaryDark = Color(0xFF04213F)
val SkyPrimaryContainerDark = Color(0xFF123A63)
val OnSkyPrimaryContainerDark = Color(0xFFBFE0FF)

val SlateSecondaryDark = Color(0xFF9FB2C8)
val OnSlateSecondaryDark = Color(0xFF0B1B2D)
val SlateSecondaryContainerDark = Color(0xFF16293F)
val OnSlateSecondaryContainerDark = Color(0xFFE8F0FA)

val PurpleTertiaryDark = Color(0xFFBC95F7)
val OnPurpleTertiaryDark = Color(0xFF2A1B4A)
val PurpleTertiaryContainerDark = Color(0xFF2A1B4A)
val OnPurpleTertiaryContainerDark = Color(0xFFE2D3FF)

val ErrorDark = Color(0xFFFF8A84)
val OnErrorDark = Color(0xFF3B0A0D)
val ErrorContainerDark = Color(0xFF471A1D)
val OnErrorContainerDark = Color(0xFFFFD0CD)

val BackgroundDark = Color(0xFF08121F)
val SurfaceDark = Color(0xFF101D2E)
val OnBackgroundDark = Color(0xFFE8F0FA)
val SurfaceVariantDark = Color(0xFF16293F)
val OnSurfaceVariantDark = Color(0xFF9FB2C8)
val OutlineDark = Color(0xFF6F849C)
val OutlineVariantDark = Color(0xFF22364E)

/**
 * Dark container tones run the opposite way, lightening from lowest to highest; the middle tone
 * equals SurfaceDark.
 */
val SurfaceContainerLowestDark = Color(0xFF060E18)
val SurfaceContainerLowDark = Color(0xFF0C1827)
val SurfaceContainerDark = Color(0xFF101D2E)
val SurfaceContainerHighDark = Color(0xFF16293F)
val SurfaceContainerHighestDark = Color(0xFF1C3350)
val InverseSurfaceDark = Color(0xFFE8F0FA)
val InverseOnSurfaceDark = Color(0xFF1D2D40)
val InversePrimaryDark = Color(0xFF0A6FD8)

/**
 * Arguments are positional, so each color's role follows the constructor's parameter order;
 * reordering those parameters would silently swap colors here and in the dark palette.
 */
val LightExtendedColors = UBGiteaExtendedColors(
    BrandSky,
    Color(0xFF1A7F37),
    Color(0xFFDDF4E4),
    Color(0xFF0F5A26),
    Color(0xFFB45309),
    Color(0xFFFDEBD3),
    Color(0xFF7A3A06),
)

val DarkExtendedColors = UBGiteaExtendedColors(
    BrandSky,
    Color(0xFF56D07A),
    Color(0xFF0F3320),
    Color(0xFFA6EBBB),
    Color(0xFFF5B566),
    Color(0xFF40290B),
    Color(0xFFFFDDB0),
)

/**
 * Providing a new value recomposes all content under the provider, not only its readers; without a
 * provider, reads return LightExtendedColors.
 */
val LocalUBGiteaColors = staticCompositionLocalOf { LightExtendedColors }
