package app.sql;

/**
 * Rebuilds statement parts on the given builder in a fixed order.
 */
public class CleanupRunner {
    private SqlBuilder builder;
    
    public CleanupRunner(SqlBuilder builder) {
        this.builder = builder;
    }
    
    /**
     * Order is prefix, joins, sets, where, each appended onto the same builder in turn.
     */
    public void cleanup() throws Exception {
        this.builder.appendPrefix();
        this.builder.appendJoins();
        this.builder.appendSets();
        this.builder.appendWhere();
    }
}
