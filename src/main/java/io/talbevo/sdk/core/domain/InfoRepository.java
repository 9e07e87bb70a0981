/*
 * Suspending contract that fetches info text for a token.
 */
package io.talbevo.sdk.core.domain;

import kotlin.coroutines.Continuation;

public interface InfoRepository {

    Object getInfo(String token, Continuation<? super String> continuation);

}
