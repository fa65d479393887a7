package com.hp.ov.activator.vpn.module.scheduler;

import com.hp.ov.activator.mwfm.InternalWFManager;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.vpn.backup.ConfigLine;
import com.hp.ov.activator.vpn.inventory.ISP;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * The JobExecuter Module executes jobs that have been added to the JobBuffer
 * by the Scheduler module.
 * This module will take jobs from the JobBuffer, it will start the job and 
 * subsequently it will wait for the next job
 */

public class JobExecuter extends WorkflowManagerModule implements Runnable {

    private static final long serialVersionUID = 42L;

    /**
     * The Workflow Manager interface obtained when the module is initialized
     */
    private InternalWFManager wfm;

	/**
	 * Jobs which needs to be executed by the Job Executer
	 */
	private JobsBuffer buffer;

	/**
	 * Scheduler instance
	 */
	private Scheduler scheduler;
	
	/**
	 * Listener thread
	 */

	private Thread listeningThread = null;
	
	/**
	 * Name of the database module.
	 */

	private String sDatabase;
	
	public static final String DB = "db_module";
	
	/**
	 * The DB Module
	 */
	private DatabaseModule dbModule;
	
	private	 String dirtyFlag = "";
	
	private   boolean checkTimestamp = true;
	

    @Override
    public void init(HashMap params) throws WFConfigException, WFException {
    	super.init(params);
        this.sDatabase = (String) params.get(DB);
        if (this.sDatabase == null) {
        	throw new WFConfigException("parameter " + DB + " is mandatory");
        }
        this.dbModule = (DatabaseModule) this.context.getModule(this.sDatabase);
        this.wfm      = (InternalWFManager) this.context.getRemoteInterface();
        
        // get the jobsBuffer instance
        this.buffer = new JobsBuffer(10);
        // The argument 10 is ignored, so the buffer keeps BUFFER_SIZE (5) slots. The context lets
        // the buffer log wait interruptions instead of printing them.
        this.buffer.setContext(this.context);
        
        // The buffer and dbModule must already be set, because both threads start using them at
        // once.
        startExecuter();
        
    }

    /*
     * Called from Workflow Manager when the configuration for this module is
     * modified.
     * 
     * @param params The new module parameters.
     * @throws WFConfigException If the reconfiguration fails.
     */
    public boolean reconfigure(HashMap params) 
    throws WFConfigException {
    	context.logInfo("Reconfiguring with params JobExecuter" + params);
        // extract db
        if(params.containsKey(DB)) {
		    String oldDB = this.sDatabase;		
            // An empty or null new value keeps the previous database name. This method always
            // returns true.
            setDb((String)params.get(DB));
		    //keep the old value
		    if (this.sDatabase == null || this.sDatabase.equals("")) {
			    this.sDatabase = oldDB;
            }
    	}
        return true;
    }
    

	private void setDb(String sDatabase) {
		this.sDatabase = sDatabase;
	}
	
	private String getDb() {
		return sDatabase;
	}
	
