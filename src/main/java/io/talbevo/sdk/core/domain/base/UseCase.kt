/*
 * run is a suspend function, so subclasses and callers run it inside a coroutine.
 */
package io.talbevo.sdk.core.domain.base

/**
 * T is the result type and Params the input; GetInfoUseCase binds them to String and Params.
 */
abstract class UseCase<T, Params> {

    abstract suspend fun run(params: Params): T
}
