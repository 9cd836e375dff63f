/*
 * Steps for assembling one SQL statement in parts, ending with toSql to render it.
 */
package app.sql;

public interface SqlBuilder {
  void appendPrefix() throws Exception;
  void appendJoins() throws Exception;
  void appendSets() throws Exception;
  void appendWhere() throws Exception;
  String toSql() throws Exception;
}
