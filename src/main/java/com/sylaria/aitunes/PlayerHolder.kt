package com.sylaria.aitunes

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * One MediaController, shared by every screen and helper, connected to MusicService's session.
 * Blocks run on the main thread: at once while connected, otherwise when the connection completes.
 * A failed connection is logged and drops the blocks that were waiting for it.
 */
object PlayerHolder {
    private const val TAG = "PlayerHolder"

    private val main = Handler(Looper.getMainLooper())
    private var controller: MediaController? = null
    private var pending: ListenableFuture<MediaController>? = null
    private val waiting = mutableListOf<(MediaController) -> Unit>()

    fun withController(context: Context, block: (MediaController) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { withController(context, block) }
            return
        }
        val current = controller
        if (current != null && current.isConnected) {
            block(current)
            return
        }
        waiting.add(block)
        if (pending != null) return
        current?.release()
        controller = null
        // The application context: callers pass activities, services and receivers.
        val app = context.applicationContext
        val token = SessionToken(app, ComponentName(app, MusicService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        pending = future
        future.addListener({
            pending = null
            val connected = try {
                future.get()
            } catch (e: Exception) {
                Log.w(TAG, "controller connection failed", e)
                null
            }
            controller = connected
            val blocks = waiting.toList()
            waiting.clear()
            if (connected != null) blocks.forEach { it(connected) }
        }, ContextCompat.getMainExecutor(app))
    }
}
