package estimate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/** Another example of a DateWindow class used to walk day based periods.
 *
 */
public class DayPeriod implements DateWindow {
    String startDate= "1999-01-01";
    String currentDate= "1999-01-01";
    String endDate= "2000-02-01";
    String convertedDate = "2000-01-02";
    String dayThreshold = "01";
    GregorianCalendar calendar = new GregorianCalendar();
    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");

    static Logger log=Logger.getLogger(DayPeriod.class.getName());

    /**
     * Dates are yyyy-MM-dd strings and are compared as text.
     */
    public void initialize(String s_day,String e_day,String c_day) {
        startDate=s_day;
        currentDate=c_day;
        endDate=e_day;
    }

    public void setPeriod( String limit ) {
        this.dayThreshold = limit;
    }

    public void setStep( String limit ) {
        this.dayThreshold = limit;
    }

    public String getCurrentDate( ) {
        return this.currentDate;
    }

    public String advanceDate( ) {
    	//advance to the next month but keep the day of the month constant
        String newDate= "";
        String finishStringEOM="";
        // e.g. 1999-01-01  to  1999-02-01
        try {
            // Adds two months, takes the first day and steps back one day to find the last day of
            // the following month. E.g. "1999-01-31" gives end of month 1999-02-28. The day is the
            // threshold day, so a month shorter than it gets its last day and the next keeps it.
            int day=Integer.valueOf(dayThreshold).intValue() ;
            Date javaDate = formatter.parse(currentDate) ;
            calendar.setTime( javaDate );
            int addMonthNum = 2 ;
            
            calendar.add(Calendar.MONTH,addMonthNum) ;
            Date finishDate = calendar.getTime() ;
            String finishString=formatter.format(finishDate);
            
            newDate = finishString.substring(0,8)+"01";
            javaDate = formatter.parse(newDate) ;
            calendar.setTime( javaDate );
            calendar.add(Calendar.DATE,-1);
            finishDate = calendar.getTime( );
            finishStringEOM = formatter.format(finishDate);

            //it's even worse if the dayThreshold of currentDate larger than the day of finishString
            if(day<=Integer.valueOf((finishStringEOM.substring(8))).intValue()){
            	if(day<10)
                	this.currentDate = finishStringEOM.substring(0,8)+"0"+new Integer(day).toString();
            	else
            		this.currentDate = finishStringEOM.substring(0,8)+new Integer(day).toString();
            }
            else{
            	this.currentDate = finishStringEOM;
            }
            
        } catch( Exception e ) {
        }
        return this.currentDate;
    }

    public String getStartDate( ) {
        return this.startDate;
    }

    public String getEndDate( ) {
        return this.endDate;
    }

    /**
     * Moves to the threshold day in maxDate's month if already reached, e.g. threshold 10 and
     * "2000-03-15" gives "2000-03-10".
     */
    public String setMaxDate( String maxDate ) {
        //put the day threshold into the month of maxDate, or into an earlier month if it has not been reached yet
        int md=Integer.valueOf(maxDate.substring(8)).intValue() ;
        int mt=Integer.valueOf(this.dayThreshold).intValue();

        if(mt<=md){
        	if(mt<10){
        		this.convertedDate = maxDate.substring(0,8)+"0"+new Integer(mt).toString();
        	}
        	else{
        		this.convertedDate = maxDate.substring(0,8)+new Integer(mt).toString();
        	}
        }
        else{		//the day threshold has not been reached in this month, so use the previous month
        	try {
        			// Otherwise uses the previous month, e.g. threshold 10 and "2000-03-05" gives
        			// "2000-02-10".
        			String finishString = maxDate.substring(0,8)+"01";
        	        Date javaDate = formatter.parse( finishString );
        	        calendar.setTime( javaDate );
        	        calendar.add(Calendar.DATE,-1);
        	        Date finishDate = calendar.getTime( );

        	        finishString= formatter.format( finishDate );
        	        
        	        //if the previous month is shorter than the day threshold, go back one more month
        	        if(mt>Integer.valueOf(finishString.substring(8)).intValue() ){
        	        	// A threshold past the previous month's length uses the month before; e.g.
        	        	// threshold 30 and "2000-03-05" gives "2000-01-30". Numbers here always
        	        	// have two digits, so no padding is needed.
        	        	finishString = finishString.substring(0,8)+"01";
        	        	javaDate = formatter.parse(finishString) ;
        	            calendar.setTime( javaDate );
        	            calendar.add(Calendar.DATE,-1);        	            
        	            finishDate = calendar.getTime();
        	        	finishString = formatter.format(finishDate);
        	            this.convertedDate = finishString.substring(0,8)+new Integer(mt).toString();
        	        }
        	        else{
        	        	if(mt<10){
        	        		this.convertedDate = finishString.substring(0,8)+"0"+new Integer(mt).toString();
        	        	}
        	        	else{
        	        		this.convertedDate = finishString.substring(0,8)+new Integer(mt).toString();
        	        	}
        	        }        	        
        	        
                } catch( Exception e ) {
                	// On a parse failure the previous convertedDate is kept.
                	log.error("EstimateLongitudinalDayComputer"+e );
                }
        }
        
        return this.convertedDate;
    }

    public String getMaxDate( ) {
        return this.convertedDate;
    }
}
