/*
 * Immutable value holding a task's name, priority, url and timeout, built only through create;
 * create takes priority before url, so its argument order differs from the field order.
 */
package com.netease.htprotect.task.model;

public final class TaskInfo {
    private final String name;
    private final String url;
    private final int priority;
    private final long timeout;

    private TaskInfo(String name, int priority, String url, long timeout) {
        this.name = name;
        this.priority = priority;
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Arguments go straight to the private constructor in the same order.
     */
    public static TaskInfo create(String name, int priority, String url, long timeout) {
        return new TaskInfo(name, priority, url, timeout);
    }

    public final String getName() {
        return this.name;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final long getTimeout() {
        return this.timeout;
    }
}
