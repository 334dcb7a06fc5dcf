package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A Parcelable set of share options. The recipient and file lists are declared non-null.
 */
public abstract class MRGSShareOptions implements Parcelable {

    public abstract String getSubject();

    public abstract String getText();

    @Nullable
    public abstract String getTitle();

    @NonNull
    public abstract List<String> getEmailRecipients();

    @NonNull
    public abstract List<String> getFiles();
}
