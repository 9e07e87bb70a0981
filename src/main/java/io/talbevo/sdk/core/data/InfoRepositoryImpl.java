package io.talbevo.sdk.core.data;

import support.k_2;

import t2.u_2;

import u2.i0_2;

import io.talbevo.sdk.core.domain.InfoRepository;
import io.talbevo.sdk.core.network.NetworkRequestManager;

import x2.d_2;

public final class InfoRepositoryImpl implements InfoRepository {

    public final NetworkRequestManager networkManager;

    public InfoRepositoryImpl(NetworkRequestManager networkRequestManager) {
        k_2.e((Object) networkRequestManager, "networkRequestManager");
        this.networkManager = networkRequestManager;
    }

    @Override
    public Object getInfo(String str, d_2<? super String> continuation) {
        // The token goes into the Authorization header exactly as given; the GET carries no body
        // and the response is read as a String.
        return this.networkManager.makeRequest("api/v1/info", NetworkRequestManager.HttpMethod.GET, i0_2.k(u_2.a("Authorization", str), u_2.a("Accept", "*/*")), null, String.class, continuation);
    }
}
