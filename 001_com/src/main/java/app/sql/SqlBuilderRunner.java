package app.sql;

/**
 * Builds the statement parts on the given builder in a fixed order.
 */
public class SqlBuilderRunner {
    private SqlBuilder builder;
    
    public SqlBuilderRunner(SqlBuilder builder) {
        this.builder = builder;
    }
    
    /**
     * Order is prefix, joins, sets, where, each appended onto the same builder in turn.
     */
    public void run() throws Exception {
        this.builder.appendPrefix();
        this.builder.appendJoins();
        this.builder.appendSets();
        this.builder.appendWhere();
    }
}
