/*
 * Keeps one NestedConnection per thread; getSavedConnection returns the calling thread's
 * connection, or null when that thread has none saved.
 */
package com.j256.ormlite.support;

public abstract class BaseConnectionSource implements ConnectionSource {
    private ThreadLocal<NestedConnection> specialConnection = new ThreadLocal<NestedConnection>();

    protected DatabaseConnection getSavedConnection() {
        NestedConnection current = specialConnection.get();
        return current == null ? null : current.connection;
    }
}
