/*
 * Implements leaderboard operations on Google Play Games: listing leaderboards, opening the
 * leaderboard screens, submitting a score, and loading the player's own score, top scores,
 * player-centered scores and further pages of scores. Every public operation first asks the shared
 * GooglePlayGamesImpl whether a player is logged in, then needs the activity MRGService currently
 * holds, and the score loads also fetch the current user before calling LeaderboardsClient. A
 * failure at any step ends in the callback's onError and stops the request. Score lists pass
 * through getMRGSScores, which keeps the last non-empty buffer per leaderboard id in prevResult so
 * getMoreScores can page onward from it.
 */
package games.my.mrgs.authentication.google.play.internal;

import static games.my.mrgs.authentication.internal.AuthErrors.activityNotAttached;
import static games.my.mrgs.authentication.internal.AuthErrors.apiError;
import static games.my.mrgs.authentication.internal.AuthErrors.notLoggedIn;

import android.app.Activity;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PageDirection;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Package-internal leaderboards backend bound to one GooglePlayGamesImpl; apart from the paging
 * buffers in prevResult it keeps no state between calls.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayGamesLeaderBoards implements MRGSLeaderBoards {

    // Request code used when launching the leaderboards UI.
    private static final int REQ_SHOW_LEADERBOARDS_UI = 2;

    /**
     * Supplies the asynchronous login check and the current user that gate every request in this
     * class.
     */
    @NonNull
    private final GooglePlayGamesImpl authentication;
    /**
     * Keyed by leaderboard id, holds the last non-empty score page loaded for that leaderboard;
     * getMoreScores reads it to know where to page from, and a later empty result for the same id
     * removes the entry.
     */
    @NonNull
    private final HashMap<String, LeaderboardScoreBuffer> prevResult = new HashMap<>();

    GooglePlayGamesLeaderBoards(@NonNull GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * A client is obtained from the given activity on each call, not cached, so it belongs to the
     * activity that was current when the request began.
     */
    @NonNull
    private LeaderboardsClient getLeaderboardsClient(@NonNull final Activity activity) {
        return PlayGames.getLeaderboardsClient(activity);
    }

    /**
     * Loads leaderboard metadata and wraps each entry as a GoogleGamesLeaderBoard; forceReload is
     * passed unchanged to loadLeaderboardMetadata.
     */
    @Override
    public void getList(final boolean forceReload, @NonNull final MRGSLeaderboardListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");

        // The login check is asynchronous, so every outcome, including the not-logged-in error,
        // reaches the callback from inside this lambda rather than before getList returns.
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(notLoggedIn());
                return;
            }
            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(activityNotAttached());
                return;
            }
            // A failed task and a successful task that carries no buffer are both reported as API
            // errors, each with its own message.
            getLeaderboardsClient(currentActivity)
                    .loadLeaderboardMetadata(forceReload)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            callback.onError(apiError("Couldn't get leaderboards list."));
                            return;
                        }
                        LeaderboardBuffer leaderboards = task.getResult().get();
                        if (leaderboards == null) {
                            callback.onError(apiError("LeaderboardBuffer is null."));
                            return;
                        }
                        // Pre-sized to the buffer count; an empty buffer yields an empty list
                        // passed to onSuccess, not an error.
                        List<MRGSLeaderboard> result = new ArrayList<>(leaderboards.getCount());
                        for (int i = 0; i < leaderboards.getCount(); i++) {
                            Leaderboard leaderboard = leaderboards.get(i);
                            result.add(new GoogleGamesLeaderBoard(leaderboard));
                        }
                        callback.onSuccess(result);
                    });
        });
    }

    /**
     * Opens the Play Games screen that lists all leaderboards; the failure paths pass an empty
     * leaderboard id because no single leaderboard is involved.
     */
    @Override
    public void showAll(@NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError("", notLoggedIn());
                return;
            }
            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError("", activityNotAttached());
                return;
            }
            getLeaderboardsClient(currentActivity)
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(intent -> {
                        // onSuccess fires as soon as the intent is launched, not when the user
                        // leaves the screen; no result for REQ_SHOW_LEADERBOARDS_UI is awaited
                        // here.
                        currentActivity.startActivityForResult(intent, REQ_SHOW_LEADERBOARDS_UI);
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> {
                        callback.onError("", apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage()));
                    });
        });
    }

    /**
     * Convenience overload that shows the leaderboard through its id via show(String, ...).
     */
    @Override
    public void show(@NonNull final MRGSLeaderboard leaderboard, @NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        show(leaderboard.getLeaderboardId(), callback);
    }

    /**
     * Opens the screen for one leaderboard, following the same sequence as showAll; the login and
     * activity failures report leaderboardId to the callback.
     */
    @Override
    public void show(@NonNull final String leaderboardId, @NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
                return;
            }
            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, activityNotAttached());
                return;
            }
            getLeaderboardsClient(currentActivity)
                    .getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(intent -> {
                        currentActivity.startActivityForResult(intent, REQ_SHOW_LEADERBOARDS_UI);
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> {
                        callback.onError("", apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage()));
                    });
        });
    }

    /**
     * Delegates to the id-based overload using the leaderboard's id.
     */
    @Override
    public void submitScore(@NonNull final MRGSLeaderboard leaderboard, final long score, @NonNull final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        submitScore(leaderboard.getLeaderboardId(), score, callback);
    }

    @Override
    public void submitScore(@NonNull final String leaderboardId, final long score, @NonNull final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
                return;
            }
            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, activityNotAttached());
                return;
            }
            // The client call's return value is not used, and onSuccess follows immediately with
            // the submitted id and score. So onSuccess only means the score was handed to the
            // client, not that the service accepted it.
            getLeaderboardsClient(currentActivity).submitScore(leaderboardId, score);
            callback.onSuccess(leaderboardId, score);
        });
    }

    /**
     * Delegates to the id-based overload using the leaderboard's id.
     */
    @Override
    public void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback) {
        MRGSLog.function();
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
    }

    /**
     * Loads the current player's score for one leaderboard; timeSpan and collection are passed
     * unchanged to loadCurrentPlayerLeaderboardScore. The current user is fetched first so the
     * resulting GoogleGamesScore carries it, and a user lookup error is forwarded with
     * leaderboardId.
     */
    @Override
    public void getCurrentPlayerScore(@NonNull final String leaderboardId, final int timeSpan, final int collection, @NonNull final MRGSGetScoreCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, activityNotAttached());
                return;
            }
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    getLeaderboardsClient(activity)
                            .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                            .addOnCompleteListener(task -> {
                                // Builds the error text: the task exception's message is used when
                                // both the exception and its message are non-null, otherwise the
                                // generic message stays. Anything thrown while reading the
                                // exception is only logged, so onError is still reached.
                                if (!task.isSuccessful()) {
                                    String msg = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                    try {
                                        Throwable exception = task.getException();
                                        if (exception != null && exception.getMessage() != null) {
                                            msg = exception.getMessage();
                                            MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + exception);
                                        }
                                    } catch (Throwable e) {
                                        MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + e);
                                    }

                                    callback.onError(leaderboardId, apiError(msg));
                                    return;
                                }
                                AnnotatedData<LeaderboardScore> data = task.getResult();
                                LeaderboardScore leaderboardScore = data.get();
                                // A successful task whose data is null is reported as an error,
                                // not as an empty success.
                                if (leaderboardScore != null) {
                                    callback.onSuccess(new GoogleGamesScore(leaderboardId, leaderboardScore, user, "google_play_games"));
                                } else {
                                    callback.onError(leaderboardId, apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                                }
                            });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    /**
     * Delegates to the id-based overload using the leaderboard's id.
     */
    @Override
    public void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @IntRange int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
    }

    /**
     * Loads up to maxResult top scores; timeSpan, collection, maxResult and forceLoad go unchanged
     * to loadTopScores. The returned page is converted by getMRGSScores, which also stores it as
     * the starting point for getMoreScores.
     */
    @Override
    public void getTopScores(@NonNull final String leaderboardId, final int timeSpan, final int collection, @IntRange final int maxResult, final boolean forceLoad, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, activityNotAttached());
                return;
            }
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    getLeaderboardsClient(activity)
                            .loadTopScores(leaderboardId, timeSpan, collection, maxResult, forceLoad)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                    return;
                                }
                                AnnotatedData<LeaderboardsClient.LeaderboardScores> data = task.getResult();
                                LeaderboardsClient.LeaderboardScores leaderboardScores = data.get();
                                if (leaderboardScores != null) {
                                    List<MRGSScore> result = getMRGSScores(leaderboardId, leaderboardScores.getScores(), user);
                                    callback.onSuccess(result);
                                } else {
                                    // Null data uses the same message as a failed task, so the
                                    // caller cannot tell the two cases apart.
                                    callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                }
                            });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    /**
     * Delegates to the id-based overload using the leaderboard's id.
     */
    @Override
    public void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
    }

    /**
     * Same flow as getTopScores, but loads the page of scores around the current player via
     * loadPlayerCenteredScores; its result likewise replaces the stored page that getMoreScores
     * uses.
     */
    @Override
    public void getPlayerCenteredScores(@NonNull final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, activityNotAttached());
                return;
            }
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    getLeaderboardsClient(activity)
                            .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResult, forceLoad)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                    return;
                                }
                                AnnotatedData<LeaderboardsClient.LeaderboardScores> data = task.getResult();
                                LeaderboardsClient.LeaderboardScores leaderboardScores = data.get();
                                if (leaderboardScores != null) {
                                    List<MRGSScore> result = getMRGSScores(leaderboardId, leaderboardScores.getScores(), user);
                                    callback.onSuccess(result);
                                } else {
                                    callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                }
                            });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    /**
     * Converts a score buffer into MRGSScore objects and updates prevResult as a side effect. A
     * non-empty buffer is stored under leaderboardId, replacing any earlier one, while an empty
     * buffer removes the entry. Stored buffers are therefore never empty, which getMoreScores
     * relies on when it reads the rank of the first entry.
     */
    @NonNull
    private List<MRGSScore> getMRGSScores(@NonNull final String leaderboardId, @NonNull LeaderboardScoreBuffer scores, @NonNull final MRGSUser user) {
        List<MRGSScore> result = new ArrayList<>(scores.getCount());
        if (scores.getCount() == 0) {
            prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < scores.getCount(); i++) {
                LeaderboardScore score = scores.get(i);
                // Entries with no score holder are attributed to the current user passed in; the
                // rest are converted from their holder by GooglePlayUtils.
                MRGSUser player = score.getScoreHolder() != null ? GooglePlayUtils.toMRGSUser(score.getScoreHolder()) : user;
                result.add(new GoogleGamesScore(leaderboardId, score, player, "google_play_games"));
            }
            // The buffer itself is kept, not just the converted list, because loadMoreScores takes
            // the earlier buffer to page from.
            prevResult.put(leaderboardId, scores);
        }
        return result;
    }

    /**
     * Loads another page next to the one last stored for leaderboardId, with page size maxResult.
     * start is used only to choose the paging direction, by comparing it with the first rank on
     * the stored page. When no page is stored (none loaded yet, or the last one was empty), it
     * succeeds with an empty list and makes no request.
     */
    @Override
    public void getMoreScores(@NonNull final String leaderboardId, final int start, @IntRange final int maxResult, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, activityNotAttached());
                return;
            }
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    LeaderboardScoreBuffer prevScores = prevResult.get(leaderboardId);
                    if (prevScores == null) {
                        callback.onSuccess(Collections.<MRGSScore>emptyList());
                        return;
                    }
                    // Pages back when the wanted minimum rank lies before the last page, else forward.
                    final int pageDirection = start < prevScores.get(0).getRank() ? PageDirection.PREV : PageDirection.NEXT;
                    // For example, if the stored page starts at rank 26, start 10 gives PREV, and
                    // start 26 or 40 gives NEXT. The new page then replaces the stored one through
                    // getMRGSScores, so repeated calls move on from the latest page.
                    getLeaderboardsClient(activity)
                            .loadMoreScores(prevScores, maxResult, pageDirection)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                    return;
                                }
                                AnnotatedData<LeaderboardsClient.LeaderboardScores> data = task.getResult();
                                LeaderboardsClient.LeaderboardScores leaderboardScores = data.get();
                                if (leaderboardScores != null) {
                                    List<MRGSScore> result = getMRGSScores(leaderboardId, leaderboardScores.getScores(), user);
                                    callback.onSuccess(result);
                                } else {
                                    callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                }
                            });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }
}
