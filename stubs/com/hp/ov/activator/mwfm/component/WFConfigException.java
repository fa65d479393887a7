// Stand-in for the workflow manager that loads this module: its module configuration error.
package com.hp.ov.activator.mwfm.component;

/**
 * A module was given a configuration it can't work with.
 */
public class WFConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the configuration
     */
    public WFConfigException(String message) {
        super(message);
    }
}
