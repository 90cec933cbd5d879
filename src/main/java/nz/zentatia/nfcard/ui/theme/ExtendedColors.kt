/*
 * Holds four app-specific colors kept outside the Material color scheme, one set per theme.
 */
package nz.zentatia.nfcard.ui.theme

import androidx.compose.ui.graphics.Color

data class ExtendedColors(
    val balance: Color,
    val label: Color,
    val splitter: Color,
    val action: Color,
)
