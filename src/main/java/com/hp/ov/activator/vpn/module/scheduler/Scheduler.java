/*
 * Schedules configuration backups for network elements that carry a backup scheduling policy, and
 * lets rows in v_schsettings start, stop or reload the schedule. One thread runs
 * startPeriodicJobs, which sleeps 30 seconds and then walks the job list. When the walk reaches
 * checkDB, the head, it calls executeCheckDB to read the control keys, and that call may in turn
 * run startScheduler, terminate, removeJob or loadJobs. loadJobs builds one job per eligible
 * element, inserts it after checkDB and also stores it in the jobs map under the element ID.
 * terminate empties both the map and the list but leaves checkDB polling, so a later stop value of
 * false can start the scheduler again.
 */
package com.hp.ov.activator.vpn.module.scheduler;

import com.hp.ov.activator.cr.inventory.NetworkElement;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.ModuleContext;
import com.hp.ov.activator.vpn.inventory.CERouter;
import com.hp.ov.activator.vpn.inventory.PERouter;
import com.hp.ov.activator.vpn.inventory.Switch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Polls v_schsettings and walks a singly linked job list whose head is the checkDB job. schedType
 * SCHED_PERMANENT is the checkDB poll, SCHED_CALENDAR waits for a calendar start, and
 * SCHED_INTERVAL repeats periodically after that start. Due jobs are handed to the JobsBuffer.
 */
public class Scheduler implements Runnable {
    /**
     * running is true between startScheduler and terminate, and it gates the start, stop and
     * reload decisions in executeCheckDB. checkingDB keeps startPeriodicJobs looping; the shown
     * code only ever sets it to true.
     */
    boolean running, checkingDB;
    /**
     * Lock held for the whole of terminate, so concurrent calls run its settings update and
     * clearing one at a time.
     */
    Object stopEvent;
    private JobsBuffer buffer;
    /**
     * Permanent head of the job list. It is never unlinked, and its next field is where loadJobs
     * inserts jobs and where removeJob unlinks the first real job.
     */
    private Job checkDB;
    /**
     * Look-ahead window in seconds for calendar starts. It stays 0 until startScheduler sets it to
     * 15, so until then a calendar job fires only once its start time has passed.
     */
    long calendarReloadInterval;
    /**
     * Maps a network element ID to its Job. It holds the same jobs as the list after checkDB,
     * apart from the blank job linked by the constructor. executeCheckDB uses it to find the jobs
     * to delete.
     */
    private HashMap<String,Job> jobs;
    /**
     * stop, reload and deleteJob hold the last values read for their keys. Because they are
     * fields, a key missing from v_schsettings keeps the value read on an earlier poll.
     */
    private String stop;
    private String reload;
    private String deleteJob;
    /**
     * Lock held while the jobs map and list are cleared and rebuilt on reload.
     */
    private Object reloading;
    private ModuleContext context;
    private DatabaseModule dbModule;

    public Scheduler(ModuleContext context, DatabaseModule dbModule) {
        this.context = context;
        this.dbModule = dbModule;
        checkingDB = true;
        running = false;
        reloading = new Object();
        stopEvent = new Object();
        jobs = new HashMap<String,Job>();
        // checkDB gets a 30-second period, the same value startPeriodicJobs sleeps between passes.
        // The blank Job linked after it stays at the list tail until terminate or a reload unlinks
        // it.
        checkDB = new Job();
        checkDB.schedType=Job.SCHED_PERMANENT;
        checkDB.periodicity=30;
        checkDB.name="checkDB";
        checkDB.setNext(new Job());
    }


    public boolean getRunning(){
        return running;
    }

    /**
     * Blocks the calling thread. It returns only when startPeriodicJobs ends, which happens after
     * an exception or if checkingDB becomes false.
     */
    public void run() {
        startPeriodicJobs();
    }

    /**
     * Marks the scheduler running, opens the 15-second calendar window and loads the jobs.
     * loadJobs handles its own errors by calling terminate, so this catch sees only SQLExceptions
     * thrown while loadJobs closes its resources.
     */
    void startScheduler() {
        context.logInfo("Backup Scheduler: Scheduler is starting...");
        running=true;
        calendarReloadInterval=15;
        try {
            loadJobs();
        } catch (SQLException cause) {
            context.logError("Backup Scheduler: Exception starting scheduler: "+cause.toString());
            terminate();
        }	

    }

