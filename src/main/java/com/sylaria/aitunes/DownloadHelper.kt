/*
 * Keeps a download-style API for streaming-only playback: no file resolves to a URI, clearing
 * calls SettingsPrefs.clearDownloaded and reports zero, and download only shows a notice.
 */
package com.sylaria.aitunes

import android.content.Context
import android.net.Uri
import android.widget.Toast

object DownloadHelper {

    fun downloadedUri(context: Context, file: String): Uri? = null

    fun clearDownloads(context: Context): Int {
        SettingsPrefs.clearDownloaded(context)
        return 0
    }

    fun download(context: Context, track: Track) {
        Toast.makeText(context, "AI Tunes is streaming-only — downloads aren't available", Toast.LENGTH_SHORT).show()
    }
}
