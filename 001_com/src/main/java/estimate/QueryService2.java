/*
 * Wraps the QueryController to fetch query results as whole lists, single rows or single trimmed
 * values. The single-row and single-value methods read only the first list in the controller's
 * result: they return null when it is empty and throw when it holds more than one row. Methods
 * without a connection argument use the connection set through setConnection, and when none is set
 * they let the controller run the query on its own through runQuery.
 */
package estimate;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

// 本类内部主要为取sql数据
public class QueryService2 {

  QueryController controller = null;

  HashMap cache;
  GregorianCalendar gc = new GregorianCalendar();
  SimpleDateFormat g_S_SFD = new SimpleDateFormat("yyyy-MM-dd");
  static int i_BDL_SWITCH = 0;

  Connection dcon = null;

  static Logger logger = Logger.getLogger(QueryService2.class.getName());

  public QueryService2() {
    try {
      BeanManager bmanager = new BeanManager();
      cache = new HashMap();
      controller = bmanager.getQueryController();
    } catch (Exception e) {
      // When the bean lookup fails, the error is only logged and controller stays null, so each
      // query method then ends in a NullPointerException.
      logger.error("QueryServiceExec construnction Err! \t");
    }
  }

  public void setConnection(Connection dcon) {
    this.dcon = dcon;
  }

  public Connection getConnection() {
    return dcon;
  }

  public String queryUniqueValue(QueryRequestI request, Connection con, String code) throws Exception {

    ArrayList result = controller.executeQueries(request, con);
    // Only the first result list is read; any further lists from the same request are ignored.
    ArrayList a = (ArrayList)result.get(0);

    if (a.size() == 0) {
      return null; // no value selected
    } else if (a.size() > 1) {
      throw new Exception("QueryService:Duplicated value!" + code);
    }

    MyHashMap h = (MyHashMap)a.get(0);

    // The value under code is trimmed, so " 42 " comes back as "42".
    return h.get2(code).trim();

  }


  /**
   * Same contract as queryUniqueValue, but the connection comes from setConnection, falling back
   * to runQuery when none is set.
   */
  public String queryValue(QueryRequestI request,String code) throws Exception
  {

    ArrayList result = null;
    ArrayList a = null;

    if (dcon == null) {
        result = controller.runQuery(request);
    } else {
        result = controller.executeQueries(request, dcon);
    }

    a = (ArrayList) result.get(0);

    if (a.size() == 0) {
        return null; // no value selected
    } else if (a.size() > 1) {
        throw new Exception("QueryService:Duplicated value!" + code);
    }

    MyHashMap h = (MyHashMap) a.get(0);

    return h.get2(code).trim();

  }


  /**
   * The connection is an argument here, and a null one falls back to runQuery. The whole row is
   * returned, and code appears only in the duplicate error message.
   */
  public MyHashMap queryRow(QueryRequestI request, Connection con, String code)
      throws Exception {
    ArrayList result = null;
    ArrayList a = null;

    if (con == null) {
      result = controller.runQuery(request);
    } else {
      result = controller.executeQueries(request, con);
    }

    a = (ArrayList) result.get(0);

    if (a.size() == 0) {
        return null; // no value selected
      } else if (a.size() > 1) {
        throw new Exception("QueryService:Duplicated value!" + code);
      }

      MyHashMap h = (MyHashMap) a.get(0);

      return h;

  }

  /**
   * Same as queryRow, but the connection comes from setConnection, and the duplicate error carries
   * no code.
   */
  public MyHashMap queryUniqueRow(QueryRequestI request) throws Exception {

    ArrayList result = null;
    ArrayList a = null;

    if (dcon == null) {
      result = controller.runQuery(request);
    } else {
      result = controller.executeQueries(request, dcon);
    }

    a = (ArrayList) result.get(0);

    if (a.size() == 0) {
        return null; // no arraylist selected
      } else if (a.size() > 1) {
        throw new Exception("QueryService:Duplicated value!");
      }

      MyHashMap h = (MyHashMap) a.get(0);

      return h;

  }

  /**
   * Returns the controller's full result unchanged, with no uniqueness check and no unwrapping of
   * the first list.
   */
  public ArrayList queryList(QueryRequestI request) throws Exception {
    ArrayList result = null;


    if (dcon == null) {
        result = controller.runQuery(request);
    } else {
        result = controller.executeQueries(request, dcon);
    }
    return result;
 }

  /**
   * Passes con straight to executeQueries, with no runQuery fallback for a null connection.
   */
  public ArrayList queryListWithCon(QueryRequestI request,Connection con) throws Exception {
      ArrayList result = null;
          result = controller.executeQueries(request, con);
      return result;
   }
}
