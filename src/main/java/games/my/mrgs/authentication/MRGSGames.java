/*
 * Gives callers one object from which both game-service views are reached.
 */
package games.my.mrgs.authentication;

/**
 * Game services of a social network: achievements and leader boards.
 */
public interface MRGSGames {

    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
