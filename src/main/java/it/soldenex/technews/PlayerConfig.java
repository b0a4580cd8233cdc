/*
 * Holds the YouTube API key used to initialize the player fragment.
 */
package it.soldenex.technews;

public class PlayerConfig {

    /**
     * YouTube API key.
     */
    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    PlayerConfig() {}
}
