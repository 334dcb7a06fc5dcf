// Stand-in for media3's PlaybackException (as BidMachine repackages it): a playback failure with its error code.
package io.bidmachine.media3.common;

public class PlaybackException extends Exception {
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
