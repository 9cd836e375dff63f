/*
 * Contract for file readers and writers run through one no-argument execute.
 */
package app.dispatch;

public interface FileOperation
{
  public int execute() throws Exception;
}
