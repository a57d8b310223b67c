// Stand-in for the analytics SDK (not the maker's code): what the SDK reads from a player adapter.
package com.npaw.analytics.video.player

interface PlayerInfo {
    fun getPlayerName(): String?
    fun getAdapterVersion(): String?
    fun getPlayerVersion(): String?
    fun getTitle(): String?
    fun getResource(): String?
    fun getRendition(): String?
    fun getPlayhead(): Double?
    fun getPlayRate(): Double?
    fun getThroughput(): Long?
    fun getBitrate(): Long?
    fun isLive(): Boolean?
    fun getFramesPerSecond(): Double?
    fun getDroppedFrames(): Int?
    fun getLatency(): Double?
}
