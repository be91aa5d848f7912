package com.evretec.bigcat.sounds;

/**
 * Marks a component that keeps the audio cache. Nothing is called through this type: callers use
 * the AudioCacheService itself.
 */
public interface AudioCacheApi {
}
