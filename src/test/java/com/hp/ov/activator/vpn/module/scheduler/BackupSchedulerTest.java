/*
 * Tests the backup scheduler module as ModuleHost loads it, over a fresh in-memory H2 database in
 * Oracle mode that is built from schema.sql before each test. The context's remote interface
 * records each workflow start in workflows instead of running it, so tests assert the workflow
 * name and its parameter map. Helpers insert policies, elements and backup references, run
 * statements and read single values, each on its own connection. The polling test depends on the
 * module's settings pass and waits up to 45 s for each step. The module is shut down after every
 * test that loaded it.
 */
package com.hp.ov.activator.vpn.module.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.mwfm.InternalWFManager;
import com.hp.ov.activator.mwfm.ModuleHost;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.ModuleContext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The module as the host loads it, over an in-memory database made from schema.sql.
 */
class BackupSchedulerTest {

    /**
     * Milliseconds in a minute; policies are given in minutes, while a job's periodicity is
     * expected in seconds (60 minutes gives 3600).
     */
    private static final long MINUTE = 60000L;

    /**
     * Numbers each database so every test gets a new name; DB_CLOSE_DELAY=-1 keeps an in-memory
     * database alive between connections, so a reused name would carry rows over.
     */
    private static int databases;

    /** Each workflow the module asked to start: its name, then its parameters. */
    private final List<Object[]> workflows = Collections.synchronizedList(new ArrayList<Object[]>());

    /** Now, in whole seconds. */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private DatabaseModule db;

    private ModuleContext context;

    /**
     * Stays null in a test that fails before loading, which stopModule checks.
     */
    private JobExecuter module;

