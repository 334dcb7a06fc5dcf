/*
 * Immutable result of a share, holding the status and the optional target the user chose, both
 * exactly as given to the constructor. It has a readable toString for logs.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSShareResult;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareResultImpl implements MRGSShareResult {

    @NonNull
    private final MRGSShareResult.Status status;
    @Nullable
    private final String chosenTarget;

    public ShareResultImpl(@NonNull final MRGSShareResult.Status status, @Nullable String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @NonNull
    @Override
    public MRGSShareResult.Status getStatus() {
        return status;
    }

    @Nullable
    @Override
    public String getChosenTarget() {
        return chosenTarget;
    }

    @NonNull
    @Override
    public String toString() {
        // When no target was chosen, the text shows chosenTarget='null', since string
        // concatenation prints null that way.
        return "MRGSShareResult{" +
                "status=" + status +
                ", chosenTarget='" + chosenTarget + '\'' +
                '}';
    }
}
