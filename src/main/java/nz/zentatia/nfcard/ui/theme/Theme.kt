/*
 * Builds the app's Compose theme. NFCardTheme picks a dark or light Material color scheme and the
 * matching ExtendedColors from one flag, which defaults to the system dark-mode setting. It
 * publishes the extended set through LocalExtendedColors, then MaterialTheme wraps the content
 * with the chosen scheme and the shared typography. Composables inside can then read both
 * MaterialTheme.colorScheme and NFCardThemeDefaults.extendedColors.
 */
package nz.zentatia.nfcard.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * This default applies only when no NFCardTheme sits above the reader. Because the local is
 * static, providing a new value recomposes the whole provided subtree rather than tracking
 * individual reads.
 */
val LocalExtendedColors = staticCompositionLocalOf {
    ExtendedColors(
        balance = Color(0xFF008080),
        label = Color(0xFF3F3F3F),
        splitter = Color(0xFFC5C5C5),
        action = Color(0xFF888888)
    )
}

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF5B9BD5),
    onPrimary = Color.White,
    secondary = Color(0xFF505050),
    background = Color.Black,
    onBackground = Color(0xFFE2E2D0),
    surface = Color(0xFFFFFBF0),
    onSurface = Color(0xFF111111),
    surfaceVariant = Color(0xFFFFFBF0),
    onSurfaceVariant = Color(0xFF505050),
    surfaceContainer = Color(0xFF1C1C1C)
)

/**
 * Paired with DarkColorScheme through the same darkTheme flag; balance reuses that scheme's
 * primary value.
 */
private val DarkExtendedColors = ExtendedColors(
    balance = Color(0xFF5B9BD5),
    label = Color(0xFF3F3F3F),
    splitter = Color(0xFFC5C5C5),
    action = Color(0xFFAAAAAA)
)

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF2B6CB0),
    onPrimary = Color.White,
    secondary = Color(0xFF606060),
    background = Color(0xFFF2F2F2),
    onBackground = Color(0xFF333333),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = Color.White,
    onSurfaceVariant = Color(0xFF555555),
    surfaceContainer = Color(0xFFE6E6E6)
)

/**
 * Light counterpart; balance equals LightColorScheme's primary, so balance text follows the
 * theme's primary tint.
 */
private val LightExtendedColors = ExtendedColors(
    balance = Color(0xFF2B6CB0),
    label = Color(0xFF444444),
    splitter = Color(0xFFDDDDDD),
    action = Color(0xFF666666)
)

/**
 * Only four text styles are set here; the other Typography slots keep Material 3 defaults, and
 * bodySmall uses a monospaced font.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 22.sp
    ),
    bodySmall = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace
    )
)

@Composable
fun NFCardTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both choices hinge on the same flag, so the scheme and the extended colors always switch
    // together.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val extendedColors = if (darkTheme) DarkExtendedColors else LightExtendedColors

    // The provider wraps MaterialTheme, so the content sees both the Material scheme and the
    // extended set.
    CompositionLocalProvider(
        LocalExtendedColors provides extendedColors
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = AppTypography,
            content = content
        )
    }
}
