/*
 * Constants for lookup names: component-environment JNDI paths for a MySQL JDBC resource and for a
 * set of EJB references, one plain name without the java:comp/env prefix, and the string codes "1"
 * through "9" with "3" absent. As interface fields they are implicitly public, static and final,
 * so implementing or importing types read them directly.
 */
package com.valbetro.qo.util;

public interface JndiNames {

  final static String JDBC_URL = "java:comp/env/jdbc/Mysql";

  final static String ACCOUNT_EJB = "java:comp/env/ejb/account";

  final static String ACCOUNT_CONTROLLER_EJB = "java:comp/env/ejb/accountController";

  final static String CUSTOMER_EJB = "java:comp/env/ejb/customer";

  final static String CUSTOMER_CONTROLLER_EJB = "java:comp/env/ejb/customerController";

  final static String TX_EJB = "java:comp/env/ejb/tx";
  
  final static String TX_CONTROLLER_EJB = "java:comp/env/ejb/txController";
  
  final static String QUERY_CONTROLLER_EJB = "java:comp/env/ejb/queryController";

  final static String SIGN_ON_EJB = "MySignOnEJB";

  final static String USER_EJB = "java:comp/env/ejb/userEJB";
  


  final static String SWJG_EJB = "java:comp/env/ejb/swjgEJB";
  
  final static String CODE_ONE="1";

  final static String CODE_TWO="2"; 
  
  final static String CODE_FOUR="4";
  
  final static String CODE_FIVE="5";
  
  final static String CODE_SIX="6";
  
  final static String CODE_SEVEN="7";
  
  final static String CODE_EIGHT="8";
  
  final static String CODE_NINE="9";

}
