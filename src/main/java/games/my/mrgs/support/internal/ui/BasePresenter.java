package games.my.mrgs.support.internal.ui;

import androidx.annotation.RestrictTo;

/**
 * A marker with no methods that bounds the presenter type BaseView accepts.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface BasePresenter {
}
