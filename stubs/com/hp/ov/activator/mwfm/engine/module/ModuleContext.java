// Stand-in for the workflow manager that loads this module: what it lends a module (log, other
// modules and its own interface).
package com.hp.ov.activator.mwfm.engine.module;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The module's view of the workflow manager.
 */
public class ModuleContext {

    private final HashMap<String, Object> modules = new HashMap<String, Object>();

    private Object remoteInterface;

    /**
     * Makes a module known under a name.
     */
    public void addModule(String name, Object module) {
        modules.put(name, module);
    }

    /**
     * @return the module known under this name, or null
     */
    public Object getModule(String name) {
        return modules.get(name);
    }

    /**
     * Sets the workflow manager's interface that modules may call.
     */
    public void setRemoteInterface(Object remoteInterface) {
        this.remoteInterface = remoteInterface;
    }

    /**
     * @return the workflow manager's interface
     */
    public Object getRemoteInterface() {
        return remoteInterface;
    }

    /**
     * Logs a message.
     */
    public void logInfo(String message) {
        log("INFO", message);
    }

    /**
     * Logs an error.
     */
    public void logError(String message) {
        log("ERROR", message);
    }

    private void log(String level, String message) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message);
    }
}
