package io.talbevo.sdk.core.domain.base

/**
 * T is the result type and Params the input; GetInfoUseCase binds them to String and Params.
 */
abstract class UseCase2<T, Params> {

    abstract suspend fun run(params: Params): T
}
