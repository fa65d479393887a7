// Stand-in for the workflow manager that loads this module: the base class of its modules.
package com.hp.ov.activator.mwfm.engine.module;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;

import java.util.HashMap;

/**
 * A module that the workflow manager loads: it hands the module its context, then calls init.
 */
public abstract class WorkflowManagerModule {

    /**
     * The context that the workflow manager handed this module.
     */
    protected ModuleContext context;

    /**
     * Hands the module its context; the workflow manager calls this before init.
     * @param context the module's context
     */
    public void setContext(ModuleContext context) {
        this.context = context;
    }

    /**
     * Initializes the module with its configured parameters.
     * @param params the module parameters, by name
     */
    public void init(HashMap params) throws WFConfigException, WFException {
    }
}
