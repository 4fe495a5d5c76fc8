package com.j256.ormlite.g;

public abstract class a_2 implements d {
    private ThreadLocal<b> a = new ThreadLocal<b>();

    /**
     * Returns null when no value is set for the current thread.
     */
    protected e e() {
        b current = a.get();
        return current == null ? null : current.a;
    }
}
