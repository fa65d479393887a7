package com.hp.ov.activator.cr.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A network element of the inventory (table cr_networkelement).
 */
public class NetworkElement {

    /**
     * The name under which a where clause names this bean's table.
     */
    private static final String BEAN = "CRModel#NetworkElement";

    private String networkelementid;

    private String role;

    /**
     * Finds the network elements that a where clause selects; the clause may name the table as
     * CRModel#NetworkElement.
     * @return the elements, or null when there is none
     */
    public static NetworkElement[] findAll(Connection connection, String where) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rset = null;
        ArrayList<NetworkElement> found = new ArrayList<NetworkElement>();
        try {
            ps = connection.prepareStatement("select networkelementid, role from cr_networkelement where "
                    + where.replace(BEAN, "cr_networkelement"));
            rset = ps.executeQuery();
            while (rset.next()) {
                NetworkElement ne = new NetworkElement();
                ne.networkelementid = rset.getString(1);
                ne.role = rset.getString(2);
                found.add(ne);
            }
        } finally {
            if (rset != null) {rset.close();}
            if (ps != null) {ps.close();}
        }
        return found.isEmpty() ? null : found.toArray(new NetworkElement[0]);
    }

    /**
     * @return the element's id
     */
    public String getNetworkelementid() {
        return networkelementid;
    }

    /**
     * @return the element's role, such as PE or CE
     */
    public String getRole() {
        return role;
    }
}
