// Stand-in for Play Games v2's LeaderboardsClient: the game's leaderboards (a test defines them and other players' scores) ranked from the submitted scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object[]>> scores = new HashMap<>();

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    /** The leaderboards the game defines in the Play console. */
    public static synchronized void setLeaderboards(Leaderboard... defined) {
        leaderboards.clear();
        scores.clear();
        for (Leaderboard leaderboard : defined) {
            leaderboards.put(leaderboard.getLeaderboardId(), leaderboard);
            scores.put(leaderboard.getLeaderboardId(), new LinkedHashMap<>());
        }
    }

    /** A player's best score, kept as the service does: a worse one doesn't replace it. */
    public static synchronized void putScore(String leaderboardId, Player player, long score) {
        Map<String, Object[]> board = scores.get(leaderboardId);
        if (board == null) {
            return;
        }
        Object[] old = board.get(player.getPlayerId());
        boolean larger = leaderboards.get(leaderboardId).getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
        if (old == null || (larger ? score > (Long) old[1] : score < (Long) old[1])) {
            board.put(player.getPlayerId(), new Object[]{player, score});
        }
    }

    private static synchronized List<LeaderboardScore> ranked(String leaderboardId) {
        List<Object[]> entries = new ArrayList<>(scores.get(leaderboardId).values());
        boolean larger = leaderboards.get(leaderboardId).getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
        entries.sort((a, b) -> larger ? Long.compare((Long) b[1], (Long) a[1]) : Long.compare((Long) a[1], (Long) b[1]));
        List<LeaderboardScore> result = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            result.add(new LeaderboardScore(i + 1, (Long) entries.get(i)[1], (Player) entries.get(i)[0]));
        }
        return result;
    }

    private static Exception check(String leaderboardId) {
        if (GamesSignInClient.currentPlayer() == null) {
            return new IllegalStateException("No player is signed in.");
        }
        synchronized (LeaderboardsClient.class) {
            return leaderboards.containsKey(leaderboardId) ? null : new IllegalArgumentException("Unknown leaderboard " + leaderboardId);
        }
    }

    private static Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int start, int maxResults) {
        Exception error = check(leaderboardId);
        if (error != null) {
            return Tasks.forException(error);
        }
        List<LeaderboardScore> all = ranked(leaderboardId);
        int from = Math.max(0, Math.min(start, all.size()));
        int to = Math.max(from, Math.min(from + maxResults, all.size()));
        LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(leaderboardId, all.subList(from, to));
        // Data is never marked stale here, unlike Play Games, which may answer from its cache.
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(buffer), false));
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        if (GamesSignInClient.currentPlayer() == null) {
            return Tasks.forException(new IllegalStateException("No player is signed in."));
        }
        synchronized (LeaderboardsClient.class) {
            return Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(new ArrayList<>(leaderboards.values())), false));
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        if (GamesSignInClient.currentPlayer() == null) {
            return Tasks.forException(new IllegalStateException("No player is signed in."));
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Exception error = check(leaderboardId);
        if (error != null) {
            return Tasks.forException(error);
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        if (check(leaderboardId) == null) {
            putScore(leaderboardId, GamesSignInClient.currentPlayer(), score);
        }
    }

    /**
     * span and leaderboardCollection are ignored here, unlike Play Games, which answers for the
     * chosen time span and collection.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        Exception error = check(leaderboardId);
        if (error != null) {
            return Tasks.forException(error);
        }
        String playerId = GamesSignInClient.currentPlayer().getPlayerId();
        for (LeaderboardScore score : ranked(leaderboardId)) {
            if (score.getScoreHolder().getPlayerId().equals(playerId)) {
                return Tasks.forResult(new AnnotatedData<>(score, false));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(null, false));
    }

    /**
     * Ignores span, leaderboardCollection and forceReload and ranks every stored score, unlike
     * Play Games, which filters by time span and collection; maxResults is not limited here, while
     * Play Games accepts only 1 to 25.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return page(leaderboardId, 0, maxResults);
    }

    /**
     * span, leaderboardCollection and forceReload are ignored here as in loadTopScores, unlike
     * Play Games.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        Exception error = check(leaderboardId);
        if (error != null) {
            return Tasks.forException(error);
        }
        List<LeaderboardScore> all = ranked(leaderboardId);
        String playerId = GamesSignInClient.currentPlayer().getPlayerId();
        int position = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getScoreHolder().getPlayerId().equals(playerId)) {
                position = i;
            }
        }
        return page(leaderboardId, position - maxResults / 2, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        if (buffer.getCount() == 0) {
            return page(buffer.getLeaderboardId(), 0, 0);
        }
        int first = (int) buffer.get(0).getRank() - 1;
        int next = (int) buffer.get(buffer.getCount() - 1).getRank();
        return pageDirection == PageDirection.PREV
                ? page(buffer.getLeaderboardId(), Math.max(0, first - maxResults), Math.min(first, maxResults))
                : page(buffer.getLeaderboardId(), next, maxResults);
    }
}
