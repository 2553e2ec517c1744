/*
 * Theme colours as 32-bit ARGB values for Compose.
 */
package today.betters.artofgoodlife.ui.theme

import androidx.compose.ui.graphics.Color

val EmeraldPrimary = Color(0xFF10B981)
val Slate800 = Color(0xFF1E293B)
val Slate900 = Color(0xFF0F172A)
