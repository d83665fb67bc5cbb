package com.veldaren.rocketl.iap.lifecycle;

/** A value handed out once (Java, so Kotlin reads it both as getContentIfNotHandled() and contentIfNotHandled). */
public class Event<T> {
    private final T content;
    private boolean handled;

    public Event(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (handled) return null;
        handled = true;
        return content;
    }
}
