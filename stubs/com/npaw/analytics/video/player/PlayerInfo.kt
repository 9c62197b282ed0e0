// Stand-in for the video-analytics library: the player info that MediaPlayerAdapter supplies.
package com.npaw.analytics.video.player

interface PlayerInfo {
    fun getPlayerName(): String?
    fun getPlayerVersion(): String?
    fun getAdapterVersion(): String?
    fun getRendition(): String?
    fun getPlayRate(): Double?
    fun getDuration(): Double?
    fun isLive(): Boolean?
    fun getDroppedFrames(): Int?
    fun getPlayhead(): Double?
    fun getAudioCodec(): String?
    fun getVideoCodec(): String?
}
