package io.talbevo.sdk.core.domain;

public interface EventTracker {

    /**
     * Arguments go category, action, event; swapping them still compiles since all are Strings.
     */
    void logEvent(String categoryName, String actionName, String eventName);
}
