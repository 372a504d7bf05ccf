/*
 * Forwards debug and error logging to one statically held logger; calls are dropped until register
 * runs, and a later register replaces it.
 */
package io.github.tellerel;

import io.github.tellerel.interfaces.AlbumLogger;

final class LogProxy {
    private static AlbumLogger logger;

    static void register(AlbumLogger l) {
        logger = l;
    }

    static public void d(String tag, String msg) {
        if (logger != null)
            logger.d(tag, msg);
    }

    static public void e(String tag, Throwable throwable) {
        if (logger != null)
            logger.e(tag, throwable);
    }
}
