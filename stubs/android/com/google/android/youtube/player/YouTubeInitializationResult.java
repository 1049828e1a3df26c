// Stand-in for the YouTube Android Player API, which no registry serves: the stand-in never fails
// to initialise, so it has no results.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
