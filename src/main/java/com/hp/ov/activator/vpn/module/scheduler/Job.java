package com.hp.ov.activator.vpn.module.scheduler;

import java.sql.Timestamp;

/**
 * This Workflow Job represents a job that can run a Workflow at a specific
 * time or repeatedly at intervals of time.
 */

public class Job {

    String name;

    String wname;

    String params;    
    
    String schpolname;
           
    int backupsnumber;
    
    /**
     * Only checkJobExecutionNR changes this count. It decrements it each time the pruning branch
     * runs, even when nothing is deleted.
     */
    int executionNR = 0;
       
    // Initially, the job is ready to be executed.
    final static int STATE_READY = 0;

    // Indicates that the job is being executed.
    final static int STATE_RUNNING = 1;

    // Indicates that the job has finished successfully.
    final static int STATE_FINISHED = 2;

    // Indicates that the job has failed.
    final static int STATE_FAILED = 3;

    // Indicates that that Workflow is cancelled.
    final static int STATE_CANCELLED = 4;

    // The current job state
    int state;

    // The moment of time when this job has started
    Timestamp started;

    // The moment of time when this job has terminated
    Timestamp terminated;

    // Indicates how often the job have to be executed. periodicity is in
    // milisecond
    long periodicity;

    // starting time of the jobs execution
    Timestamp startingTime;

    // The schedule type for this Job
    int schedType;

    /**
     * Link to the following job, so jobs can be chained as a singly linked list through setNext
     * and getNext.
     */
    Job next;

    final static int SCHED_PERMANENT = 1;

    final static int SCHED_CALENDAR = 2;

    final static int SCHED_INTERVAL = 3;

    final static int SCHED_DAY_HOUR = 4;

    /**
     * New jobs default to calendar scheduling. JobsBuffer switches its filler job to
     * SCHED_PERMANENT so that startJob never runs it.
     */
    Job() {
    	this.schedType = SCHED_CALENDAR;
    }

    protected void setNext(Job list) {
        next = list;
    }

    public final String getJobName() {
        return name;
    }

    protected Job getNext() {
        return next;
    }

}