	private void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}
	
    
    /**
     * Stops the scheduler and the executer thread.
     */
    public void shutdown() {
        this.scheduler.terminate();
    	this.scheduler.checkingDB = false;
    	listeningThread.interrupt();
    }

	/**
	 * Check the state of the listener thread by looking if the thread id is alive.
	 */
	public boolean isActive(){
		return (this.listeningThread == null) ? false : this.listeningThread.isAlive();
	}
	
	
	/**
	 * Sets the jobs buffer.
	 * @param b
	 */
	public void setBuffer(JobsBuffer b) {
		buffer = b;
	}
    
    /**
     * This method should be invoked when the module is started
     * it will start the scheduler and the executer in new threads.
     * 
     */
    public void startExecuter() {
    	//creates and starts a new Scheduler Thread.
    	this.setScheduler(new Scheduler(this.context, this.dbModule));
    	// The scheduler must get the buffer before its thread starts, so it fills the same buffer
    	// this executer drains.
    	this.scheduler.setBuffer(buffer);
    	Thread schThread = new Thread(this.scheduler);
    	schThread.start();
    	listeningThread = new Thread(this);
    	listeningThread.start();
    }
    
    /**
     * Execute the job from the buffer
     * When buffer empty, will suspend.
     */
    @Override
    public void run() {
    	
        // Only SQLException is caught in this loop. Any other exception thrown out of startJob
        // ends this thread, and so does an interrupt from shutdown.
        while (!Thread.currentThread().isInterrupted()) {
        	//pause briefly before taking the next job
        	JobsBuffer.napping();
            // Blocks while the buffer is empty. It may return the SCHED_PERMANENT filler job,
            // which startJob skips.
            Job job = buffer.remove();
            //if a job has been removed it has to start.
            try {
                startJob(job);
            } catch (SQLException e) {
                context.logError("Backup Scheduler: SQL Exception: " + e.toString());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Starts the workflow only for INTERVAL or CALENDAR jobs that are neither RUNNING nor
     * CANCELLED. Old backups are pruned first, then the workflow is started with the equipment's
     * latest dirty flag, the host address and the memory type.
     */
    void startJob(Job job) throws SQLException {

    	Connection connection = null;
    	PreparedStatement ps = null;
    	ResultSet rset = null;
    	String sHPSAAddress = null;
    	
    	//only INTERVAL and CALENDAR jobs which are not RUNNING or CANCELLED are started
        if (job.state != Job.STATE_RUNNING  &&
                (
            	 job.schedType == Job.SCHED_INTERVAL ||
            	 job.schedType == Job.SCHED_CALENDAR
                )
            &&
            job.state != Job.STATE_CANCELLED){
        	
        	//started state
    		job.state = Job.STATE_RUNNING;
    		
    		InternalWFManager mgr = (InternalWFManager) context.getRemoteInterface();
    		if (mgr == null) {
    			context.logError("Backup Scheduler: No instance of WorkflowManager " + wfm);
    			// The job stays RUNNING in this branch, so it is never started again.
    			scheduler.terminate();
    		} else {
		   try{
			   // Pruning uses its own connection and swallows its errors, so a failure here never
			   // blocks the new backup.
			   checkJobExecutionNR(job);

				connection = dbModule.getConnection();

				
	    	    // dirty flag of the latest configuration of the equipment
	    	    ps = connection.prepareStatement("select dirtyflag from v_equipmentconfiguration where equipmentid=? and timestamp = (select max(timestamp) from v_equipmentconfiguration where equipmentid=?)");
	    	    // job.params is used as the equipment ID throughout.
	    	    ps.setString(1, job.params);
	    	    ps.setString(2, job.params);
                rset = ps.executeQuery();
	            if (rset.next()) {
	            	// The last row wins when several configurations share the newest timestamp.
	            	// With no rows the flag is reset to "".
	            	do {
	            		dirtyFlag = rset.getString(1);
	            	} while (rset.next());
	            } else {
	                dirtyFlag = "";
	            }
				// If the ISP record has no IP, the local host address is used instead.
				ISP isp = ISP.findByIdname(connection, "ISPID");
				sHPSAAddress = isp.getIp();
				if ((sHPSAAddress == null) || sHPSAAddress.equals("")) {
					InetAddress localNetIP = InetAddress.getLocalHost();
					sHPSAAddress = localNetIP.getHostAddress();
				}
				// This is null when no memory type is found or the lookup fails, and it is passed
				// on as null.
				String memoryType = getMemoryType(job.params);
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("hpip_hostname", sHPSAAddress);
                parameters.put("neId", job.params );
                parameters.put("retrieval_method", "SCHEDULED_BACKUP");
                parameters.put("memory", memoryType);
                parameters.put("created_by", job.schpolname);
                parameters.put("dirtyflag", dirtyFlag);
                parameters.put("checkTimestamp", checkTimestamp);
                mgr.startJob(job.wname, parameters);
        		context.logInfo("Backup Scheduler: The scheduled job for network element ID = " + job.params + " started at " + job.started + ". Scheduling policy name is \"" + job.schpolname + "\".");
	    	} catch (Exception e) {
	    		context.logError("Backup Scheduler: Exception: " + e.toString());
			    e.printStackTrace();
	    	} finally {
	    		if (rset != null) {rset.close();}
	    		if (ps != null) {ps.close();}
	    			if (connection != null) {connection.close();}
	    	}
			// The job is marked FINISHED even if the try block failed, so it can be started again.
			// If a close in the finally block throws, this is skipped and the job stays RUNNING.
			endJob(job, Job.STATE_FINISHED);
    		}
    	}
   	}
    
    synchronized void endJob(Job job, int state) {
    	
    	job.state = state;
    	job.terminated = new Timestamp(System.currentTimeMillis());
    }
    /**
     * if backup executions number for equipment has reached backups number stored in DB
     * oldest backups will be deleted from DB
     * @param job
     */
	private void checkJobExecutionNR(Job job) {

		    PreparedStatement ps_del = null;
			PreparedStatement ps_select = null;
			PreparedStatement ps_count = null;
			ResultSet rs_select = null;
			ResultSet rs_count = null;
			Connection dbConn = null;
			String ref_delete;
			String select;
			String config_delete;
			int actual_backupsnumber = 0;
		try {
			// Get a connection to the database
			dbConn = dbModule.getConnection();	
			ps_select = dbConn.prepareStatement("select count(*) from v_backupref where eqid=? and retrievalname='SCHEDULED_BACKUP'");
			ps_select.setString(1, job.params);
			rs_select = ps_select.executeQuery();				
			if (rs_select.next()) {
				actual_backupsnumber = rs_select.getInt(1);
			}
			// Pruning starts once the stored scheduled backups reach backupsnumber. With 3 stored
			// and backupsnumber 3, the query below selects nothing.
			if(actual_backupsnumber >= job.backupsnumber){	
				//select=backup references creation times for equipment ID and for retrieval name 'SCHEDULED BACKUP'
				select = "select creationtime,configtime from v_backupref where  retrievalname='SCHEDULED_BACKUP' and  eqid = ? and creationtime in(" +
						"select creationtime from v_backupref A where  eqid = ? and retrievalname='SCHEDULED_BACKUP' and ?<=(select count(*) from v_backupref B where A.creationtime<B.creationtime and " +
						" eqid=? and retrievalname='SCHEDULED_BACKUP'" +
						"))";
				// Selects references with at least backupsnumber newer ones, keeping the newest
				// backupsnumber. With 4 stored and backupsnumber 3, only the oldest is selected.
				// Equal creation times do not count as newer.
				rs_select.close();
				ps_select.close();
				ps_select = dbConn.prepareStatement(select);
				ps_select.setString(1, job.params);
				ps_select.setString(2, job.params);
				ps_select.setInt(3, job.backupsnumber);
				ps_select.setString(4, job.params);
				rs_select = ps_select.executeQuery();
				
				//here we store referenced config lines
				HashMap<Integer,ConfigLine> hm = new HashMap<Integer,ConfigLine>();
				ConfigLine cl;
				int i = 0;
				int count = 0;
				//for each backup reference determine if is not referenced by another backup (configtime count=1)
				while (rs_select.next()){
					// A count of 1 means this backup is the only scheduled reference to its
					// configuration snapshot, so the snapshot becomes a deletion candidate.
					ps_count = dbConn.prepareStatement("select count(*) from v_backupref where retrievalname='SCHEDULED_BACKUP' "+
							" and configtime=? and eqid=?");
					ps_count.setTimestamp(1, rs_select.getTimestamp(2));
					ps_count.setString(2, job.params);
					rs_count = ps_count.executeQuery();						
					while (rs_count.next()) {
						count = rs_count.getInt(1);
						if(count == 1){											
							cl = new ConfigLine();
							cl.setEquipmentID(job.params);
							cl.setTimestamp(rs_select.getTimestamp(1));
							cl.setConfigTime(rs_select.getTimestamp(2));
							// Keys run from 0 without gaps, so the loop below can walk 0 to
							// size-1.
							hm.put(i, cl);
							i++;				
						}
						count = 0;
					}
					
					rs_count.close();
					ps_count.close();
				}
					
				//here we delete the oldest backup references beyond the configured backups number
				ref_delete = "delete from v_backupref where retrievalname='SCHEDULED_BACKUP'  and eqid = ? and creationtime in(" +
						"select creationtime from v_backupref A where   eqid = ? and retrievalname='SCHEDULED_BACKUP' and ?<=(select count(*) from v_backupref B where A.creationtime<B.creationtime " +
						" and eqid = ? and retrievalname='SCHEDULED_BACKUP'" +
						"))";	
				// References are deleted before configuration lines, so the 0= guard below no
				// longer counts them.
				ps_del = dbConn.prepareStatement(ref_delete);
				ps_del.setString(1, job.params);
				ps_del.setString(2, job.params );
				ps_del.setInt(3, job.backupsnumber);	
				ps_del.setString(4,job.params);
				ps_del.executeUpdate();

				if(!hm.isEmpty()) {
					// This pattern must match the 'yyyy.mm.dd hh24:mi:ss' mask, so fractional
					// seconds are dropped.
					SimpleDateFormat sf=new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");	
					for( int j=0;j<hm.size(); j++){		
						cl = hm.get(j);						
						//deletes every config line which is no longer referenced by a backup
						config_delete = "delete from v_equipmentconfiguration where equipmentid=? and timestamp=to_date(?,'yyyy.mm.dd hh24:mi:ss') and 0=" +
								"(select count(*) from v_backupref where configtime=to_date(?,'yyyy.mm.dd hh24:mi:ss') and eqid=?)";
						// This guard counts references of every retrieval name, so a snapshot
						// still used by a non-scheduled backup is kept.
						ps_del.close();
						ps_del = dbConn.prepareStatement(config_delete);
						ps_del.setString(1, cl.getEquipmentID());
						ps_del.setString(2, sf.format(cl.getConfigTime()));
						ps_del.setString(3, sf.format(cl.getConfigTime()));
						ps_del.setString(4,cl.getEquipmentID());
						ps_del.executeUpdate();
						
					}
				}
				
				job.executionNR--;
				
			}
		} catch (Exception e) {
			// All failures are only logged here. startJob goes on to start the backup regardless.
			context.logError("Backup Scheduler: Exception deleting extra configs from DB: " + e.getMessage());
		} finally {
			if(ps_del != null)try{ps_del.close();}catch (SQLException e) {e.printStackTrace();}
			if(ps_select != null)try{ps_select.close();}catch (SQLException e) {e.printStackTrace();}
			if(ps_count != null)try{ps_count.close();}catch (SQLException e) {e.printStackTrace();}
			if(rs_select != null)try{rs_select.close();}catch (SQLException e) {e.printStackTrace();}    				
			if(rs_count != null)try{rs_count.close();}catch (SQLException e) {e.printStackTrace();}    		
			if(dbConn != null)try {dbConn.close();}catch (SQLException e) {e.printStackTrace();}
		}
	}

	/**
	 * returns the target memory associated with the scheduler network element family
	 * @param neID network element ID
	 * @return target memory
	 */
	private String getMemoryType(String neID) {
		
		// Returns null when the element has no matching memory type or the query fails.
		String memoryType = null;
		Connection dbConn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			// Get a connection to the connectionPool
			dbConn = dbModule.getConnection();
			// find equipment type
			String sqlStr = "select memorytype from v_memorytypes where targettype='startup' and type = " +
					"(select e.elementtypegroupname " +
					"from cr_networkelement n, cr_elementtype e ," +
					" cr_elementtypegroup g " +
					" where n.networkelementid = ? " +
					"and n.elementtype=e.type and g.name=e.elementtypegroupname" + 
					")";
			pstmt = dbConn.prepareStatement(sqlStr);
			pstmt.setString(1, neID);
			rset = pstmt.executeQuery();
			if (rset.next()) {
				//the last target memory found for the equipment type is used
				do {
					memoryType = rset.getString(1);
				} while (rset.next());
			}
		} catch (SQLException e) {
			context.logError("Backup Scheduler: Exception in getting target memory for equipment: " + e.getMessage());
		} finally {
			if (rset != null) {try {rset.close();} catch (SQLException e) {e.printStackTrace();}}
			if (pstmt != null) {try {pstmt.close();} catch (SQLException e) {e.printStackTrace();}}
			if (dbConn != null) {try {dbConn.close();} catch (SQLException e) {e.printStackTrace();}}
		}
		return memoryType;
	}
}
