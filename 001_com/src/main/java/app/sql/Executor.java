/*
 * Contract for one database operation returning an int, which UpdateExecutor fills with the
 * affected-row count.
 */
package app.sql;

public interface Executor {
  public int execute()throws Exception;
}
