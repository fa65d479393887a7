package com.hp.ov.activator.vpn.inventory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The service provider of the inventory (table v_isp).
 */
public class ISP {

    private final String ip;

    private ISP(String ip) {
        this.ip = ip;
    }

    /**
     * Finds the provider record with this id name.
     * @return the record, or null when there is none
     */
    public static ISP findByIdname(Connection connection, String idname) throws SQLException {
        return InventoryRow.find(connection, "select ip from v_isp where idname=?", idname, ISP::new);
    }

    /**
     * @return the address of the provider's host
     */
    public String getIp() {
        return ip;
    }
}
