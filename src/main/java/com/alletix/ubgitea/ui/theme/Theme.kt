/*
 * Builds one light and one dark Material 3 colour scheme from named colour values, and picks one
 * of them from the darkTheme flag. The same flag chooses the matching extended colours and is
 * itself provided through composition locals. Material roles are then read through
 * MaterialTheme.colorScheme, and the app's own roles and the dark flag through the UBGiteaTheme
 * object, whose getters read those locals. Because one flag drives all three values, they always
 * agree inside a single theme call.
 */
package com.alletix.ubgitea.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The app's colours beyond the Material 3 scheme: the brand colour and the success and warning roles. */
@Immutable
class UBGiteaExtendedColors(
    val brand: Color,
    val success: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
)

/**
 * Roles not named here keep the defaults of lightColorScheme. onSurface reuses OnBackgroundLight,
 * so text on surfaces and text on the background share one colour.
 */
private val LightColors = lightColorScheme(
    primary = SkyPrimaryLight,
    onPrimary = OnSkyPrimaryLight,
    primaryContainer = SkyPrimaryContainerLight,
    onPrimaryContainer = OnSkyPrimaryContainerLight,
    inversePrimary = InversePrimaryLight,
    secondary = SlateSecondaryLight,
    onSecondary = OnSlateSecondaryLight,
    secondaryContainer = SlateSecondaryContainerLight,
    onSecondaryContainer = OnSlateSecondaryContainerLight,
    tertiary = PurpleTertiaryLight,
    onTertiary = OnPurpleTertiaryLight,
    tertiaryContainer = PurpleTertiaryContainerLight,
    onTertiaryContainer = OnPurpleTertiaryContainerLight,
    background = BackgroundLight,
    onBackground = OnBackgroundLight,
    surface = SurfaceLight,
    onSurface = OnBackgroundLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    inverseSurface = InverseSurfaceLight,
    inverseOnSurface = InverseOnSurfaceLight,
    error = ErrorLight,
    onError = OnErrorLight,
    errorContainer = ErrorContainerLight,
    onErrorContainer = OnErrorContainerLight,
    outline = OutlineLight,
    outlineVariant = OutlineVariantLight,
    surfaceContainerLowest = SurfaceContainerLowestLight,
    surfaceContainerLow = SurfaceContainerLowLight,
    surfaceContainer = SurfaceContainerLight,
    surfaceContainerHigh = SurfaceContainerHighLight,
    surfaceContainerHighest = SurfaceContainerHighestLight,
)

/**
 * Sets the same roles as LightColors with their dark values, and onSurface likewise reuses
 * OnBackgroundDark.
 */
private val DarkColors = darkColorScheme(
    primary = SkyPrimaryDark,
    onPrimary = OnSkyPrimaryDark,
    primaryContainer = SkyPrimaryContainerDark,
    onPrimaryContainer = OnSkyPrimaryContainerDark,
    inversePrimary = InversePrimaryDark,
    secondary = SlateSecondaryDark,
    onSecondary = OnSlateSecondaryDark,
    secondaryContainer = SlateSecondaryContainerDark,
    onSecondaryContainer = OnSlateSecondaryContainerDark,
    tertiary = PurpleTertiaryDark,
    onTertiary = OnPurpleTertiaryDark,
    tertiaryContainer = PurpleTertiaryContainerDark,
    onTertiaryContainer = OnPurpleTertiaryContainerDark,
    background = BackgroundDark,
    onBackground = OnBackgroundDark,
    surface = SurfaceDark,
    onSurface = OnBackgroundDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    inverseSurface = InverseSurfaceDark,
    inverseOnSurface = InverseOnSurfaceDark,
    error = ErrorDark,
    onError = OnErrorDark,
    errorContainer = ErrorContainerDark,
    onErrorContainer = OnErrorContainerDark,
    outline = OutlineDark,
    outlineVariant = OutlineVariantDark,
    surfaceContainerLowest = SurfaceContainerLowestDark,
    surfaceContainerLow = SurfaceContainerLowDark,
    surfaceContainer = SurfaceContainerDark,
    surfaceContainerHigh = SurfaceContainerHighDark,
    surfaceContainerHighest = SurfaceContainerHighestDark,
)

/**
 * The default is false, so isDark reports light outside any UBGiteaTheme. A change to a static
 * local recomposes the whole subtree it is provided to, rather than only the places that read it.
 */
private val LocalUBGiteaDark = staticCompositionLocalOf { false }

/** The app's Material 3 theme, light or dark, with [UBGiteaTheme.colors] provided alongside. */
@Composable
fun UBGiteaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Both locals are provided outside MaterialTheme, so content sees the extended colours, the
    // dark flag and the matching scheme together.
    CompositionLocalProvider(
        LocalUBGiteaColors provides if (darkTheme) DarkExtendedColors else LightExtendedColors,
        LocalUBGiteaDark provides darkTheme,
    ) {
        // Switching darkTheme replaces the whole scheme; only these two fixed schemes are ever
        // used.
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}

/**
 * This object shares its name with the theme function: UBGiteaTheme(...) with arguments calls the
 * function, while UBGiteaTheme.colors and UBGiteaTheme.isDark read this object.
 */
object UBGiteaTheme {
    val colors: UBGiteaExtendedColors
        @Composable @ReadOnlyComposable get() = LocalUBGiteaColors.current

    val isDark: Boolean
        /**
         * True only when the nearest UBGiteaTheme above was given darkTheme = true; BrandTopBar
         * uses it to pick its logo.
         */
        @Composable @ReadOnlyComposable get() = LocalUBGiteaDark.current
}
