package com.dalmetro.vediodownload

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme

import com.dalmetro.vediodownload.ui.designsystem.theme.LightGlassTokens
import com.dalmetro.vediodownload.ui.screens.MainScreen

/**
 * The app's only entry: the five tabs of [MainScreen] in a Material 3 theme coloured from the
 * glass tokens. Notifications bring this same instance back (singleTop).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = LightGlassTokens.accent,
                    background = LightGlassTokens.meshBase,
                    onBackground = LightGlassTokens.textPrimary,
                    onSurface = LightGlassTokens.textPrimary,
                )
            ) {
                MainScreen(
                    onNavigateToLogin = {
                        startActivity(Intent(this, DouyinLoginActivity::class.java))
                    }
                )
            }
        }
    }
}
