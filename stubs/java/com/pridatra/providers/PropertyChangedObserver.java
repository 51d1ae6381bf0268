/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the observer that
 * DriveManagerService gives to DriveManager.setPropertyChangedObserver.
 */
package com.pridatra.providers;

/**
 * Told of each change of a DriveManager property, with the value before and after. It may be
 * called on a location thread rather than the main thread.
 */
public interface PropertyChangedObserver {
    void PropertyChanged(String property, String oldValue, String newValue);
}
