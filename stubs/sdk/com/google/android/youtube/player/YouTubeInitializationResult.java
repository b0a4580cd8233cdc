// Stand-in for the YouTube Android Player API: initialization result.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult { SUCCESS }
