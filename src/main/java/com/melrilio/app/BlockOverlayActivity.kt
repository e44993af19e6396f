package com.melrilio.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrilio.app.data.AppPreferences
import com.melrilio.app.ui.theme.MelriLioTheme
import kotlinx.coroutines.Dispatchers

/** Covers a blocked app with its message, the user's background image and a way home. */
class BlockOverlayActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_BLOCKED_PACKAGE = "blocked_package"
        private const val EXTRA_IMAGE_PATH = "image_path"

        /** Started from services, so the intent opens its own task. */
        fun createIntent(context: Context, message: String, blockedPackage: String, imagePath: String): Intent =
            Intent(context, BlockOverlayActivity::class.java)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_BLOCKED_PACKAGE, blockedPackage)
                .putExtra(EXTRA_IMAGE_PATH, imagePath)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
            .ifBlank { getString(R.string.block_overlay_default_message) }
        val imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH).orEmpty()
        val preferencesFlow = MelriLioApp.get(this).preferencesRepository.preferencesFlow

        setContent {
            val prefs by preferencesFlow.collectAsStateWithLifecycle(
                initialValue = AppPreferences(),
                context = Dispatchers.Main.immediate,
            )
            // A file: or content: uri both open through the content resolver; a blank or unreadable one shows no image.
            val image = remember(imagePath) {
                imagePath.takeIf { it.isNotBlank() }?.let { path ->
                    runCatching {
                        contentResolver.openInputStream(Uri.parse(path))?.use { BitmapFactory.decodeStream(it) }
                    }.getOrNull()?.asImageBitmap()
                }
            }
            MelriLioTheme {
                Surface(Modifier.fillMaxSize()) {
                    Box(Modifier.fillMaxSize()) {
                        if (image != null) {
                            Image(image, contentDescription = null, modifier = Modifier.fillMaxSize().testTag("background_image"), contentScale = ContentScale.Crop)
                        }
                        // A dark veil keeps the text readable over the user's image.
                        Column(
                            modifier = Modifier.fillMaxSize()
                                .background(if (image != null) Color.Black.copy(alpha = 0.55f) else Color.Transparent)
                                .padding(32.dp),
                            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(message, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            Text(prefs.motto, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                            Button(onClick = ::returnHome, modifier = Modifier.fillMaxWidth()) {
                                Text(getString(R.string.return_home))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        YouTubeTrackingState.isBlockOverlayActive = true
    }

    override fun onStop() {
        YouTubeTrackingState.isBlockOverlayActive = false
        super.onStop()
    }

    private fun returnHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }
}
