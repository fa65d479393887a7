package com.hp.ov.activator.vpn.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

/**
 * Reads the one column of the row that a key names, for the inventory beans of this package.
 */
final class InventoryRow {

    private InventoryRow() {
    }

    /**
     * @param sql a query of one column whose one parameter is the key
     * @param bean makes the bean from the column's value
     * @return the bean of the first row, or null when no row matches
     */
    static <T> T find(Connection connection, String sql, String key, Function<String, T> bean) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, key);
            rset = ps.executeQuery();
            return rset.next() ? bean.apply(rset.getString(1)) : null;
        } finally {
            if (rset != null) {rset.close();}
            if (ps != null) {ps.close();}
        }
    }
}
