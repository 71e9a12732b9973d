/*
 * With one constant, every valid ordinal is 0.
 */
package com.almevio.mamamookpop;

/**
 * How AudioService plays a track. Intents send the ordinal as the PLAYER_TYPE extra, so STREAM
 * stays first (0).
 */
public enum PlayerType {
	STREAM
}
