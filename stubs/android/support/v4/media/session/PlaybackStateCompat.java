// Stand-in for the support library's PlaybackStateCompat, which Maven Central does not serve: holds a
// framework PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public static PlaybackStateCompat fromPlaybackState(PlaybackState state) {
        // Null gives a wrapper here, not null as in the support library.
        return new PlaybackStateCompat(state);
    }
}
