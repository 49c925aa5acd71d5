package com.garvevik.doorknocking;

/**
 * The playback service that the soundboard screen binds. It is a service of its own, so the
 * screen's player and one started by a finished download never share a player.
 */
public class SoundboardService extends AudioService {
}
