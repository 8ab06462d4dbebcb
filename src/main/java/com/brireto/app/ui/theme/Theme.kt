/*
 * Holds the app's brand colors, a fixed light and dark Material 3 color scheme, and a composable
 * that picks one scheme and applies it to its content. Dynamic system colors win when allowed and
 * supported; otherwise the fixed scheme matching dark mode is used.
 */
package com.brireto.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

val FreshGreen = Color(0xFF2E7D57)        // 新鲜绿
val FreshGreenDark = Color(0xFF1B5E42)    // 深新鲜绿
val PorkPink = Color(0xFFD96C6C)          // 猪肉粉
val FatWhite = Color(0xFFF6F2EC)          // 肥肉白
val WarningAmber = Color(0xFFE8A13D)      // 注意黄
val BadRed = Color(0xFFC64444)            // 差评红

/**
 * Roles not given here, such as error colors, keep the defaults from lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = FreshGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB8E8D0),
    onPrimaryContainer = Color(0xFF0B2E1F),
    secondary = PorkPink,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDAD6),
    onSecondaryContainer = Color(0xFF410002),
    tertiary = Color(0xFF7A5900),
    background = Color(0xFFF8FAF7),
    surface = Color(0xFFF8FAF7),
    surfaceVariant = Color(0xFFE0E5DE),
    onSurfaceVariant = Color(0xFF43483F),
    outline = Color(0xFF73796F),
)

/**
 * Only eight roles are set; all others, including onSecondary and outline, fall back to
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8FD6B1),
    onPrimary = Color(0xFF003824),
    primaryContainer = FreshGreenDark,
    onPrimaryContainer = Color(0xFFB8E8D0),
    secondary = Color(0xFFFFB4AA),
    tertiary = Color(0xFFEDC14B),
    background = Color(0xFF111511),           // 暗背景
    surface = Color(0xFF111511),
)

@Composable
fun BrireToTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes need Android 12 (API 31), so on older devices dynamicColor = true still
        // ends in the fixed schemes below.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Reached when dynamic color is off or unsupported; darkTheme defaults to the system
        // dark-mode setting.
        darkTheme -> DarkColors
        else -> LightColors
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
