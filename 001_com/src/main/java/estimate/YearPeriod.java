/*
 * Steps through year periods held as four-digit strings. initialize sets the start, end and
 * current years as given, and advanceDate moves the current year forward by one and returns it.
 * setMaxDate picks the last year whose threshold month has been reached; setPeriod and setStep
 * both set that threshold.
 */
package estimate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/** Another DateWindow class used for walking year based periods.
 *
 */
public class YearPeriod implements DateWindow {
    String startYear= "1999";
    String currentYear= "1999";
    String endYear= "2000";
    String previousYear = "2000";
    String monthThreshold = "01";
    GregorianCalendar calendar = new GregorianCalendar();
    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");

    static Logger log=Logger.getLogger(YearPeriod.class.getName());

    public void initialize(String s_year,String e_year,String c_year) {
        startYear=s_year;
        currentYear=c_year;
        endYear=e_year;
    }

    public void setPeriod( String limit ) {
        this.monthThreshold = limit;
    }

    public void setStep( String limit ) {
        this.monthThreshold = limit;
    }

    public String getCurrentDate( ) {
        return this.currentYear;
    }

    public String advanceDate( ) {
        // e.g. 1999 => 2000
        try {
            // Only the first four characters are read, e.g. "1999" becomes "2000"; a parse failure
            // is swallowed and the year stays unchanged.
            Date javaDate = formatter.parse( currentYear.substring(0,4)+"-01-01" );
            calendar.setTime( javaDate );

            int addYearNum = 1;
            calendar.add( Calendar.YEAR, addYearNum );
            Date finishDate = calendar.getTime( );
            String finishString = formatter.format( finishDate );
            this.currentYear = finishString.substring(0,4);
        } catch( Exception e ) {
        }
        return this.currentYear;
    }

    public String getStartDate( ) {
        return this.startYear;
    }

    public String getEndDate( ) {
        return this.endYear;
    }

    public String setMaxDate( String maxYear ) {
        // Compares the threshold month with the month in a yyyy-MM date: with threshold "06",
        // "2000-07-01" gives "2000" but "2000-03-10" gives "1999". A non-numeric threshold throws
        // out of this method.
        if( Integer.valueOf( monthThreshold ).intValue( ) <= Integer.valueOf( maxYear.substring(5,7) ).intValue( ) )
            this.previousYear = maxYear.substring(0,4);
        else
            this.previousYear = String.valueOf( Integer.valueOf( maxYear.substring( 0, 4 ) ).intValue( )-1 );

        return this.previousYear;
    }

    public String getMaxDate( ) {
        return this.previousYear;
    }
}
