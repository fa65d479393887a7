// Stand-in for the workflow manager that loads this module: its database module, here a plain
// JDBC connection to the URL the workflow manager gives it.
package com.hp.ov.activator.mwfm.engine.module;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out connections to one database.
 */
public class DatabaseModule {

    private final String url;

    /**
     * @param url the JDBC URL of the database
     */
    public DatabaseModule(String url) {
        this.url = url;
    }

    /**
     * @return a new connection, which the caller closes
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
