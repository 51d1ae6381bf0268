/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the callback of
 * DriveManager.getData, as DriveManagerService implements it.
 */
package com.pridatra.model;

/**
 * Receives the answer to a getData request: the type that was asked for and its data as text
 * (JSON for the types DriveManager knows).
 */
public interface GetDataCallback {
    void onDataReady(String type, String data);
}