    /**
     * Stops the scheduler but not the polling thread. It clears running and the stop key, empties
     * the buffer and the jobs map, and unlinks every job after checkDB. The next poll then reads
     * stop as null, and the scheduler stays stopped until stop is set to false.
     */
    void terminate() {
        Connection dbConn = null;
        synchronized(stopEvent) {
            running=false;
            PreparedStatement pstmt_in = null;
            try {
                dbConn = dbModule.getConnection();
                pstmt_in = dbConn.prepareStatement("update v_schsettings set value=? where key='stop'");
                pstmt_in.setString(1, null);
                pstmt_in.executeUpdate();
            } catch (SQLException e) {
                context.logError("Backup Scheduler: Exception: " +e.getMessage());
            } finally {
                if (pstmt_in != null) {
                    try { 
                        pstmt_in.close();
                    } catch (SQLException e) {e.printStackTrace();}
                }
                if (dbConn != null) {
                    try {
                        dbConn.close();
                    } catch (SQLException e) {e.printStackTrace();}
                }
            }
            context.logInfo("Backup Scheduler: Scheduler terminates... ");
            // buffer is used without a null check, so setBuffer must have been called before
            // terminate can run.
            buffer.clearBuffer();
            jobs.clear();
            // Only checkDB stays linked, so startPeriodicJobs keeps polling the settings table.
            checkDB.setNext(null);
        }
    }

    /**
     * Builds one SaveRouterConfig job per eligible network element and returns how many it linked.
     * Any exception inside the main block is logged, terminate is called and the count so far is
     * returned. Only failures while closing the result set, statement or connection reach the
     * caller as SQLException.
     */
    public int loadJobs() throws SQLException{
        context.logInfo("Backup Scheduler: Load scheduled jobs for the scheduler... ");
        int count=0;
        Connection dbConn = null;
        PreparedStatement pstmt_in = null;
        ResultSet rset_in = null;
        try {
            dbConn = dbModule.getConnection();
            // An element is eligible when it is not in the Planned lifecycle state, is
            // administratively Up or Reserved, and has a PE router, CE router or switch row whose
            // schedule policy is set and is not -none-.
            String sqlstr="lifecyclestate!='Planned' and CRModel#NetworkElement.adminstate in('Up','Reserved') and (" +
            " CRModel#NetworkElement.networkelementid in (select p.networkelementid from  v_Perouter p where CRModel#NetworkElement.networkelementid = p.networkelementid and p.schpolicyname is not null and p.schpolicyname!='-none-') "
            + " or CRModel#NetworkElement.networkelementid in (select c.networkelementid from  v_cerouter c where CRModel#NetworkElement.networkelementid = c.networkelementid and c.schpolicyname is not null and c.schpolicyname!='-none-') "
            + " or CRModel#NetworkElement.networkelementid in (select s.networkelementid from v_Switch s where CRModel#NetworkElement.networkelementid = s.networkelementid and s.schpolicyname is not null and s.schpolicyname!='-none-'))";
            NetworkElement[] nes = NetworkElement.findAll(dbConn, sqlstr);
            pstmt_in=dbConn.prepareStatement("select periodicity,startingtime, backupsnumber from v_schedulingpolicy where schedulingpolicyname=?");
            if (nes != null) {
                for (int i=0; i<nes.length;i++) {
                    Job job = new Job();
                    job.name=nes[i].getNetworkelementid();
                    job.wname="SaveRouterConfig";
                    job.params=nes[i].getNetworkelementid();
                    // The role decides which inventory bean holds the policy name. For any other
                    // role, schpolname keeps whatever value the new Job already had.
                    String role = nes[i].getRole();
                    if (role != null && role.equalsIgnoreCase("PE")) {
                        PERouter peBean = PERouter.findByPrimaryKey(dbConn, nes[i].getNetworkelementid());
                        job.schpolname = peBean.getSchpolicyname();
                    }
                    if (role != null && role.equalsIgnoreCase("CE")) {
                        CERouter ceBean = CERouter.findByPrimaryKey(dbConn, nes[i].getNetworkelementid());
                        job.schpolname= ceBean.getSchpolicyname();
                    }
                    if (role != null && (role.equalsIgnoreCase("AggregationSwitch") || role.equalsIgnoreCase("AccessSwitch"))) {
                        Switch sBean = Switch.findByPrimaryKey(dbConn, nes[i].getNetworkelementid());
                        job.schpolname= sBean.getSchpolicyname();
                    }
                    job.schedType=Job.SCHED_CALENDAR;
                    pstmt_in.setString(1, job.schpolname);
                    rset_in = pstmt_in.executeQuery();
                    // If the policy name matches several rows, each pass of the loop overwrites
                    // the fields, so the last row wins. The policy value is read as minutes and
                    // stored as seconds, e.g. 15 becomes 900, which the scheduler later multiplies
                    // by 1000 for milliseconds.
                    if (rset_in.next()) {
                        do {
                            job.periodicity=60*rset_in.getLong(1);
                            job.startingTime=rset_in.getTimestamp(2);
                            job.backupsnumber=rset_in.getInt(3);
                        } while (rset_in.next());    
                    }
                    Timestamp last = getLatestConfigDate(job);
                    // Moves a past start time forward when this policy backed up the element less
                    // than one period ago. Example: periodicity 3600, last backup at 10:00, now
                    // 10:20, start 09:00. Twenty minutes is under an hour, so the start becomes
                    // 11:00 and the job does not fire at once.
                    if (last != null) {
                        long currTime = System.currentTimeMillis();
                        if ((job.startingTime.getTime()<currTime)&&((currTime-last.getTime())<job.periodicity*1000)) {
                            job.startingTime=new Timestamp(last.getTime()+job.periodicity*1000);   
                        } 	
                    }
                    // Jobs with a period of zero or less are dropped. Each accepted job goes
                    // directly after checkDB, so the list holds jobs in reverse load order, ahead
                    // of any older tail.
                    if (job.periodicity>0) {
                        job.setNext(checkDB.next);
                        checkDB.setNext(job);
                        jobs.put(job.name,job);
                        count++;
                    } 		
                }
            }

        } catch(Exception e) {
            context.logError("Backup Scheduler: Exception loading scheduled jobs "+e.getMessage());
            terminate();
            return count;
        } finally {
            if (rset_in != null)
                rset_in.close();
            if (pstmt_in != null)
                pstmt_in.close();
            if (dbConn != null)
                dbConn.close();
        }
        return count;

    }

