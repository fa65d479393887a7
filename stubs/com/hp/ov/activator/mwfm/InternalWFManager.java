// Stand-in for the workflow manager that loads this module: its interface for starting workflows.
package com.hp.ov.activator.mwfm;

import java.util.HashMap;

/**
 * What a module may ask of the workflow manager.
 */
public interface InternalWFManager {

    /**
     * Starts a workflow.
     * @param name the workflow name
     * @param parameters the workflow parameters, by name
     */
    void startJob(String name, HashMap parameters);
}
