package io.talbevo.sdk.core.domain;

import x2.d_2;

public interface InfoRepository {

    /**
     * The string is the token that InfoRepositoryImpl sends as the Authorization header.
     */
    Object getInfo(String str, d_2<? super String> continuation);

}
