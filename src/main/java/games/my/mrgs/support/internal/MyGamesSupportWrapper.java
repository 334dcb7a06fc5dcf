package games.my.mrgs.support.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The instance that MRGSMyGamesSupport.getInstance() hands out: it forwards to MyGamesSupportFake
 * until the module sets the real implementation.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesSupportWrapper extends MRGSMyGamesSupport {
    @NonNull
    private volatile MRGSMyGamesSupport base = new MyGamesSupportFake();

    void setBase(@NonNull MyGamesSupportImpl base) {
        this.base = base;
    }

    /**
     * The real implementation, or null until the module has started.
     */
    @Nullable
    public MyGamesSupportImpl getImpl() {
        MRGSMyGamesSupport current = base;
        return current instanceof MyGamesSupportImpl ? (MyGamesSupportImpl) current : null;
    }

    void setUserId(@NonNull String userId) {
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).onMrgsUserId(userId);
        }
    }

    void onAppStart(@NonNull Activity activity) {
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).onAppStart(activity);
        }
    }

    void onRemoteConfigChanged(@NonNull MRGSConfig config) {
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).onRemoteConfigChanged(config);
        }
    }

    void clickOnNotification(@NonNull MRGSMap data) {
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).clickOnNotification(data);
        }
    }

    @Nullable
    @Override
    public String getCustomUserId() {
        return base.getCustomUserId();
    }

    @Override
    public void setCustomUserId(@Nullable String userId) {
        base.setCustomUserId(userId);
    }

    @Override
    public void show(@NonNull Activity activity) {
        base.show(activity);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable Consumer<MRGSError> onError) {
        base.show(activity, onError);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config) {
        base.show(activity, config);
    }

    @Override
    public void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config, @Nullable Consumer<MRGSError> onError) {
        base.show(activity, config, onError);
    }

    @Override
    public void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> onComplete) {
        base.requestAccountDeletion(onComplete);
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> onComplete) {
        base.cancelAccountDeletionRequest(ticketId, onComplete);
    }

    @Override
    public void checkTickets(@NonNull BiConsumer<Integer, MRGSError> onComplete) {
        base.checkTickets(onComplete);
    }

    @Override
    public void setSupportNotificationListener(@Nullable MRGSMyGamesSupportNotificationListener listener) {
        base.setSupportNotificationListener(listener);
    }
}
