/*
 * Fetches the info resource as text by sending a GET request through the injected
 * NetworkRequestManager, with the caller's token as the Authorization header.
 */
package io.talbevo.sdk.core.data;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import io.talbevo.sdk.core.domain.InfoRepository;
import io.talbevo.sdk.core.network.NetworkRequestManager;

public final class InfoRepositoryImpl implements InfoRepository {

    public final NetworkRequestManager networkManager;

    public InfoRepositoryImpl(NetworkRequestManager networkRequestManager) {
        Intrinsics.checkNotNullParameter(networkRequestManager, "networkRequestManager");
        this.networkManager = networkRequestManager;
    }

    @Override
    public Object getInfo(String token, Continuation<? super String> continuation) {
        // The token goes into the header exactly as passed, with no prefix added, and Accept
        // allows any media type. String.class names the result type, and the result is returned
        // through the continuation.
        return this.networkManager.makeRequest("api/v1/info", NetworkRequestManager.HttpMethod.GET, MapsKt.mapOf(TuplesKt.to("Authorization", token), TuplesKt.to("Accept", "*/*")), null, String.class, continuation);
    }
}
