/*
 * The view side of a view-presenter pair, which receives its presenter of type P.
 */
package games.my.mrgs.support.internal.ui;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface BaseView<P extends BasePresenter> {
    void setPresenter(@NonNull P presenter);
}
