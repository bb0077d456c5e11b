package mx.syvibex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import mx.syvibex.app.R

/* ─── Colores ───────────────────────────────────────────────────────────────── */
val green = Color(0xFF1DF08A)      // acento principal
val GreenDeep = Color(0xFF0A9E59)  // verde profundo
val red = Color(0xFFFF4664)        // peligro
val chivasRed = Color(0xFFD71920)  // rojo
val Gold = Color(0xFFFFD166)       // dorado
val Blue = Color(0xFF55AAFF)

val bg = Color(0xFF06080D)         // fondo general
val BgSoft = Color(0xFF0A0E16)
val surface = Color(0xFF0D121C)    // tarjetas
val SurfaceHigh = Color(0xFF121927)
val textMain = Color(0xFFF2F5F8)
val muted = Color(0xFF8B94A7)
val muted2 = Color(0xFF626B7E)
val textDim = Color(0xFF7A8397)  // iconos y etiquetas inactivas
/**
 * Alpha 0x18 is 24 of 255, so the outline is white at about 9% opacity over the dark surfaces.
 */
val border = Color(0x18FFFFFF)

/* ─── Tipografía ──────────────────────────────────────────────────────────────
   Barlow Condensed (pesos 600/700/800) para marcadores, números y títulos.
   Se usa de forma local vía BarlowCondensed donde haga falta, sin forzarla a toda la app. */
val BarlowCondensed = FontFamily(
    Font(R.font.barlowcondensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlowcondensed_bold, FontWeight.Bold),
    Font(R.font.barlowcondensed_extrabold, FontWeight.ExtraBold),
)

/**
 * Only a dark scheme exists and SyviBexTheme always applies it, whatever the system setting; roles
 * left out keep darkColorScheme defaults. `red` fills both secondary and error, so editing `red`
 * changes both.
 */
private val SyviBexColors = darkColorScheme(
    primary = green,
    onPrimary = Color(0xFF03150B),
    primaryContainer = Color(0xFF0F3D27),
    onPrimaryContainer = green,
    secondary = red,
    onSecondary = Color.White,
    tertiary = Gold,
    background = bg,
    onBackground = textMain,
    surface = surface,
    onSurface = textMain,
    surfaceVariant = SurfaceHigh,
    onSurfaceVariant = muted,
    outline = border,
    error = red
)

/**
 * Roles not set here keep Material defaults; only the display, headline and title styles use
 * BarlowCondensed, the rest use the default family. displayLarge has a 62sp line height under its
 * 68sp size, so wrapped lines sit closer than the glyph height.
 */
private val SyviBexTypography = Typography(
    // Marcadores / números grandes.
    displayLarge = TextStyle(
        fontFamily = BarlowCondensed, fontWeight = FontWeight.ExtraBold,
        fontSize = 68.sp, letterSpacing = (-1).sp, lineHeight = 62.sp
    ),
    displayMedium = TextStyle(
        fontFamily = BarlowCondensed, fontWeight = FontWeight.ExtraBold,
        fontSize = 48.sp, lineHeight = 44.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = BarlowCondensed, fontWeight = FontWeight.Bold,
        fontSize = 32.sp, lineHeight = 32.sp, letterSpacing = 0.2.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = BarlowCondensed, fontWeight = FontWeight.Bold,
        fontSize = 26.sp, lineHeight = 28.sp
    ),
    titleLarge = TextStyle(
        fontFamily = BarlowCondensed, fontWeight = FontWeight.Bold,
        fontSize = 22.sp, lineHeight = 24.sp
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 18.sp
    ),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    bodySmall = TextStyle(fontSize = 11.sp, lineHeight = 15.sp),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 0.2.sp
    ),
    labelSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 9.sp, letterSpacing = 0.8.sp),
)

@Composable
fun SyviBexTheme(content: @Composable () -> Unit) {
    // No shapes are passed, so Material's default shapes apply.
    MaterialTheme(colorScheme = SyviBexColors, typography = SyviBexTypography, content = content)
}
