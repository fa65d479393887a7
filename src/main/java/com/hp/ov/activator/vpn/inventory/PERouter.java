package com.hp.ov.activator.vpn.inventory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A PE router of the inventory (table v_perouter).
 */
public class PERouter {

    private final String schpolicyname;

    private PERouter(String schpolicyname) {
        this.schpolicyname = schpolicyname;
    }

    /**
     * Finds the record of a network element.
     * @return the record, or null when there is none
     */
    public static PERouter findByPrimaryKey(Connection connection, String networkelementid) throws SQLException {
        return InventoryRow.find(connection, "select schpolicyname from v_perouter where networkelementid=?", networkelementid, PERouter::new);
    }

    /**
     * @return the name of the scheduling policy of the element's backups
     */
    public String getSchpolicyname() {
        return schpolicyname;
    }
}
