package estimate;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

/** Converts two dimensional HashMap of results to ArrayList
 *
 */
public class ListResultBuilder implements ResultCollector {
    QueryConfig config;
    QueryRequestI request;
    Connection connection;

    public ListResultBuilder( QueryConfig config, QueryRequestI request, Connection connection ) {
        this.config = config;
        this.request = request;
        this.connection = connection;
    }

    /** convert a two dimensional HashMap into a one dimensional ArrayList
     *
     */
    public ArrayList collect( HashMap queryResult ) throws Exception {
        int i = 0;
        ArrayList result = new ArrayList();
        for( i=0; i<queryResult.size( ); i++ ) {
            result.add( ( ArrayList ) queryResult.get( String.valueOf( i ) ) );
        }
        return result;
    }

}
