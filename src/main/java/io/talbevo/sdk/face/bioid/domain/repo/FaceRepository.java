/*
 * The two continuation-passing operations the interactors delegate to. validateFace completes its
 * Continuation with Unit, which carries no value, while verifyFace completes its Continuation with
 * a String.
 */
package io.talbevo.sdk.face.bioid.domain.repo;

import io.talbevo.sdk.face.bioid.domain.model.FaceValidateRequest;
import io.talbevo.sdk.face.bioid.domain.model.FaceVerifyInput;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface FaceRepository {

    Object validateFace(String token, boolean enrollFace, String queryString, FaceValidateRequest requestBody, Continuation<? super Unit> completion);

    Object verifyFace(String token, int matchLevel, FaceVerifyInput faceVerifyInput, Continuation<? super String> completion);
}
