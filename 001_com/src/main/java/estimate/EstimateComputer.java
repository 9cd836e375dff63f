package estimate;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** Estimates the following periods from the base data by averaging the
 * period-over-period change.
 *
 */
public class EstimateComputer extends EstimateBase implements EstimateCalculator {

    static Logger log=Logger.getLogger(EstimateComputer.class.getName());

    /**
     * Caps the per-period change ratio; anything above is clamped to 1.00 (100%).
     */
    double maxChange = 1.00;

    //用時間區隔來區別要呼叫 季 或有效日 的方法，做定期前估
    DateWindow calculator = null;

    public EstimateComputer( QueryConfig conditions, QueryRequestI request, Connection connection ) throws Exception {
    	super.init( conditions, request, connection ) ;
    }


    /** estimate calculation.
     *
     * @param queryResult HashMap
     * @return HashMap
     */
	//利用 fieldCode ="0" 得到原始資料
	public HashMap calculate( HashMap queryResult ) throws Exception {
        QueryConfig cnfgrtn = this.config;
        QueryRequestI request = this.request;
        ArrayList list = ( ArrayList ) queryResult.get( "0" );
        // Date window type comes from the factory; its max date is set before initialize because
        // initialize takes it as the current date.
        calculator = (new QueryFactory()).createAggregateExecuter( cnfgrtn, request, connection );
        String estMax = this.calculator.setMaxDate( maxDate );
        calculator.initialize( startParam, endParam, estMax );

        log.debug ("here est_start="+startParam+" est_end="+endParam+" est_max="+estMax);

        // Needs at least two base rows to compute any change, and current and start must be before
        // end and start no later than max.
        if( list.size() == 0 ) {
            log.debug ("Input parameter cause no base data result! No estimate!");
            throw new Exception( "Input parameter cause no base data result! No estimate!" );
        }

        if( ( this.calculator.getCurrentDate().compareTo( this.calculator.getEndDate() )<0 ) &&
            ( this.calculator.getStartDate().compareTo( this.calculator.getEndDate() )<0 ) &&
            ( this.calculator.getStartDate().compareTo( this.calculator.getMaxDate() )<=0 ) ) {

            if( list.size() == 1 ) {
                log.debug ("Input parameter cause only one record.No estimate!");
                throw new Exception( "Input parameter cause only one record.No estimate!" );
            } else {
                list = this.calculateNext( list, 0 );
            }
        } else {
            log.debug ("Input parameter cause date error. No estimate!");
            throw new Exception ("Input parameter cause date error. No estimate!");
        }

        log.debug ("here est_max="+this.calculator.getMaxDate());
        // Publishes the max date back onto the request as "est_max".
        request.setParameter("est_max",this.calculator.getMaxDate());
        return queryResult;
    }

    /** estimate on the base data (list).
     * algorithm=next year change=[current year value-previous year value)/previous year value]
     * next year value=current year value*(1+expected change value)
     *
     * @param list ArrayList
     * @param n int
     * @return ArrayList
     */
	public ArrayList calculateNext( ArrayList list, int n ) throws Exception {
        // Each call advances one period and appends one estimated row, recursing until the next
        // date passes the end date; recursion depth equals the number of periods.
        String na = calculator.advanceDate();
        log.debug( "here est_end="+this.endParam+" est_next="+na+" n="+n );

        // stop once the next date passes the end date
        if( na.compareTo( this.calculator.getEndDate() )>0 )
            return list;

        MyHashMap map = new MyHashMap();
        map.put( "fxjd", na );

        QueryConfig cnfgrtn = this.config;
        cnfgrtn.beginGetField( );
        while( cnfgrtn.fetchOneField( ) != null ) {
            double ratio = 0.00;
            String s = "0.00";
            int j = 0;
            for( int i=0; i<list.size( ); i++ ) {
                MyHashMap m = ( MyHashMap ) list.get( i );
                String s1 = m.get( cnfgrtn.getFieldCode() );
                // "&nbsp;" cells count as zero.
                if( s1.equals( "&nbsp;" ) ) s1 ="0";
                if( i>0 ) {
                    // Change relative to the previous row; a zero previous value divides to
                    // infinity, clamped like any large change, and zero then zero is no change.
                    // E.g. 100 then 150 gives 0.5; 100 then 250 gives 1.5, clamped to 1.00.
                    double temp = ( Double.valueOf( s1 ).doubleValue( ) - Double.valueOf( s ).doubleValue( ) )/Double.valueOf( s ).doubleValue( );
                    if( Double.isNaN( temp ) ) temp = 0.00;
                    if( temp>maxChange ) temp = 1.00;
                    ratio += temp;
                    j++;
                }
                s = s1;
            }

            // Last value times one plus the mean change; e.g. last 150 with changes 0.5 and 0.2
            // gives 150*1.35=202.5. Estimated rows feed the averages of later periods.
            double result = Double.valueOf( s ).doubleValue( )*( 1.00 + ( ratio/j ) );
            map.put( cnfgrtn.getFieldCode(), String.valueOf( result ) );
        }
        list.add( map );
        n++;
        return calculateNext( list, n );
    }

}
