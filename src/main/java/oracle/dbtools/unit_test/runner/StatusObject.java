/*
 * Carries the outcome of one test step: status, message, coverage flag, an optional return id, and
 * debug text that grows by appending. A built-in timer records the first begin time and the last
 * end time as formatted strings. It also adds up the milliseconds of each beginTimer/endTimer
 * pair, and ResultsWriter binds these values as START_TIME, END_TIME and DURATION.
 */
package oracle.dbtools.unit_test.runner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StatusObject 
{
    private String status = null;
    private String message = null;
    private String debug = null;
    private String ret_id = null;
    private boolean coverage = false;
    
    public String getReturn() { return ret_id; }
    public void setReturn(String ret) { ret_id = ret; }
    
    public String getMessage() { return message; }  
    public String getStatus() { return status; } 
    public String getDebug() { return debug; } 
    public boolean getCoverage() { return coverage; } 
   
    public StatusObject( String status, String message, boolean coverage )
    {
        this.status = status;
        this.message = message;
        this.coverage = coverage;
    }

    public void setMessage( String message )
    { this.message = message; }
    
    /**
     * Each later call adds a newline and then the new text, so the debug text keeps every message
     * in call order.
     */
    public void addDebug( String msg )
    {        
        if ( debug == null )
        { debug = new String(msg); }
        else
        { debug += "\n" + msg; }
    }
    
    public void setStatus( String status )
    {
        this.status = status;
    }
    
    public void setCoverage (boolean coverage )
    {
        this.coverage = coverage;
    }
    
    /** Timer **/
    private final static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"); 
    private long start_time = 0;
    private String  begin = null;
    private String  end = null;
    private Float  dur = null;
    
    /**
     * Only the first call sets the begin string; every call resets start_time, so pauses between
     * pairs are not counted in the duration.
     */
    public void beginTimer()
    {
       Calendar calendar = Calendar.getInstance();
       // keep the time of the first start only
       if(begin == null)
       { begin = sdf.format(calendar.getTime());  }
       start_time = calendar.getTimeInMillis();
    }
    
    /**
     * Adds the time since the last beginTimer to the duration. For example, pairs of 150 ms and
     * 200 ms give 350.0, and end holds the time of the second stop.
     */
    public void endTimer()
    {
        Calendar calendar = Calendar.getInstance();
        end = sdf.format(calendar.getTime());
        if ( dur == null )
        { dur = (float)(calendar.getTimeInMillis() - start_time); }
        else
        { dur+= calendar.getTimeInMillis() - start_time; }
    }
    
    public String getBeginTime()
    {  return begin; }
    
    public String getEndTime()
    {  return end; }
    
    public Float getDuration()
    {  return dur; }
}
