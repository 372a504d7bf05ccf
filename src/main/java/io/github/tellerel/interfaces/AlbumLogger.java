package io.github.tellerel.interfaces;

/**
 * Receives the album's log lines once registered with LogProxy.
 */
public interface AlbumLogger {
    void d(String tag, String msg);

    void e(String tag, Throwable throwable);
}
