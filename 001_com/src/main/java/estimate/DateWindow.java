/*
 * Declares a window of dates held as strings: a start, an end, a maximum and a current date that
 * advanceDate moves forward one step at a time.
 */
package estimate;

public interface DateWindow {
    public String advanceDate();
    public String getStartDate();
    public String getEndDate();
    public String setMaxDate(String maxdate);
    public String getCurrentDate();
    public String getMaxDate();

    public void initialize(String startDate, String endDate, String maxdate);
    public void setPeriod(String period);
    public void setStep(String step);


}
