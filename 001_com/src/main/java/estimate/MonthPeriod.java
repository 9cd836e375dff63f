/*
 * Steps through month periods held as six-character yyyyMM strings, so callers can compare them as
 * plain strings against the start, end and maximum bounds. initialize sets the bounds, setMaxDate
 * turns a dashed date into the maximum month, and each advanceDate call moves the current month
 * forward by one and returns it.
 */
package estimate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/** DateWindow class for walking through month based periods (yyyyMM).
 *
 */
public class MonthPeriod implements DateWindow {
    String startMonth= "199901";
    String currentMonth= "199901";
    String endMonth= "200002";
    String convertedMonth = "200001";
    String monthSuffix = "01";
    GregorianCalendar calendar = new GregorianCalendar();
    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");

    static Logger log=Logger.getLogger(MonthPeriod.class.getName());

    public void initialize(String s_month,String e_month,String c_month) {
        // Start gets "01" and end gets "12" appended, so a year such as "1999" spans "199901" to
        // "199912"; the current month is kept as given.
        startMonth=s_month+"01";
        currentMonth=c_month;
        endMonth=e_month+"12";
    }

    /**
     * setPeriod and setStep both set the day suffix.
     */
    public void setPeriod( String limit ) {
        this.monthSuffix = limit;
    }

    public void setStep( String limit ) {
        this.monthSuffix = limit;
    }

    public String getCurrentDate( ) {
        return this.currentMonth;
    }

    public String advanceDate( ) {
        // e.g. month 1999-01  to  1999-02
        try {
            // Only the first six characters are read, and Calendar carries the year over, e.g.
            // "199912" becomes "200001". A parse failure is swallowed and the current month is
            // returned unchanged.
            Date javaDate = formatter.parse( currentMonth.substring(0,4)+"-"+currentMonth.substring(4,6)+"-01" );
            calendar.setTime( javaDate );

            int addMonthNum = 1;
            calendar.add( Calendar.MONTH, addMonthNum );
            Date finishDate = calendar.getTime( );
            String finishString = formatter.format( finishDate );
            this.currentMonth = finishString.substring(0,4) + finishString.substring(5,7);
        } catch( Exception e ) {
        }
        return this.currentMonth;
    }

    public String getStartDate( ) {
        return this.startMonth;
    }

    public String getEndDate( ) {
        return this.endMonth;
    }

    public String setMaxDate( String maxMonth ) {
        this.convertedMonth = maxMonth.substring(0,4) + maxMonth.substring(5,7);
        return this.convertedMonth;
    }

    public String getMaxDate( ) {
        return this.convertedMonth;
    }
}
