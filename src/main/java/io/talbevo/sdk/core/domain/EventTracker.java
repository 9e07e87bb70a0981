package io.talbevo.sdk.core.domain;

public interface EventTracker {

    /**
     * Arguments go token, stack trace, message; swapping them still compiles since all are Strings.
     */
    void logEvent(String token, String stacktrace, String message);
}
