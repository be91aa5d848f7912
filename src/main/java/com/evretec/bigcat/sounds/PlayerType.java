/*
 * Player modes read back from preferences by constant name.
 */
package com.evretec.bigcat.sounds;

/**
 * How the player plays its items.
 */
public enum PlayerType {
	STREAM
}