    @BeforeEach
    void createDatabase() throws SQLException {
        // NON_KEYWORDS=KEY,VALUE lets H2 accept key and value as column names, which the
        // v_schsettings queries use.
        db = new DatabaseModule("jdbc:h2:mem:scheduler" + (++databases) + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE;DB_CLOSE_DELAY=-1");
        sql("runscript from 'classpath:schema.sql'");
        context = new ModuleContext();
        context.addModule(ModuleHost.DB_MODULE, db);
        // The cast gives the lambda its target type, since setRemoteInterface takes an Object.
        context.setRemoteInterface((InternalWFManager) (name, parameters) -> workflows.add(new Object[] {name, parameters}));
    }

    @AfterEach
    void stopModule() {
        if (module != null) {
            module.shutdown();
        }
    }

    @Test
    void initNeedsTheDatabaseModuleAndStartsTheExecuter() throws Exception {
        JobExecuter unnamed = new JobExecuter();
        unnamed.setContext(context);
        // A raw map without db_module must fail init with exactly this message.
        WFConfigException missing = assertThrows(WFConfigException.class, () -> unnamed.init(new HashMap()));
        assertEquals("parameter db_module is mandatory", missing.getMessage());
        // load passes db_module naming DB_MODULE, which createDatabase registered in the context.
        module = ModuleHost.load(context);
        assertTrue(module.isActive());
    }

    @Test
    void loadJobsMakesOneJobPerElementThatNamesAPolicy() throws Exception {
        addPolicy("hourly", 60, now - 10 * MINUTE);
        // A period of 0 minutes; PE3 names this policy and must not be scheduled.
        addPolicy("never", 0, now - 10 * MINUTE);
        addElement("PE1", "PE", "hourly");
        addElement("CE1", "CE", "hourly");
        addElement("SW1", "AccessSwitch", "hourly");
        // Names -none-, which has no policy row, so PE2 must not be scheduled.
        addElement("PE2", "PE", "-none-");
        addElement("PE3", "PE", "never");
        // neither a planned element nor one that is down is scheduled
        addElement("CE2", "CE", "hourly");
        addElement("SW2", "AccessSwitch", "hourly");
        sql("update cr_networkelement set lifecyclestate='Planned' where networkelementid='CE2'");
        sql("update cr_networkelement set adminstate='Down' where networkelementid='SW2'");
        Timestamp last = new Timestamp(now - 20 * MINUTE);
        addBackup("CE1", "SCHEDULED_BACKUP", last, last, "hourly");
        // not made under the policy, so PE1 keeps the policy's start
        addBackup("PE1", "MANUAL", last, last, "admin");
        module = ModuleHost.load(context);

        // Of the seven elements only PE1, CE1 and SW1 qualify: PE2 and PE3 by policy, CE2 as
        // Planned and SW2 as Down.
        assertEquals(3, module.getScheduler().loadJobs());
        HashMap jobs = module.getScheduler().getJobs();
        assertEquals(Set.of("PE1", "CE1", "SW1"), jobs.keySet());
        for (Object job : jobs.values()) {
            assertEquals("SaveRouterConfig", ((Job) job).wname);
            assertEquals(3600, ((Job) job).periodicity);
        }
        // PE1 keeps the policy start (now minus 10 min); CE1 starts 60 min after its scheduled
        // backup from 20 min ago, which is now plus 40 min.
        assertEquals(now - 10 * MINUTE, ((Job) jobs.get("PE1")).startingTime.getTime());
        assertEquals(last.getTime() + 60 * MINUTE, ((Job) jobs.get("CE1")).startingTime.getTime());
    }

    @Test
    void startJobPrunesOldBackupsThenStartsTheWorkflow() throws Exception {
        addPolicy("hourly", 60, now - 10 * MINUTE);
        addElement("PE1", "PE", "hourly");
        sql("insert into cr_elementtypegroup values ('Cisco')");
        sql("insert into cr_elementtype values ('C7200', 'Cisco')");
        sql("insert into v_memorytypes values ('Cisco', 'running', 'ram')");
        sql("insert into v_memorytypes values ('Cisco', 'startup', 'nvram')");
        // Five scheduled backups an hour apart, from 5 h ago to 1 h ago; only the newest
        // configuration (i == 4) is dirty.
        Timestamp[] times = new Timestamp[5];
        for (int i = 0; i < times.length; i++) {
            times[i] = new Timestamp(now - (5 - i) * 60 * MINUTE);
            addBackup("PE1", "SCHEDULED_BACKUP", times[i], times[i], "hourly");
            sql("insert into v_equipmentconfiguration values ('PE1', ?, ?)", times[i], i == 4 ? "true" : "false");
        }
        // another element's configuration from the same time does not lend PE1 its flag
        sql("insert into v_equipmentconfiguration values ('CE1', ?, 'false')", times[4]);
        // keeps the second oldest configuration after its scheduled backup goes
        addBackup("PE1", "MANUAL", new Timestamp(now), times[1], "admin");
        module = ModuleHost.load(context);
        module.getScheduler().loadJobs();
        Job job = (Job) module.getScheduler().getJobs().get("PE1");

        module.startJob(job);
        // Three scheduled references remain, all at or after times[2], so the two oldest went.
        assertEquals("3", value("select count(*) from v_backupref where retrievalname='SCHEDULED_BACKUP' and creationtime>=?", times[2]));
        assertEquals("3", value("select count(*) from v_backupref where retrievalname='SCHEDULED_BACKUP'"));
        // times[0]'s configuration row is gone (no row reads as null), while times[1]'s stays
        // because the MANUAL reference still names it.
        assertNull(value("select dirtyflag from v_equipmentconfiguration where timestamp=?", times[0]));
        assertEquals("false", value("select dirtyflag from v_equipmentconfiguration where timestamp=?", times[1]));
        assertEquals(1, workflows.size());
        assertEquals("SaveRouterConfig", workflows.get(0)[0]);
        // memory nvram matches the startup entry of the Cisco group that C7200 belongs to,
        // dirtyflag comes from PE1's newest configuration rather than CE1's, and checkTimestamp is
        // the Boolean true, not a string.
        assertEquals(Map.of("hpip_hostname", InetAddress.getLocalHost().getHostAddress(), "neId", "PE1",
                "retrieval_method", "SCHEDULED_BACKUP", "memory", "nvram", "created_by", "hourly",
                "dirtyflag", "true", "checkTimestamp", true), workflows.get(0)[1]);
        assertEquals(Job.STATE_FINISHED, job.state);

        // Once v_isp has an ip, hpip_hostname must be that ip instead of this host's address.
        sql("update v_isp set ip='192.0.2.1'");
        module.startJob(job);
        assertEquals("192.0.2.1", ((Map) workflows.get(1)[1]).get("hpip_hostname"));

        // A running job, a cancelled job and the buffer's nothing job must start no workflow, so
        // the count stays at 2.
        job.state = Job.STATE_RUNNING;
        module.startJob(job);
        job.state = Job.STATE_CANCELLED;
        module.startJob(job);
        module.startJob(new JobsBuffer(5).nothing);
        assertEquals(2, workflows.size());
    }

    @Test
    void settingsPollStartsDeletesReloadsAndStops() throws Exception {
        // The daily policy started an hour ago, so both jobs are due as soon as the scheduler
        // starts.
        addPolicy("daily", 1440, now - 60 * MINUTE);
        addElement("PE1", "PE", "daily");
        addElement("CE1", "CE", "daily");
        module = ModuleHost.load(context);
        Scheduler scheduler = module.getScheduler();

        // first pass: stop 'false' starts the scheduler, and both jobs are due
        await(() -> workflows.size() == 2);
        assertTrue(scheduler.getRunning());
        assertEquals(Set.of("PE1", "CE1"), scheduler.getJobs().keySet());
        Object ce = scheduler.getJobs().get("CE1");

        // Lists PE1 for deletion and sets reload and delete together; the delete pass must run
        // first, drop only PE1 and empty v_del_job.
        sql("insert into v_del_job values ('PE1')");
        sql("update v_schsettings set value='true' where key in ('reload', 'delete')");
        await(() -> value("select value from v_schsettings where key='delete'") == null);
        assertEquals(Set.of("CE1"), scheduler.getJobs().keySet());
        assertEquals("0", value("select count(*) from v_del_job"));

        // a delete with nothing listed clears its key, so the reload still follows
        sql("update v_schsettings set value='true' where key='delete'");
        await(() -> value("select value from v_schsettings where key='delete'") == null);
        assertEquals(Set.of("CE1"), scheduler.getJobs().keySet());

        // the next pass reloads from the tables, since reload is still 'true'
        await(() -> value("select value from v_schsettings where key='reload'") == null);
        assertEquals(Set.of("PE1", "CE1"), scheduler.getJobs().keySet());
        // The reload must build new Job objects, not keep CE1's old one.
        assertNotSame(ce, scheduler.getJobs().get("CE1"));

        // Stop must clear its key, empty the jobs and leave the scheduler not running.
        sql("update v_schsettings set value='true' where key='stop'");
        await(() -> value("select value from v_schsettings where key='stop'") == null && scheduler.getJobs().isEmpty());
        assertFalse(scheduler.getRunning());
    }

    @Test
    void shutdownStopsTheScheduler() throws Exception {
        addPolicy("daily", 1440, now - 60 * MINUTE);
        addElement("PE1", "PE", "daily");
        module = ModuleHost.load(context);
        // Starting the scheduler by hand loads PE1's job, which shutdown must then drop.
        module.getScheduler().startScheduler();
        assertEquals(1, module.getScheduler().getJobs().size());

        module.shutdown();
        assertFalse(module.getScheduler().getRunning());
        assertTrue(module.getScheduler().getJobs().isEmpty());
    }

    private void addPolicy(String name, int minutes, long start) throws SQLException {
        // Writes the name, the period in minutes, the start time and a fixed 3 in the fourth
        // column.
        sql("insert into v_schedulingpolicy values (?, ?, ?, 3)", name, minutes, new Timestamp(start));
    }

    /** Adds a network element whose PE, CE or switch record names the policy. */
    private void addElement(String id, String role, String policy) throws SQLException {
        // Every element is Ready and Up with type C7200, so it is schedulable unless a test
        // changes those columns.
        sql("insert into cr_networkelement values (?, ?, 'Ready', 'Up', 'C7200')", id, role);
        // PE goes to v_perouter, CE to v_cerouter and any other role, such as AccessSwitch, to
        // v_switch.
        String table = role.equals("PE") ? "v_perouter" : role.equals("CE") ? "v_cerouter" : "v_switch";
        sql("insert into " + table + " values (?, ?)", id, policy);
    }

    private void addBackup(String id, String retrieval, Timestamp created, Timestamp config, String by) throws SQLException {
        sql("insert into v_backupref values (?, ?, ?, ?, ?)", id, retrieval, created, config, by);
    }

    private void sql(String statement, Object... values) throws SQLException {
        try (Connection connection = db.getConnection(); PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so value i binds to parameter i + 1.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The first column of the first row, or null. */
    private String value(String query, Object... values) throws SQLException {
        try (Connection connection = db.getConnection(); PreparedStatement ps = connection.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rset = ps.executeQuery()) {
                // Returns null both when there is no row and when the column is SQL NULL, so an
                // await on null holds whether a key's row is deleted or its value cleared.
                return rset.next() ? rset.getString(1) : null;
            }
        }
    }

    /** Waits for a settings pass, which comes every 30 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 45 s covers one 30 s settings pass with margin; the condition is polled every 200 ms and
        // the test fails once the deadline passes.
        long deadline = System.currentTimeMillis() + 45000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "no settings pass did it");
            Thread.sleep(200);
        }
    }
}
