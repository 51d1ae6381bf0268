/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: a callback that takes no
 * arguments, as AudioNotifier and UiProvider call it.
 */
package com.pridatra;

/**
 * Runs once when the work it was given to has finished, e.g. when a sound has played.
 */
public interface NoParameterCallback {
    void callback();
}
