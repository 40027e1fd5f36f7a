package me.telbera.libaums.core.httpserver;

/**
 * Placeholder for the generated resource class.
 */
public final class R {

    private R() {
    }

}
