package com.hp.ov.activator.vpn.inventory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A switch of the inventory (table v_switch).
 */
public class Switch {

    private final String schpolicyname;

    private Switch(String schpolicyname) {
        this.schpolicyname = schpolicyname;
    }

    /**
     * Finds the record of a network element.
     * @return the record, or null when there is none
     */
    public static Switch findByPrimaryKey(Connection connection, String networkelementid) throws SQLException {
        return InventoryRow.find(connection, "select schpolicyname from v_switch where networkelementid=?", networkelementid, Switch::new);
    }

    /**
     * @return the name of the scheduling policy of the element's backups
     */
    public String getSchpolicyname() {
        return schpolicyname;
    }
}
