package com.zennetec.utility;

/**
 * Receives the body of a server reply on the UI thread.
 */
public interface Callback {
    void getJSONData(String json);
}
