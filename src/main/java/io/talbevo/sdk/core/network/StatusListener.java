/*
 * Callback that receives a request outcome as a success flag and an ErrorStatus.
 */
package io.talbevo.sdk.core.network;

public interface StatusListener {

    void onResult(boolean success, ErrorStatus errorStatus);
}
