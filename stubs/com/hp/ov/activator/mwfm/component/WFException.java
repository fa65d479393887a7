// Stand-in for the workflow manager that loads this module: its general module error.
package com.hp.ov.activator.mwfm.component;

/**
 * A module failed in the workflow manager.
 */
public class WFException extends Exception {

    private static final long serialVersionUID = 1L;
}
