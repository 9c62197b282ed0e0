/*
 * Tests MediaPlayerAdapter under Robolectric. A MediaPlayer is prepared against media info
 * registered with ShadowMediaPlayer and wrapped in an adapter as each test instance is built.
 * Tests then fire player callbacks through the shadow, or call the adapter directly. Each event
 * the stub PlayerAdapter reports is logged under PlayerAdapter.TAG, so events() returns the
 * ordered list that the assertions compare whole.
 */
package com.npaw.media.mediaplayer

import android.media.MediaPlayer
import com.npaw.analytics.video.player.PlayerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaPlayerAdapterTest {
    /**
     * The test expects whole seconds back: 90500 ms reads as a duration of 90.0 once playing.
     */
    private val player = preparedPlayer("video.mp4", 90500)
    private val shadow = shadowOf(player)
    private val adapter = MediaPlayerAdapter(RuntimeEnvironment.getApplication(), player)

    private fun preparedPlayer(path: String, durationMs: Int): MediaPlayer {
        // setDataSource looks this entry up by data source, so it must be registered first; the
        // second MediaInfo argument is the preparation delay, left at 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(durationMs, 0))
        return MediaPlayer().apply { setDataSource(path); prepare() }
    }

    private fun events() = ShadowLog.getLogsForTag(PlayerAdapter.TAG).map { it.msg }

    @Test
    fun attachesOnConstructionAndDetachesOnUnregister() {
        shadow.invokeCompletionListener()
        assertEquals(listOf("stop"), events())
        // After this, the completion, info and error callbacks below must add nothing, so the list
        // still holds only the first "stop".
        adapter.unregisterListeners()
        shadow.invokeCompletionListener()
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(listOf("stop"), events())
    }

    @Test
    fun reportsViewEvents() {
        // Rendering start and seek complete arrive before fireStart, and the expected list shows
        // neither yields an event.
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        shadow.invokeSeekCompleteListener()
        adapter.fireStart()
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        // A second rendering start after joining must not log another "join".
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0)
        adapter.fireSeekBegin()
        shadow.invokeSeekCompleteListener()
        shadow.invokeCompletionListener()
        assertEquals(
            listOf("start", "join", "bufferBegin", "bufferEnd", "seekBegin", "seekEnd", "stop"),
            events())
    }

    @Test
    fun reportsErrorByNameThenStopWhenUnhandled() {
        // The message uses the name of the first code and drops the extra; "stop" follows because
        // onError returns false, and the shadow, like MediaPlayer, then runs the completion
        // callback.
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals(listOf("error MEDIA_ERROR_SERVER_DIED", "stop"), events())
    }

    @Test
    fun forwardsEventsToAppListenersAndReturnsTheirAnswer() {
        val heard = mutableListOf<String>()
        // With no app listeners set, the adapter reports the info and error as not handled.
        assertFalse(adapter.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0))
        assertFalse(adapter.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        adapter.setMediaPlayerOnCompletionListener { heard += "completion" }
        adapter.setMediaPlayerOnInfoListener { _, what, _ -> heard += "info $what"; true }
        adapter.setMediaPlayerOnSeekCompleteListener { heard += "seek" }
        adapter.setMediaPlayerOnErrorListener { _, what, _ -> heard += "error $what"; true }
        // Clears the events from the two calls above so that only the callbacks below are
        // compared.
        ShadowLog.clear()
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0)
        shadow.invokeSeekCompleteListener()
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        shadow.invokeCompletionListener()
        // A direct call returns the app listener's true and still logs bufferBegin.
        assertTrue(adapter.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0))
        assertEquals(listOf("info 702", "seek", "error 1", "completion", "info 701"), heard)
        // Here "stop" comes from the completion callback itself: the app listener's true marks the
        // error handled, so no extra completion runs.
        assertEquals(
            listOf("bufferEnd", "error MEDIA_ERROR_UNKNOWN", "stop", "bufferBegin"), events())
    }

    @Test
    fun reportsPlayerInfo() {
        // Before start() the adapter gives a duration of -1.0 and null for playhead and live.
        assertEquals(-1.0, adapter.getDuration()!!, 0.0)
        assertNull(adapter.getPlayhead())
        assertNull(adapter.isLive())
        player.start()
        shadow.setCurrentPosition(30500)
        assertEquals(90.0, adapter.getDuration()!!, 0.0)
        assertEquals(30.0, adapter.getPlayhead()!!, 0.0)
        assertEquals(false, adapter.isLive())
        // Sets the shadow's size fields by reflection so that getRendition has a width and height
        // to format.
        ReflectionHelpers.setField(shadow, "videoWidth", 640)
        ReflectionHelpers.setField(shadow, "videoHeight", 360)
        assertEquals("640x360", adapter.getRendition())
        // Info code 703 with extra 1500 adds the bitrate part, giving WIDTHxHEIGHT@KBPSkbps.
        shadow.invokeInfoListener(703, 1500)
        assertEquals("640x360@1500kbps", adapter.getRendition())

        // A duration of -1 gives media with no known length, which the adapter reports as live,
        // with a playhead of -1.0.
        val live = preparedPlayer("live.m3u8", -1).apply { start() }
        val liveAdapter = MediaPlayerAdapter(RuntimeEnvironment.getApplication(), live)
        assertEquals(true, liveAdapter.isLive())
        assertEquals(-1.0, liveAdapter.getPlayhead()!!, 0.0)
    }
}
