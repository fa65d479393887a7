package com.hp.ov.activator.vpn.inventory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A CE router of the inventory (table v_cerouter).
 */
public class CERouter {

    private final String schpolicyname;

    private CERouter(String schpolicyname) {
        this.schpolicyname = schpolicyname;
    }

    /**
     * Finds the record of a network element.
     * @return the record, or null when there is none
     */
    public static CERouter findByPrimaryKey(Connection connection, String networkelementid) throws SQLException {
        return InventoryRow.find(connection, "select schpolicyname from v_cerouter where networkelementid=?", networkelementid, CERouter::new);
    }

    /**
     * @return the name of the scheduling policy of the element's backups
     */
    public String getSchpolicyname() {
        return schpolicyname;
    }
}
