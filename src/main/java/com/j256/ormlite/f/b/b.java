package com.j256.ormlite.f.b;

import com.j256.ormlite.b.d;
import com.j256.ormlite.f.a_2;

import java.sql.SQLException;
import java.util.List;

/**
 * Callback that appends its part to sb and its arguments to args; may throw SQLException.
 */
public interface b {
    void a(d target, String name, StringBuilder sb, List<a_2> args)
            throws SQLException;
}
