package com.evretec.bigcat.sounds;

/**
 * Playback service of the soundboard screen. The activity binds it with the action
 * "com.evretec.bigcat.sounds.soundboard.action.START" and uses it as an AudioService; the commands
 * it sends through getClass() come back to this class, so it is a service of its own, apart from
 * the AudioService that a download-and-play PendingIntent starts.
 */
public class SoundboardService extends AudioService {
}
