package estimate;

/** Low-level interface for building SQL statements/procedure calls to execute against
 * the estimate data source.
 *
 */
public interface SqlSource {
    /**
     * Steps of building a statement, listed in the order they are meant to run; getSql returns the
     * built text.
     */
    public void prepare() throws Exception;
    public void open() throws Exception;
    public void execute() throws Exception;
    public void close() throws Exception;
    public void finish() throws Exception;
    public String getSql() throws Exception;
}
