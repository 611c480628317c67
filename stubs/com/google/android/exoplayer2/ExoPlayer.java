/* Stand-in for ExoPlayer 2's ExoPlayer, which no registry here serves: only the adapter's "not applicable" overloads name it. */
package com.google.android.exoplayer2;

public interface ExoPlayer {
}
