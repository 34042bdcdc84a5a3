/*
 * Callback that receives a batch session id; main's implementation ignores it.
 */
package com.quaralia.bigdata.livy;

public interface EpointLivyHandle {

    void customHandle(Integer sessionID);
}
