/*
 * Lets composable code read the ExtendedColors supplied by the nearest NFCardTheme provider.
 */
package nz.zentatia.nfcard.ui.theme

import androidx.compose.runtime.Composable

object NFCardThemeDefaults {
    @get:Composable
    val extendedColors: ExtendedColors
        get() = LocalExtendedColors.current
}
