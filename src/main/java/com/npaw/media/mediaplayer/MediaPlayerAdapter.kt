/*
 * Connects an Android MediaPlayer to the analytics PlayerAdapter by taking the player's
 * completion, info, seek-complete and error callbacks and turning them into stop, buffering, join,
 * seek-end and error events. The PlayerInfo getters read the player's live state on demand. The
 * adapter occupies the player's listener slots, so apps pass their own callbacks through the
 * setMediaPlayerOn... setters, and each callback fires its event first and then forwards. The
 * bitrate from info events is kept for getRendition.
 */
package com.npaw.media.mediaplayer

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import androidx.annotation.RequiresApi
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.analytics.video.player.PlayerInfo
import com.npaw.core.util.StringUtil

open class MediaPlayerAdapter(context: Context?, player:MediaPlayer?) : PlayerAdapter<MediaPlayer>(player, null), PlayerInfo,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnErrorListener
{
    private var _mediaPlayerOnCompletionListener: MediaPlayer.OnCompletionListener? = null
    private var _mediaPlayerOnInfoListener: MediaPlayer.OnInfoListener? = null
    private var _mediaPlayerOnSeekCompleteListener: MediaPlayer.OnSeekCompleteListener? = null
    private var _mediaPlayerOnErrorListener: MediaPlayer.OnErrorListener? = null
    private var bitrate: Double= 0.0

    // Property initializers run before this block, so bitrate ends at -1.0. Overrides of
    // addListenersToPlayer run here, before a subclass's own properties are initialized.
    init{
        registerListeners()
        bitrate = -1.0
    }

    // The superclass registers first, and then the player's callbacks are pointed at this adapter.
    final override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
    }

    // This is the reverse of registration: the player's callbacks are cleared before the
    // superclass teardown.
    override fun unregisterListeners() {
        removeListenersFromPlayer()
        super.unregisterListeners()
    }

    // MediaPlayer keeps one listener of each kind, so this replaces any listener set directly on
    // the player. Nothing is attached while the player is null.
    protected open fun addListenersToPlayer() {
        player?.setOnCompletionListener(this)
        player?.setOnInfoListener(this)
        player?.setOnSeekCompleteListener(this)
        player?.setOnErrorListener(this)
    }

    protected open fun removeListenersFromPlayer() {
        player?.setOnCompletionListener(null)
        player?.setOnInfoListener(null)
        player?.setOnSeekCompleteListener(null)
        player?.setOnErrorListener(null)
    }

    // The started and not-joined check keeps repeated rendering-start events from firing join more
    // than once.
    private fun join(){
        if(flags.isStarted.get() && !flags.isJoined.get()){
            fireJoin()
        }
    }

    /**
     * Getters
     */
    override fun getPlayerName(): String? {
        return "MediaPlayer"
    }

    override fun getPlayerVersion(): String? {
        return "MediaPlayer-1.6.0"
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    override fun getRendition(): String? {
        // This needs a non-null player. Height is widened to Long while width stays Int, and
        // bitrate stays -1.0 until an info event sets it.
        return StringUtil.rendition(player!!.videoHeight.toLong(), player!!.videoWidth, bitrate)
    }

    // PlaybackParams needs API 23, so callers must check the SDK level.
    @RequiresApi(Build.VERSION_CODES.M)
    override fun getPlayRate(): Double? {
        return player?.playbackParams?.speed?.toDouble()
    }

    override fun getDuration(): Double? {
        if(player?.isPlaying == true){
            return player?.duration?.div(1000)?.toDouble()
        }
        return -1.0
    }

    // It returns null when not playing. While playing, a duration of -1 counts as live.
    override fun isLive(): Boolean? {
        if(player?.isPlaying == true){
            return player?.duration == -1
        }
        return null
    }

    // Player metrics need API 26, and the Long count is narrowed to Int.
    @RequiresApi(Build.VERSION_CODES.O)
    override fun getDroppedFrames(): Int? {
        return player?.metrics?.getLong(MediaPlayer.MetricsConstants.FRAMES_DROPPED)?.toInt()
    }

    override fun getPlayhead(): Double? {
        if(player?.isPlaying == true){
            // Live playback reports -1.0. Otherwise the position is truncated to whole seconds, so
            // 12999 ms gives 12.0.
            return if (isLive() == true) -1.0 else player?.currentPosition?.div(1000)?.toDouble()
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getAudioCodec(): String? {
        return player?.metrics?.getString(MediaPlayer.MetricsConstants.CODEC_AUDIO)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getVideoCodec(): String?  {
        return player?.metrics?.getString(MediaPlayer.MetricsConstants.CODEC_VIDEO)
    }

    /**
     * Events
     */
    override fun onCompletion(mPlayer: MediaPlayer?) {
        // Stop is fired before the app's completion listener runs.
        fireStop()
        _mediaPlayerOnCompletionListener?.onCompletion(mPlayer)
    }

    // A later call replaces the stored listener.
    fun setMediaPlayerOnCompletionListener(
        listener: MediaPlayer.OnCompletionListener
    ) {
        this._mediaPlayerOnCompletionListener = listener
    }

    override fun onInfo(mPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        when(what){
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> fireBufferBegin()
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> fireBufferEnd()
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> join()
            // Network bandwidth info, extra carries the bitrate
            703 -> {
                bitrate = extra.toDouble()
            }
        }

        // This returns the app listener's answer, or false when no listener is set.
        return if(_mediaPlayerOnInfoListener != null){
            _mediaPlayerOnInfoListener?.onInfo(mPlayer, what, extra)!!
        }else{
            false
        }
    }

    fun setMediaPlayerOnInfoListener(listener: MediaPlayer.OnInfoListener) {
        this._mediaPlayerOnInfoListener = listener
    }

    override fun onSeekComplete(mPlayer: MediaPlayer?) {
        // Seek end fires only while a seek is flagged, so other seek completions produce no event.
        if(flags.isSeeking.get()) {
            fireSeekEnd()
        }
        if(_mediaPlayerOnSeekCompleteListener != null) _mediaPlayerOnSeekCompleteListener!!.onSeekComplete(mPlayer)
    }

    fun setMediaPlayerOnSeekCompleteListener(listener: MediaPlayer.OnSeekCompleteListener) {
        this._mediaPlayerOnSeekCompleteListener = listener
    }

    // Only the seven listed codes fire an error, each named after its constant. Returning false
    // makes MediaPlayer call onCompletion, which then fires stop.
    override fun onError(mPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        when(what){
            MediaPlayer.MEDIA_ERROR_IO -> fireError("MEDIA_ERROR_IO")
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> fireError("MEDIA_ERROR_SERVER_DIED")
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> fireError("MEDIA_ERROR_UNKNOWN")
            MediaPlayer.MEDIA_ERROR_MALFORMED -> fireError("MEDIA_ERROR_MALFORMED")
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> fireError("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK")
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> fireError("MEDIA_ERROR_TIMED_OUT")
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> fireError("MEDIA_ERROR_UNSUPPORTED")
        }
        if (_mediaPlayerOnErrorListener != null){
            return _mediaPlayerOnErrorListener!!.onError(mPlayer, what, extra)
        }
        return false
    }

    fun setMediaPlayerOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        this._mediaPlayerOnErrorListener = listener
    }
}
