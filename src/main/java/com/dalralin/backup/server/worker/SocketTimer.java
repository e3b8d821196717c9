package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.om.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/*

 A very simple network timeout mechanism.
  (AKA:  the world's simplest timer)

 The Timer monitors the socket connection given to it.

 The last valid socket read or write is the mark of a good connection.
 (The Timer does not care about message content)

 After the last valid read/write call, the connection is assumed
 good for the network timeout.  This time can be extended with the reset()
 call.

 @see Object#notify()
 @see Object#wait()
 @see Socket

*/
public class SocketTimer extends Thread
{
	private static final Logger logger = LoggerFactory.getLogger(SocketTimer.class); 
	
	@I18NMessage(value = "Socket timeout cause (task interrupted)")
	public static final String SOCKET_TIMEOUT_TASK_INTERRUPTED = "Messages.Main.socket-timeout-task-interrupted"; 
	@I18NMessage(value = "Socket timed out after waiting for more than {0} seconds to read/write")
	public static final String SOCKET_TIMEOUT = "Messages.Main.socket-timeout-read";
	
    /**
     * Step size for both the sleep and the elapsed-time count, so a timeout fires up to about one
     * step after the limit.
     */
    protected static long check_timeout_rate_milis = 1000;	//check every second
    
    private long networkTimeoutMilis;			//current timeout amount
    private long timeElapsed;		//milis
    private SocketChannel sockC;		//socket connection being watched

    //
    //	Variables for handling thread states
    //
    private boolean threadSuspended;
    private boolean threadKill;
    // if exitSignal == true -- when the timer goes off,
    //  the connection is closed without setting errorMsg.
    private boolean exitSignal;

    //
    //	Variables to send information back
    //	to the main worker
    //
    private String errorMsg;
    private boolean isError;
    private TaskSignal signal;

    public SocketTimer(long timeoutMilis, SocketChannel sockC,TaskSignal signal) {

	networkTimeoutMilis = timeoutMilis;
	timeElapsed=0;
	this.sockC = sockC;
	threadSuspended = true;
	threadKill = false;
	isError=false;
	exitSignal=false;
	// Left empty, not null, so getErrorMessage() never returns null before a timeout.
	errorMsg=new String();
	this.signal=signal;
    }

    private void setErrorMessage(String msg) {

	errorMsg = msg;

    }//end of setErrorMessage()

    //	Returns whether or not the Timer
    //  timed out, after the last reset() call
    public boolean isError() {

	return isError;

    }//end of isError()
    public boolean isExitSignalSet(){
    	return exitSignal;
    }

    public String getErrorMessage() {

	return errorMsg;

    }//end of getErrorMessage()

    //	Restarts the After-Last-Call timing
    //	mechanism, so that the Timer does not
    //	time out in networkTimeoutMilis milis
    //	from now.
    public synchronized void reset() {

	timeElapsed = 0;

    }//end of reset()

    //	Kills this thread
    public synchronized void killTimer() {

	threadKill = true;
	// Resuming wakes a suspended timer so that its loop can see threadKill and exit.
	resumeTimer();

    }//end of killTimer()

    //	Stops the timer
    public synchronized void stopTimer() {

	threadSuspended = true;

    }//end of stopTimer()

    //	Resumes the timer, after a stopTimer()
    //	call.  Like reset(), it restarts the
    //	After-Last-Call timeout mechanism.
    public synchronized void resumeTimer() {

  // Resuming restarts the elapsed count, so time spent stopped never counts toward the timeout.
  timeElapsed=0;
  threadSuspended = false;
	notify();

    }//end of resumeTimer()


	public synchronized void setTimeOut(long milis) {

	this.networkTimeoutMilis = milis;

    }//end of setTimeOut()

    public synchronized void setTaskSignal(TaskSignal sig){
    	signal = sig;
    }
    private void exitTimeout() {
    	exitSignal=true;
    }
    private void timeout() {
    	// An interrupt exit already holds the interrupt message, so it is not replaced with the
    	// timeout message. The socket is closed either way, which forces any blocked read or write
    	// to fail.
    	if (!exitSignal)
    		setErrorMessage(logger.getMsgString(SOCKET_TIMEOUT, (this.networkTimeoutMilis/1000L)));
		isError=true;
		try{
	    	sockC.close();
		}
		catch(java.io.IOException e) {
			//Exception e ignored
		}
    }//end of timeout()

    @Override
    public void run() {

	while(true) {

	    //	Check for interruption every
	    //	check_timeout_rate_milis
		
	    try {
			Thread.sleep(SocketTimer.check_timeout_rate_milis);
			// A task interrupt does not close the socket here. It sets exitSignal, and the timeout
			// check below then closes the socket on this same pass.
			if (signal != null && !this.exitSignal && signal.hasInterrupt()) {
				// Task was interrupted
				this.setErrorMessage(logger.getMsgString(SOCKET_TIMEOUT_TASK_INTERRUPTED));
				this.exitTimeout();
			} else if (!this.exitSignal && this.threadSuspended) {
				synchronized(this) {
		      // The wait also ends on task interrupt, but only when something calls notify; a
		      // plain interrupt while suspended goes unnoticed until resumeTimer() or killTimer().
		      while ( threadSuspended && (signal == null || !signal.hasInterrupt()) )
				  wait();
				}
			}
			// A kill exits without closing the socket.
			if (threadKill)
			{
				break;
			}
			
	    }
		catch (InterruptedException e) {

		    // A thread interrupt skips the elapsed-time step unless an exit is already pending, in
		    // which case the socket is still closed below.
		    if (!this.exitSignal)
				continue;
		}



	    synchronized(this) {
				timeElapsed += SocketTimer.check_timeout_rate_milis;

				// Strictly greater than the limit: with a 5000 ms timeout, it fires on the sixth
				// one-second step after the last reset.
				if (exitSignal || timeElapsed > networkTimeoutMilis) {
		    		timeout();
		    		break;
				}

	    }//end of synchronized
	}//end of while(true)
    }//end of run()

}//end of class SocketTimer
