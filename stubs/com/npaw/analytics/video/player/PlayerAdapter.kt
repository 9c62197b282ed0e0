// Stand-in for the video-analytics library that MediaPlayerAdapter extends: it keeps the view's
// flags and logs each event under TAG where the library would send its report.
package com.npaw.analytics.video.player

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

open class PlayerAdapter<T>(val player: T?, options: Any?) {
    class Flags {
        val isStarted = AtomicBoolean()
        val isJoined = AtomicBoolean()
        val isSeeking = AtomicBoolean()
    }

    val flags = Flags()

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    fun fireStart() {
        flags.isStarted.set(true)
        report("start")
    }

    fun fireJoin() {
        flags.isJoined.set(true)
        report("join")
    }

    fun fireBufferBegin() = report("bufferBegin")

    fun fireBufferEnd() = report("bufferEnd")

    fun fireSeekBegin() {
        flags.isSeeking.set(true)
        report("seekBegin")
    }

    fun fireSeekEnd() {
        flags.isSeeking.set(false)
        report("seekEnd")
    }

    fun fireStop() {
        flags.isStarted.set(false)
        flags.isJoined.set(false)
        flags.isSeeking.set(false)
        report("stop")
    }

    fun fireError(message: String) = report("error $message")

    private fun report(event: String) = Log.i(TAG, event)

    companion object {
        const val TAG = "VideoAnalytics"
    }
}
