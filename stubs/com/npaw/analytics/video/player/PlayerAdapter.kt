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

    fun fireStart() = report("start", flags.isStarted, true)

    fun fireJoin() = report("join", flags.isJoined, true)

    fun fireBufferBegin() = report("bufferBegin")

    fun fireBufferEnd() = report("bufferEnd")

    fun fireSeekBegin() = report("seekBegin", flags.isSeeking, true)

    fun fireSeekEnd() = report("seekEnd", flags.isSeeking, false)

    fun fireStop() {
        flags.isStarted.set(false)
        flags.isJoined.set(false)
        report("stop", flags.isSeeking, false)
    }

    fun fireError(message: String) = report("error $message")

    private fun report(event: String, flag: AtomicBoolean? = null, value: Boolean = false) {
        flag?.set(value)
        Log.i(TAG, event)
    }

    companion object {
        const val TAG = "VideoAnalytics"
    }
}
