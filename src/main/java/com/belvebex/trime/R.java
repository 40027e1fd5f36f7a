package com.belvebex.trime;

/**
 * Placeholder for the generated resource class.
 */
public final class R {

    private R() {
    }

}
