/*
 * Immutable holder for one image candidate: its URL, its hash string and its integer resolution,
 * all set once in the constructor.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SuitableImage {

    public final String url;
    public final String hash;
    public final int resolution;

    public SuitableImage(@NonNull String url, @NonNull String hash, int resolution) {
        this.url = url;
        this.hash = hash;
        this.resolution = resolution;
    }

}
