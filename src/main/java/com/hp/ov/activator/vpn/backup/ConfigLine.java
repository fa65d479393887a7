package com.hp.ov.activator.vpn.backup;

import java.sql.Timestamp;

/**
 * A stored configuration of a network element, as a backup reference names it.
 */
public class ConfigLine {

    private String equipmentID;

    private Timestamp timestamp;

    private Timestamp configTime;

    /**
     * @return the id of the network element
     */
    public String getEquipmentID() {
        return equipmentID;
    }

    /**
     * @param equipmentID the id of the network element
     */
    public void setEquipmentID(String equipmentID) {
        this.equipmentID = equipmentID;
    }

    /**
     * @param timestamp when the backup that names this configuration was created
     */
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return when the configuration was taken
     */
    public Timestamp getConfigTime() {
        return configTime;
    }

    /**
     * @param configTime when the configuration was taken
     */
    public void setConfigTime(Timestamp configTime) {
        this.configTime = configTime;
    }
}