    /**
     * Main loop: sleep for checkDB's period, then walk the list once from checkDB. Due times are
     * only tested on these passes, so a job can run up to about 30 seconds after it becomes due.
     * Any exception ends the loop after terminate.
     */
    public void startPeriodicJobs() {
        context.logInfo("Backup Scheduler: Scheduler was started! ");
        try {
            Calendar calendar = Calendar.getInstance();
            long currTime;
            long interval = 0;
            while(checkingDB){
                Thread.sleep(checkDB.periodicity*1000);
                interval=calendarReloadInterval*1000;
                // calendarInterval keeps the window fixed for every calendar test during this
                // walk.
                long calendarInterval=interval;			  			  
                currTime=System.currentTimeMillis();
                calendar.setTimeInMillis(currTime);
                // executeCheckDB runs while the walk is on checkDB. A reload or terminate it
                // triggers therefore replaces checkDB.next before job = job.next, and the same
                // pass either continues over the new list or stops.
                Job job=checkDB;
                while (job != null) {
                    currTime=System.currentTimeMillis();
                    switch (job.schedType) {
                    case Job.SCHED_PERMANENT:
                        // With a 30-second sleep between passes and a 30-second period, the
                        // elapsed time is normally at least 30000 ms, so checkDB is polled on
                        // about every pass.
                        if ((job.started == null)||((currTime-job.started.getTime())>=job.periodicity*1000L)) {
                            job.started=new Timestamp(System.currentTimeMillis());
                            //run checkDB
                            if (job.name.equalsIgnoreCase("checkDB")) 
                                executeCheckDB(job);
                        }
                        break;

                    case Job.SCHED_CALENDAR:
                        // The job fires once its start time is less than calendarInterval (15000
                        // ms) ahead, and this includes any start time in the past. After that
                        // first run it switches to SCHED_INTERVAL and repeats every periodicity seconds,
                        // counted from started.
                        if ((job.startingTime!=null)&&(((job.startingTime.getTime()-currTime)<calendarInterval)))
                        {
                            // started marks this first run, and the SCHED_INTERVAL test afterwards
                            // measures from it.
                            job.started=new Timestamp(System.currentTimeMillis());
                            job.terminated=new Timestamp(-1);
                            job.executionNR++;	       
                            context.logInfo("Backup Scheduler: The scheduled start time for network element ID = " + job.params + " has been reached." + " Scheduling policy - " + job.schpolname);
                            buffer.enter(job);	
                            // From here the job repeats under SCHED_INTERVAL, first due one
                            // periodicity after started.
                            job.schedType=Job.SCHED_INTERVAL; 			
                        }	  
                        break;		

                    case Job.SCHED_INTERVAL:
                        // Example: periodicity 900 makes the job due once 900000 ms have passed
                        // since started, and it then fires on the next 30-second pass.
                        if ((job.started == null) ||((currTime-job.started.getTime())>=job.periodicity*1000)) {
                            job.started=new Timestamp(System.currentTimeMillis());
                            job.terminated=new Timestamp(-1);
                            job.executionNR++;
                            context.logInfo("Backup Scheduler: The scheduled periodic time for network element ID = " +
                            job.params + " has been exceeded."  + " Scheduling policy name is \"" + job.schpolname + "\".");
                            buffer.enter(job);
                        }
                        long delta=System.currentTimeMillis()+job.periodicity*1000-currTime;
                        if (delta<interval) interval=delta;
                        break;
                    }
                    job=job.next;
                }
            }
        } catch (Exception e) {
            context.logError("Backup Scheduler: Exception in start periodic jobs "+e.toString());
            terminate();
        }
    }

