/*
 * Calls a SqlSource's five build steps in fixed order, prepare, open, execute, close and finish,
 * so that getSql can then be called.
 */
package estimate;

public class StatementRunner {

    private SqlSource steps;

    public StatementRunner(SqlSource steps) {
        this.steps = steps;
    }

    public void run() throws Exception {
        steps.prepare();
        steps.open();
        steps.execute();
        steps.close();
        steps.finish();
    }

}
