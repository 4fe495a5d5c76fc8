/*
 * Declares a single operation, appendSql, which writes SQL text into a StringBuilder, adds
 * ArgumentHolder values to a list and may throw SQLException.
 */
package com.j256.ormlite.stmt.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.ArgumentHolder;

import java.sql.SQLException;
import java.util.List;

public interface Clause {
    void appendSql(DatabaseType databaseType, String name, StringBuilder sb, List<ArgumentHolder> args)
            throws SQLException;
}
