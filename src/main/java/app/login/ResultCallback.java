/*
 * One method, through which every job's outcome reaches the game.
 */
package app.login;

/**
 * How the library answers the game: code 0 when the job succeeded, 1 when it failed.
 */
public interface ResultCallback {
    void onResult(String result, int code);
}
