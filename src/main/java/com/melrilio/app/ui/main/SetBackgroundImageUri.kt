/*
 * Copies a chosen image into private storage under a timestamped name and stores that file's uri,
 * or clears the image when given a blank string.
 */
package com.melrilio.app.ui.main

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

internal suspend fun MainViewModel.setBackgroundImageUri(uri: String) {
    // Blank input deletes every stored overlay image and saves an empty uri.
    if (uri.isBlank()) {
        app.filesDir.listFiles()
            ?.filter { it.name.startsWith("block_overlay_image_") }
            ?.forEach { it.delete() }
        repository.setBackgroundImageUri("")
        return
    }

    val imageUri = Uri.parse(uri)
    // Each call uses a new name, so the previous image stays intact until a copy succeeds.
    val targetFile = File(app.filesDir, "block_overlay_image_${System.currentTimeMillis()}")

    try {
        app.contentResolver.openInputStream(imageUri)?.use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        }

        // Older images are deleted only once a non-empty copy exists. A null input stream also
        // ends in the else branch, because no file was written.
        if (targetFile.exists() && targetFile.length() > 0) {
            app.filesDir.listFiles()
                ?.filter { it.name.startsWith("block_overlay_image_") && it != targetFile }
                ?.forEach { it.delete() }

            val fileUri = Uri.fromFile(targetFile).toString()
            repository.setBackgroundImageUri(fileUri)
        } else {
            targetFile.delete()
            repository.setBackgroundImageUri(uri)
        }
    } catch (e: Exception) {
        // On any failure the partial copy is discarded and the original uri is stored as given.
        targetFile.delete()
        repository.setBackgroundImageUri(uri)
    }
}
