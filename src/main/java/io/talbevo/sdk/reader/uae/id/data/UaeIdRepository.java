/*
 * Holds the network request manager that UAE ID read requests go through.
 */
package io.talbevo.sdk.reader.uae.id.data;

import io.talbevo.sdk.core.network.NetworkRequestManager;

public final class UaeIdRepository {

    public final NetworkRequestManager networkManager;

    public UaeIdRepository(NetworkRequestManager networkRequestManager) {
        this.networkManager = networkRequestManager;
    }
}
