package estimate;

import java.sql.ResultSet;

/** Interface for any method which attempts to pull values from a database.
 *
 */
public interface ResultSetSource {
    /**
     * Returns an open ResultSet that the caller reads and closes.
     */
    public ResultSet executeQuery( ) throws Exception;
}
