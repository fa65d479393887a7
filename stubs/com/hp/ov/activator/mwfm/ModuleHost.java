// Stand-in for the workflow manager that loads this module: the start, playing the host's part.
package com.hp.ov.activator.mwfm;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.ModuleContext;
import com.hp.ov.activator.vpn.module.scheduler.JobExecuter;

import java.util.HashMap;

/**
 * Loads the backup scheduler module over one database and logs each workflow it asks to start.
 * It runs until stopped.
 */
public class ModuleHost {

    /**
     * The name under which the context holds the database module.
     */
    public static final String DB_MODULE = "db";

    /**
     * @param args the JDBC URL of the database
     */
    public static void main(String[] args) throws Exception {
        ModuleContext context = new ModuleContext();
        context.addModule(DB_MODULE, new DatabaseModule(args[0]));
        context.setRemoteInterface((InternalWFManager) (name, parameters) ->
                context.logInfo("Workflow manager: start workflow " + name + " with " + parameters));
        load(context);
    }

    /**
     * Hands a new module the context, then initializes it with db_module naming DB_MODULE.
     * @return the started module
     */
    public static JobExecuter load(ModuleContext context) throws WFConfigException, WFException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(JobExecuter.DB, DB_MODULE);
        JobExecuter module = new JobExecuter();
        module.setContext(context);
        module.init(params);
        return module;
    }
}
