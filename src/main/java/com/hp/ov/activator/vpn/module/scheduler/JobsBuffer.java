package com.hp.ov.activator.vpn.module.scheduler;

import com.hp.ov.activator.mwfm.engine.module.ModuleContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class maintains the jobs buffer
 * it encapsulates the action made on the buffer: enter(add), 
 * remove (getJob)
 */
public class JobsBuffer 
 {


  /**
   * The sleep time between the attempts to start jobs
   * (Expressed in seconds)
   */
  private static final int NAP_TIME=5;
  /**
   * Capacity is fixed at 5. Neither the constructor argument nor setBufferSize changes it.
   */
  private int BUFFER_SIZE = 5;
   
  private int count;
  private int in;
  private int out;
  private Vector<Job> buffer;
  /**
   * Filler job placed in every empty slot. Its SCHED_PERMANENT type makes startJob ignore it.
   */
  Job nothing;
  private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm a");
  private ModuleContext context;
  
  /**
   * Creates the buffer; its size is always BUFFER_SIZE
   */
 public JobsBuffer(int c) {
	 //we don't want a buffer of 0
	 if(c==0)c++;
	 count=0;
	 in=0;
	 out=0;
	 buffer = new Vector<Job>();
	 nothing = new Job();
	 nothing.schedType = Job.SCHED_PERMANENT;
	 //to execute a job has to be a non null value in the buffer
	 for(int i=0; i<BUFFER_SIZE ; i++) {
		 buffer.add(i, nothing);
	 }
}
  
  public void setBufferSize(int c) {
	 // the buffer size is fixed
  }
  
  public int getBufferSize() {
	  return this.BUFFER_SIZE;
  }
  
  public Vector getBuffer() {
	 return this.buffer;
  }
  
  /**
   * Refills the slots with the filler so that elementAt(out) never meets a missing index,
   * empties the count and wakes a producer that waits on a full buffer.
   */
  public synchronized void clearBuffer() {
	  this.buffer.clear();
	  count=0;
	  in=0;
	  out=0;
	  notify();
		 for(int i=0; i<BUFFER_SIZE ; i++) {
			 buffer.add(i, nothing);
		 }
  }
  
  public void setContext(ModuleContext context){
	  this.context = context;
  }
  
  /*
   * Causes the calling thread to suspend execution
   * for an interval no longer than NAP_TIME seconds
   */
  public static void napping() {
    // Gives 0 to 4 whole seconds, because Math.random() is below 1. For example, 0.9 * 5 = 4.5
    // truncates to 4.
    int sleepTime = (int)(NAP_TIME * Math.random());
    
    try {
        Thread.sleep(sleepTime*1000);
    } 
    catch (InterruptedException x) {
        // keeps the interrupt, so the caller sees it
        Thread.currentThread().interrupt();
    }  
}

  /**
   * Adds a new Job to the buffer.
   * If the buffer is full, the calling thread is suspended. 
   * When a thread executes a call to wait, it suspends until
   * it is notified by another thread. An interrupted wait returns without adding the job.
   */
  public synchronized void enter(Job job) {

    // The producer waits while 5 entries are pending.
    while (count == BUFFER_SIZE) {
      try {
        wait();
      } catch  (InterruptedException e) {
    	  if (context != null)
    		context.logError("Backup Scheduler: Exception: " + e.toString());
    	  else System.out.println(sdf.format(new Date()) +
  				": Backup Scheduler Exception: "+e.toString());
    	  Thread.currentThread().interrupt();
    	  return;
      }
    }

    count = count + 1;
    
    //overwrite the existing job instead of adding a new one under same field
    if(buffer.contains(job)){
    	// Vector.indexOf uses equals, which Job does not override, so this finds the same object.
    	// The old slot becomes filler, but count still grows, so the remover later takes that
    	// filler.
    	int i = buffer.indexOf(job);
    	buffer.set(i, nothing);
    }

    // Circular index: with in = 4 the next slot is 0.
    buffer.set(in, job);
    in = (in + 1) % BUFFER_SIZE;

    // The producer and the consumer share this monitor, so this wakes the waiting side.
    notify();
  }

  /**
   * Removes a job from the buffer.
   * If the buffer is empty, the calling thread is
   * suspended. When a thread executes a call to wait, it suspends until
   * it is notified by another thread. An interrupted wait returns the filler job.
   */
  public synchronized Job remove() {
    while (count == 0) {
      try {
        wait();
      } catch (InterruptedException e) {
    	  if (context != null)
    		context.logError("Backup Scheduler: Exception" + e.toString());
	    else System.out.println(sdf.format(new Date()) + ": Backup Scheduler Exception:" + e.toString());
    	  Thread.currentThread().interrupt();
    	  return nothing;
      }
    }
    count = count - 1;
    
    if (!buffer.isEmpty()) {
	    Job job = buffer.elementAt(out);
	    
	    // The taken slot is reset to the filler so the job is never returned twice.
	    buffer.setElementAt(nothing, out);
	    out = (out + 1) % BUFFER_SIZE;
	
	    notify();
	    return job;
    }
    else return nothing;
  }
 
}
