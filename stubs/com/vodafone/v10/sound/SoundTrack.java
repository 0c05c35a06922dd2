package com.vodafone.v10.sound;

/**
 * Stand-in for the phone's Vodafone sound API (no registry serves that API). The game only names
 * the type.
 */
public class SoundTrack {
}
