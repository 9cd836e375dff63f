/*
 * Keeps the window's dates as yyyy-MM-dd strings and moves the current date forward by one
 * calendar day per advanceDate call. initialize takes the current date from its third argument, so
 * stepping begins on the day after that date. setPeriod and setStep write the same period field,
 * and advanceDate never reads it. One calendar and one formatter are shared by every call on an
 * instance.
 */
package estimate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class DateWindowImpl implements DateWindow {

    public DateWindowImpl() {
    }

    String startDate = "1999-01-01";
    String currentDate = "1999-01-01";
    String endDate = "2000-02-01";
    String maxDate = "2000-01-02";
    String period = "01";

    static Logger logger = Logger.getLogger(DateWindowImpl.class.
        getName());

    GregorianCalendar gc = new GregorianCalendar();
    SimpleDateFormat g_S_SFD = new SimpleDateFormat("yyyy-MM-dd");

    /**
     *
     * @param startDate String
     * @param endDate String
     * @param maxdate String, also taken as the current date
     */
    public void initialize(String startDate, String endDate, String maxdate) {
    this.startDate = startDate;
    // The current date starts at the maximum date, not at the start date, so the first advanceDate
    // returns the day after maxdate.
    this.currentDate = maxdate;
    this.endDate = endDate;}

    public void setPeriod(String period) {
      this.period=period;
    }

    public void setStep(String step) {
    // Writes the same field as setPeriod, so whichever of the two is called last decides the
    // value.
    this.period = step;}

    public String getCurrentDate(){

    return this.currentDate ;}

    public String advanceDate() {

      // moves the current date forward by one day
    try {
        Date dstart = g_S_SFD.parse(currentDate);
        gc.setTime(dstart);

        // Calendar arithmetic handles month and year ends, so the last day of a month rolls into
        // the first day of the next.
        gc.add(Calendar.DAY_OF_MONTH,1);
        Date curDate = gc.getTime();
        currentDate = g_S_SFD.format(curDate);
     } catch (Exception ex) {
     }
      // If currentDate cannot be parsed, the exception is swallowed and the unchanged string is
      // returned, so callers see no step and no error.
      return currentDate;

    }

    public String getStartDate() {
        return this.startDate;
    }
     public String getEndDate() {
    return this.endDate;
    }

    public String setMaxDate(String maxdate) {

      maxDate = maxdate;
      return maxDate;

    }

    public String getMaxDate(){
        return maxDate;}

}