    /**
     * Unlinks job from the list and removes it from the map by name, matching list entries with
     * Job.equals. A job first after checkDB is unlinked directly; otherwise the scan looks for its
     * predecessor. A job not found in the list is still removed from the map.
     */
    public void removeJob(Job job) {
        if (job != null) {
            if (!job.equals(checkDB.next)) {
                Job job_temp=checkDB.next;
                while (job_temp!= null) {
                    if ((job_temp.getNext() != null ) && job_temp.getNext().equals(job) ) {
                        job_temp.setNext(job.getNext());
                        job.setNext(null);
                        break;
                    }
                    job_temp=job_temp.next;
                }
            } else {
                Job job_temp = checkDB.next.getNext();
                job.setNext(null);
                checkDB.next=job_temp;
            }	
            jobs.remove(job.name);
        }
    }

    /**
     * Returns true only when periodicity, wname, params, schpolname, startingTime and
     * backupsnumber all match. Every compared reference in both jobs must be non-null, because
     * compareTo throws otherwise.
     */
    private boolean compare(Job job1, Job job2) {
        if ( (job1.periodicity == job2.periodicity) && (job1.wname.compareTo(job2.wname)==0) &&
        (job1.params.compareTo(job2.params)==0) && (job1.schpolname.compareTo(job2.schpolname)==0) &&
        (job1.startingTime.compareTo(job2.startingTime)==0) &&
        (job1.backupsnumber == job2.backupsnumber) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the jobs attribute of the Scheduler object
     * 
     * @return The jobs value
     */
    public HashMap getJobs() {
        // Returns the live map, not a copy, so any change a caller makes affects the scheduler's
        // own lookups.
        return jobs;
    }

    /**
     * Sets the buffer attribute of the Scheduler object
     * 
     * @param b
     *          The new buffer value
     */
    public void setBuffer(JobsBuffer b) {
        // Must be called before any job fires or terminate runs, since both use the buffer without
        // a check.
        buffer=b;
    }

    /**
     * Reads every key and value from v_schsettings, then acts on them with stop taking priority
     * over reload. Delete is handled only as part of a reload. If the read fails, it logs and
     * terminates, yet the decisions below still run on the values held so far.
     */
    private void executeCheckDB(Job job) {
        Connection dbConn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String key="";
        try {
            dbConn = dbModule.getConnection();
            pstmt = dbConn.prepareStatement("select key, value from v_schsettings");
            rset = pstmt.executeQuery();
            if (rset.next()) {
                do {
                    key=rset.getString(1);
                    if (key.equalsIgnoreCase("stop")) {
                        stop = rset.getString(2);
                    } 
                    if (key.equalsIgnoreCase("reload")) {
                        reload = rset.getString(2);
                    }
                    if (key.equalsIgnoreCase("delete")) {
                        deleteJob = rset.getString(2);
                    } 
                } while (rset.next());
            }
        } catch (Exception e) {
            context.logError("Backup Scheduler: Exception: " +e.getMessage());
            terminate();
        } finally {
            if (rset != null) 
                try {
                    rset.close();
                } catch( SQLException e) { context.logError("Backup Scheduler: Exception in rset.close(): " + e.toString()); }
            if (pstmt != null) 
                try {
                    pstmt.close();
                } catch( SQLException e) { context.logError("Backup Scheduler: Exception in pstmt.close(): " + e.toString()); }
            if (dbConn != null)
                try {
                    dbConn.close();
                } catch (SQLException e) {e.printStackTrace();}
        }    
        // A running scheduler treats stop=false as no request, so a false value left in the table
        // after a start does not block the reload check.
        if (running && "false".equalsIgnoreCase(stop)) {
            stop=null;
        } 	
        // stop=true terminates only a running scheduler, and stop=false starts only a stopped one.
        // Any other non-null value does nothing on this pass.
        if (stop != null) {
            if (stop.equalsIgnoreCase("true")) {
                if (getRunning())
                    terminate();
            } else {
                if (stop.equalsIgnoreCase("false")){
                    if (!getRunning())
                        startScheduler();
                }
            }
        } else {
            // Reload acts only while the scheduler is running and only when stop is null or was
            // cleared just above.
            if ((reload != null)&& reload.equalsIgnoreCase("true") && getRunning()){

                // The delete branch removes each listed router and clears the delete key, but it
                // leaves reload set. On the next pass, delete reads back as null, so the full
                // reload below runs. If v_del_job is empty, only the delete key is cleared.
                if ((deleteJob != null)&& deleteJob.equalsIgnoreCase("true")){
                    String routerID="";
                    try {
                        // dbConn, pstmt and rset are reused here. The objects they held from the
                        // read above were already closed in its finally block.
                        dbConn = dbModule.getConnection();
                        pstmt = dbConn.prepareStatement("select routerID from v_del_job");
                        rset = pstmt.executeQuery();
                        if (rset.next()) {
                            do {
                                routerID=rset.getString(1);
                                // Each v_del_job row is deleted, and the delete key cleared,
                                // whether or not a job exists for that router ID, so rows with
                                // unknown IDs do not stay in the table.
                                if (getJobs().containsKey(routerID)) {
                                    PreparedStatement pstmt_in = null;
                                    PreparedStatement pstmt_del = null;
                                    removeJob((Job)getJobs().get(routerID));
                                    try {
                                        pstmt_in= dbConn.prepareStatement("update v_schsettings set value=? where key='delete'");
                                        pstmt_in.setString(1,null);
                                        pstmt_in.executeUpdate();
                                        pstmt_del = dbConn.prepareStatement("delete from v_del_job where routerID = ?");
                                        pstmt_del.setString(1,routerID);
                                        pstmt_del.executeUpdate();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (pstmt_in != null) {
                                            try{ 
                                                pstmt_in.close();
                                            }catch(SQLException e){context.logError("Backup Scheduler: Exception: " +e.getMessage());}
                                        }
                                        if (pstmt_del != null) { 
                                            try{  
                                                pstmt_del.close();
                                            }catch(SQLException e){context.logError("Backup Scheduler: Exception: " +e.getMessage());}  
                                        }
                                    }  
                                } else {
                                    PreparedStatement pstmt_in = null;
                                    PreparedStatement pstmt_del = null;
                                    try {
                                        pstmt_in= dbConn.prepareStatement("update v_schsettings set value=? where key='delete'");
                                        pstmt_in.setString(1,null);
                                        pstmt_in.executeUpdate();
                                        pstmt_del = dbConn.prepareStatement("delete from v_del_job where routerID = ?");
                                        pstmt_del.setString(1,routerID);
                                        pstmt_del.executeUpdate();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (pstmt_in != null) {
                                            try{ 
                                                pstmt_in.close();
                                            }catch(SQLException e){context.logError("Backup Scheduler: Exception: " +e.getMessage());}
                                        }
                                        if (pstmt_del != null) { 
                                            try{  
                                                pstmt_del.close();
                                            }catch(SQLException e){context.logError("Backup Scheduler: Exception: " +e.getMessage());}  
                                        }
                                    }                                      
                                }
                            } while (rset.next());
                        } else {
                            PreparedStatement pstmt_in = null;
                            try {
                                pstmt_in= dbConn.prepareStatement("update v_schsettings set value=? where key='delete'");
                                pstmt_in.setString(1,null);
                                pstmt_in.executeUpdate();
                            } finally {
                                if (pstmt_in != null) pstmt_in.close();
                            }
                        }
                    } catch (Exception e) {
                        context.logError("Backup Scheduler: Exception: " +e.getMessage());
                        terminate();
                    } finally {
                        if (rset != null) 
                            try {
                                rset.close();
                            } catch( SQLException e) { context.logError("Backup Scheduler: Exception in rset.close(): " + e.toString()); }
                        if (pstmt != null) 
                            try {
                                pstmt.close();
                            } catch( SQLException e) { context.logError("Backup Scheduler: Exception in pstmt.close(): " + e.toString()); }
                        if (dbConn != null)
                            try {
                                dbConn.close();
                            } catch (SQLException e) {e.printStackTrace();}
                    } 
                } else {

                    // Waits one second, then rebuilds the jobs from the inventory. A non-empty map
                    // means jobs are linked, so the map and list are both emptied first. With an
                    // empty map the list is left as it is and new jobs go in front of it.
                    synchronized(reloading) {
                        try {
                            Thread.sleep(1000);
                            if (jobs.isEmpty()) {
                                loadJobs();
                            } else {
                                jobs.clear();
                                checkDB.setNext(null);
                                loadJobs();
                            }
                            // The reload key is cleared once loadJobs returns, even when loadJobs
                            // failed internally and called terminate. A SQLException that escapes
                            // loadJobs skips this step and leaves the key set.
                            PreparedStatement pstmt_in = null;
                            try {
                                dbConn = dbModule.getConnection();
                                pstmt_in= dbConn.prepareStatement("update v_schsettings set value=? where key='reload'");
                                pstmt_in.setString(1,null);
                                pstmt_in.executeUpdate();
                            } catch (SQLException e) {
                                context.logError("Backup Scheduler: Exception: " +e.getMessage());
                            } finally {
                                if (pstmt_in != null) pstmt_in.close();
                                if (dbConn!= null) dbConn.close();
                            }
                        } catch (Exception e) {
                            context.logError("Backup Scheduler: Exception in scheduler run: " + e.getMessage());
                            e.printStackTrace();
                            terminate();
                        }
                        context.logInfo("Backup Scheduler: Reloading scheduled jobs.... ");
                    }
                }
            }
        }

    }

    /**
     * Returns the newest creationtime in v_backupref for this policy name and element ID. It
     * returns null when no backup matches, because max over no rows yields a single null, and also
     * when the query fails, after logging the error.
     */
    private Timestamp getLatestConfigDate(Job job) {
        Connection dbConn = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt_in = null;
        ResultSet rset = null;
        ResultSet rset_in = null;
        Timestamp last = null;
        try {
            dbConn = dbModule.getConnection();
            pstmt=dbConn.prepareStatement("select max(creationtime) from v_backupref where createdby=? and eqid=?");
            pstmt.setString(1,job.schpolname);
            pstmt.setString(2,job.params);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                last=rset.getTimestamp(1);
            }	       
        }  catch (SQLException e) {
            context.logError("Backup Scheduler: Exception: " +e.getMessage());
        } finally {
            if (rset != null)
                try { 
                    rset.close();
                } catch (SQLException e) { e.printStackTrace(); }
            if (pstmt != null)
                try {
                    pstmt.close();
                } catch (SQLException e) { e.printStackTrace();}
            if (dbConn!= null)
                try {
                    dbConn.close();
                } catch(SQLException e) { e.printStackTrace(); }

        }
        return last;
    }

}
