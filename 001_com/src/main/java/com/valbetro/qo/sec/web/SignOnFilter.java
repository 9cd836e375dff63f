/*
 * Servlet filter that gates each request it receives on the session's sign-on state. It first
 * writes an operation log entry, then handles the logon and sign-out actions itself and checks
 * per-action authorization for signed-on users. Unprotected paths, signed-on users and whitelisted
 * request values pass; anonymous requests matching a protected pattern are forwarded to the
 * sign-on page, with the requested path saved for the redirect after logon. Patterns, pages and
 * the optional application login class are read once in init from /WEB-INF/signon-config.xml, so
 * init must run before doFilter. The session attributes j_signon (a Boolean) and LOGININFO (a
 * LoginInfo) carry the state these methods share.
 */
package com.valbetro.qo.sec.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.sec.ejb.LoginInfo;
import com.valbetro.qo.sec.ejb.SignOnController;
import com.valbetro.qo.sec.ejb.SignOnControllerI;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Filter to handle authentication and authorization
 */
public class SignOnFilter implements Filter {

  /**
   * A resource path equal to this value routes the request to doLogon; signoutAction routes
   * signed-on sessions to doSignOut.
   */
  public static final String logonAction = "logon";
  public static final String signoutAction = "j_signout";
  public static final String usernameParam = "j_username";
  public static final String passwordParam = "j_password";
  public static final String rememberUsernameParam = "j_remember_username";
  public static final String signonUsernameParam = "j_signon_username";
  /**
   * This session attribute holds a Boolean sign-on flag. doFilter creates it as false for new
   * sessions, and doLogon sets it to true.
   */
  public static final String signonFlagAttribute = "j_signon";
  /**
   * This session attribute holds the resource path an anonymous user asked for. doLogon redirects
   * there when no start page is configured.
   */
  public static final String originalUrlAttribute = "j_signon_original_url";
  public static final String createUserParam = "j_create_user";
  public static final String signonCookie = "bp_signon";
  public static final String areaPattern = "area_pattern";
  public static final String area2Pattern = "area2_pattern";
  public static final String area3Pattern = "area3_pattern";
  public static final String area4Pattern = "area4_pattern";
  public static final String areaLogon = "area_logon";
  public static final String area2Logon = "area2_logon";
  public static final String area3Logon = "area3_logon";
  public static final String area4Logon = "area4_logon";
  public static final String areaLevel = "area_level";
  /**
   * Each map is keyed by configuration key, and its values are read as ProtectedResource, whose
   * URL pattern is matched against the resource path.
   */
  private HashMap protectedResources;
  private HashMap unProtectedResources;
  /**
   * The keys name request attributes or parameters to test. unProtectedRequestValues is keyed by
   * such a name joined directly to an allowed value.
   */
  private HashMap unProtectedRequestTypes;
  private HashMap unProtectedRequestValues;
  private FilterConfig filterConfig = null;

  private String signonErrorPage = null;

  private String signonPage = null;

  //application login and authorize controller class name and bean object
  private String appLoginClass = null;
  /**
   * This is created by doLogon from appLoginClass on each successful logon and held in this single
   * field, shared by all requests. ensureLogon therefore uses the instance from the most recent
   * logon.
   */
  private Object appLoginController = null;
  private String appStartPage = null;

  /**
   * Initialize this filter
   */
  public void init(FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;

    SignOnConfig config = null;

    // If the URL is malformed, the error is only logged and every configuration field stays null.
    try {
      URL config_url = filterConfig.getServletContext().getResource("/WEB-INF/signon-config.xml");
      config = new SignOnConfig(config_url);
      this.signonErrorPage = config.getSignOnErrorPage();
      this.signonPage = config.getSignOnPage();
      this.appLoginClass = config.getAppLoginClass();
      this.appStartPage = config.getAppStartPage();
      this.protectedResources = config.getProtectedResources();
      this.unProtectedResources = config.getUnProtectedResources();
      this.unProtectedRequestTypes = config.getUnprotectedRequestTypes();
      this.unProtectedRequestValues = config.getUnprotectedRequestValues();
    }
    catch (MalformedURLException ex) {
      logger.error("SignonFilter: malformed URL exception: " + ex);
    }

  }


  /**
   * Release this filter
   */
  public void destroy() {
    this.filterConfig = null;
  }


  /** log for debugging info/errors */
  static Logger logger = Logger.getLogger(SignOnFilter.class.getName());


  /**
   * Filtering method
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

	    HttpServletRequest httpRequest = (HttpServletRequest) request;

	    // Logging runs before any decision, so logon attempts and rejected requests are recorded
	    // too (without password fields).
	    saveToOperLog(httpRequest);

	    String resource_path = null;
	    String request_uri = httpRequest.getRequestURI();

	    // The first segment is treated as the context path. For /app/admin/index.jsp, idx is 4 and
	    // resource_path is admin/index.jsp. A URI with no second slash leaves resource_path null.
	    int idx = request_uri.indexOf("/", 1);
	    if (idx != -1) {
	      resource_path = request_uri.substring(idx + 1, request_uri.length());
	    }

	  String sysId = "0";
	    if (httpRequest.getParameter("sysId") != null) {
	    	sysId = httpRequest.getParameter("sysId");
	    }
	    // Logon is handled only when the sysId parameter, which defaults to "0", parses as a long
	    // equal to SysPara.getId().
	    if (resource_path != null && resource_path.equals(logonAction) && SysPara.getId() == Long.valueOf(sysId).longValue()) {
	    	doLogon(request, response, chain);
	    	return;
	    }

	  boolean signon = false;
	    if (httpRequest.getSession().getAttribute(signonFlagAttribute) != null) {
	    	signon = ( (Boolean) httpRequest.getSession().getAttribute(signonFlagAttribute)).booleanValue();
	    }
	    else{
	      // A new session gets an explicit false flag, so later requests take the read branch.
	      httpRequest.getSession().setAttribute(signonFlagAttribute,new Boolean(false));
	    }

	    // Only signed-on sessions reach doSignOut; an anonymous j_signout request falls through to
	    // the ordinary checks.
	    if (signon && resource_path != null && resource_path.equals(signoutAction)) {
	    	doSignOut(request, response, chain);
	    	return;
	    }

	    // check authorization of signed-on users
	    if (signon) {
	      // On failure, validateAuthorization has already written a redirect or an XML reply, so
	      // the request stops here.
	      if (!validateAuthorization(request, response) ){
	    	return;
	      }
	    }

	    // allow public access to ordinary resource pages
	    boolean isUnP = isUnProtected(resource_path);
	    // This test comes after authorization, so signed-on users are checked for the action even
	    // on public pages.
	    if (isUnP) {
	      chain.doFilter(request, response);
	      return;
	    }

	    // allow authenticated access
	    if (signon) {
	      // When ensureLogon returns false, it has already forwarded to the sign-on page.
	      if (!ensureLogon(request, response)){
	        return ;
	      }
	    }
	    if (signon) {
	      chain.doFilter(request, response);
	      return;
	    }

	    // Anonymous requests carrying a whitelisted attribute or parameter value pass without
	    // sign-on.
	    if (isUnProtectedRequest(httpRequest)) {
	      chain.doFilter(request, response);
	      return;
	    }

	    // send requests for protected resources to the sign-on page
	    if (!isUnP) {
	      // A pattern matches either exactly, ignoring case, or as a suffix when it starts with
	      // '*'. For example, "*.jsp" gives idx2 4 and s1 ".jsp", which is compared with the last
	      // 4 characters of resource_path. The first match in map iteration order wins.
	      Iterator it = this.protectedResources.keySet().iterator();
	      while (it.hasNext()) {
	        String key = (String) it.next();
	        String pattern = ( (ProtectedResource) this.protectedResources.get(key)).getURLPattern();
	        if (pattern.equalsIgnoreCase(resource_path)) {
	          httpRequest.getSession().setAttribute(originalUrlAttribute, resource_path);
	          // This is a server-side forward to "/" plus signonPage, so the configured page is
	          // context-relative without a leading slash and the browser URL does not change.
	          filterConfig.getServletContext().getRequestDispatcher("/" + this.signonPage)
	              .
	              forward(request, response);
	          return;
	        }
	        else if (pattern.indexOf('*') == 0) {
	          int idx2 = pattern.length() - 1;
	          String s1 = pattern.substring(1);
	          String s2 = resource_path.substring(resource_path.length()
	              - idx2);
	          if (s1.equalsIgnoreCase(s2)) {
	            httpRequest.getSession().setAttribute(originalUrlAttribute, resource_path);
	            filterConfig.getServletContext().getRequestDispatcher("/" + this.signonPage)
	                .
	                forward(request, response);
	            return;
	          }
	        }
	      }
	    }

	    // let all remaining resources through
	    chain.doFilter(request, response);
	  }

	  /**
	   * Check if a resource is unprotected
	   * @param url
	   * @return whether unprotected
	   */
	  private boolean isUnProtected(String url) {
	    // The exact comparison here is case-sensitive, while the suffix comparison ignores case. A
	    // null url never matches: it either fails equals or throws in length() and is caught as
	    // false.
	    Iterator it = this.unProtectedResources.keySet().iterator();
	    while (it.hasNext()) {
	      String key = (String) it.next();
	      String pattern = ( (ProtectedResource) this.unProtectedResources.get(key)).getURLPattern();
	      if (pattern.equals(url)) {
	        return true;
	      }
	      try {
	        int idx = pattern.indexOf('*');
	        if (idx == 0) {
	          int idx2 = pattern.length() - 1;
	          String s1 = pattern.substring(1);
	          int len = url.length();
	          // A url shorter than the suffix returns false at once, without trying the remaining
	          // patterns.
	          if (len < idx2) {
	            return false;
	          }
	          else {
	            String s2 = url.substring(len - idx2);
	            if (s1.equalsIgnoreCase(s2)) {
	              return true;
	            }
	          }
	        }
	      }
	      catch (Exception ex) {
	        logger.error("isUnProtected check e=" + ex +
	                     " urlPatten=" + pattern + " targetURL=" + url);
	        return false;
	      }
	    }
	    return false;
	  }
	  private boolean isUnProtectedRequest(HttpServletRequest httpRequest) throws IOException, ServletException{
		  // Only the keys of unProtectedRequestTypes are used; each is tested by
		  // matchesRequestValue.
		  Iterator it = unProtectedRequestTypes.keySet().iterator();
		  while (it.hasNext()) {
		     String key = (String) it.next();

		     if (matchesRequestValue(httpRequest,key)){
			       return true;
		     }
	    }
	    return false;
	  }
	  private boolean matchesRequestValue(HttpServletRequest httpRequest,String key)  throws IOException, ServletException{
		  // A request attribute takes precedence over a parameter of the same name. The lookup key
		  // is the name joined to the trimmed value: for example, key do_id with value " x1 "
		  // looks up "do_idx1".
		  String s =  (String)httpRequest.getAttribute(key);
		  if (s == null){
			  s = httpRequest.getParameter(key);
		  }
		  if (s != null && s.trim().length() > 0 && unProtectedRequestValues.containsKey(key + s.trim())){
			  return true;
		  }
		  else{
			  return false;
		  }
	  }
	  /**
	   * Sign on a user
	   */
	  private void doLogon(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
	    HttpServletRequest httpRequest = (HttpServletRequest) request;
	    HttpServletResponse httpResponse = (HttpServletResponse) response;

	    String username = httpRequest.getParameter(usernameParam);
	    String password = httpRequest.getParameter(passwordParam);
	    String rememberUsername = httpRequest.getParameter(rememberUsernameParam);
	    // Set or unset sign-on remember me cookie
	    if (rememberUsername != null) {
	      // 400000 seconds is about 4.6 days; the cookie stores the submitted username.
	      Cookie remember = new Cookie(signonCookie, username);
	      // remember me for about 4 days
	      remember.setMaxAge(400000);
	      httpResponse.addCookie(remember);
	    }
	    else { // unset cookie
	      // Each cookie with this name is sent back with max age 0, which tells the browser to
	      // delete it.
	      Cookie cookies[] = httpRequest.getCookies();
	      if (cookies != null) {
	        for (int i = 0; i < cookies.length; i++) {
	          if (cookies[i].getName().equals(signonCookie)) {
	            cookies[i].setMaxAge(0);
	            httpResponse.addCookie(cookies[i]);
	          }
	        }
	      }
	    }

	    // The controller may be null; authenticate then throws inside the try, and the failure is
	    // treated as a rejected logon.
	    SignOnController signonManager = getSignOnController();
	    boolean authenticated = false;
	    LoginInfo opInfo = new LoginInfo();
	    opInfo.code_oper = username;
	    opInfo.passwd = password;

	    logger.debug("SignonFilter begin authenticate opInfo=" + opInfo + " oper=" + username);

	    try {
	      authenticated = signonManager.authenticate(opInfo,(HttpServletRequest)request);
	      //do application authentication
	      if (authenticated) {
	        // Authentication has two stages: the framework controller must accept first, and then,
	        // if appLoginClass is configured, a fresh instance loaded through the context class
	        // loader must accept as well. That class needs a public no-argument constructor and
	        // must implement SignOnControllerI.
	        if (appLoginClass != null && appLoginClass.trim().length() > 0) {
	            appLoginController =
	            Thread.currentThread().getContextClassLoader().loadClass(
	                appLoginClass).
	                newInstance();
	            authenticated = ( (SignOnControllerI) appLoginController).
	                            authenticate(opInfo,(HttpServletRequest)request);
	        }
	      }
	    }
	    catch (Exception ex) {
	      logger.debug("SignonFilter authenticate error! " + ex);
	      ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
	      authenticated = false;
	    }
	    logger.debug("SignonFilter begin authenticate opInfo=" + opInfo + " oper=" + username +" authenticate="+authenticated);
	    if (authenticated) {
	    	// LOGININFO is replaced with the LoginInfo that authenticate has filled in; later
	    	// checks in this filter read it.
	    	if (httpRequest.getSession().getAttribute("LOGININFO") != null){
	    		logger.debug("SignonFilter begin authenticate opInfo=" + opInfo + " oper=" + username +" remove old LOGININFO");
	    		httpRequest.getSession().removeAttribute("LOGININFO");
	    	}
	    	logger.debug("SignonFilter begin authenticate opInfo=" + opInfo + " oper=" + username +" set new LOGININFO");
	    	httpRequest.getSession().setAttribute("LOGININFO",opInfo);
	      if (httpRequest.getSession().getAttribute(signonFlagAttribute) != null) {
	        httpRequest.getSession().removeAttribute(signonFlagAttribute);
	      }
	      httpRequest.getSession().setAttribute(signonFlagAttribute,new Boolean(true));

	      //redirect
	      if (this.appStartPage != null && this.appStartPage.trim().length() > 0){
	        logger.debug("SignonFilter sendredirect,targetURL=" + this.appStartPage.trim());
	        // ServletContext.getRequestDispatcher requires a path starting with "/", so the
	        // configured start page must begin with one.
	        httpRequest.getSession().getServletContext().getRequestDispatcher(this.appStartPage.trim()).forward(httpRequest, httpResponse);
	      }
	      else{
	        String targetURL = (String) httpRequest.getSession().getAttribute(originalUrlAttribute);
	        logger.debug("SignonFilter sendredirect,targetURL=" + targetURL);
	        // The stored value is a path relative to the context, so the container resolves this
	        // relative redirect against the current request URL.
	        httpResponse.sendRedirect(targetURL);
	      }
	    }
	    else {
	      logger.error("SignonFilter sendredirect,errURL=" + this.signonErrorPage);
	      httpResponse.sendRedirect(this.signonErrorPage);
	    }

	  }

	  /**
	 * @return the sign-on controller bean, or null if it cannot be obtained
	 */
	private SignOnController getSignOnController() {
	  SignOnController signOnEJBController = null;
      // A new BeanManager is made on each call. Any lookup failure is logged, and null is
      // returned.
      BeanManager beanManager = new BeanManager();
      try {
        signOnEJBController = beanManager.getSignOnController();
      }
      catch (Exception ex) {
        logger.error("signOnFilter getsignon ctl error!"+ex.getMessage());
      }
	return signOnEJBController;
	  }

	/**
	   * Sign off a user
	   * @param request
	   * @param response
	   * @param chain
	   * @throws IOException
	   * @throws ServletException
	   */

	  private void doSignOut(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
		    HttpServletRequest httpRequest = (HttpServletRequest) request;
		    HttpServletResponse httpResponse = (HttpServletResponse) response;

		    SignOnController ctrlEJB = getSignOnController();
		    boolean signedOut = false;

		    // Remove signon flag and do signon signout
		    httpRequest.getSession().removeAttribute(signonFlagAttribute);
		    // The LoginInfo is captured before the session is invalidated, because it is still
		    // needed for the controller sign-out calls.
		    LoginInfo opInfo = (LoginInfo)httpRequest.getSession().getAttribute("LOGININFO");
		    httpRequest.getSession().removeAttribute("LOGININFO");
		    httpRequest.getSession().invalidate();
		    // When there is no LoginInfo, no controller is called, and the user goes straight to
		    // the sign-on page.
		    if(opInfo == null){
			  httpResponse.sendRedirect(this.signonPage);  
			  return;
		    }
		    try {
		      // This uses the same two-stage order as logon, but with a newly loaded instance
		      // rather than appLoginController. The resulting flag does not steer the redirect;
		      // only an exception leads to the error page.
		      signedOut = ctrlEJB.signOut(opInfo,(HttpServletRequest)request);
		      if (signedOut) {
		        if (appLoginClass != null && appLoginClass.trim().length() > 0) {
		          Object instanceSignOut = Thread.currentThread().
		              getContextClassLoader().loadClass(appLoginClass).
		              newInstance();
		          signedOut = ( (SignOnControllerI) instanceSignOut).signOut(opInfo,(HttpServletRequest)request);
		        }

		      }
		    }
		    catch (Exception ex) {
		      logger.error("SignonFilter signOut error! " + ex);
		      ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
		      signedOut = false;
		      httpResponse.sendRedirect(this.signonErrorPage);
		      return;
		    }
		    // 根据参数closeWindow是否等于true判断退出之后关闭页面还是重新登录
		    if(httpRequest.getParameter("closeWindow")!=null&&
		    		httpRequest.getParameter("closeWindow").equalsIgnoreCase("true")){
		    	filterConfig.getServletContext().getRequestDispatcher("/jsp/justCloseWindow.jsp").forward(request, response);
		    }
		    else{
		    	httpResponse.sendRedirect(this.signonPage);
		    }
		  }



  /**
   * Ensure authorized to access a resource
   * @param request
   * @param response
   * @throws IOException
   * @throws ServletException
   */
  public boolean validateAuthorization(ServletRequest request, ServletResponse response) throws IOException,
      ServletException {
	    HttpServletRequest httpRequest = (HttpServletRequest) request;
	    HttpServletResponse httpResponse = (HttpServletResponse) response;

		// The result stays true when the request names no _idaction_, so only requests carrying an
		// action are checked.
		boolean arethorized = true;
	    String err = "权限不足!";
	    try {
	      // If LOGININFO is absent, the field access throws inside the try, and the request is
	      // treated as unauthorized.
	      LoginInfo opInfo = (LoginInfo )((HttpServletRequest) request).getSession().getAttribute("LOGININFO");

	      // the operator's role reaches queries and operations as "<role>,"
	      if (opInfo.code_role != null) request.setAttribute("_code_role_", opInfo.code_role.trim() + ",");
	      // A request parameter takes precedence over a request attribute of the same name.
	      String authAction = httpRequest.getParameter("_idaction_");
	      if (authAction == null) {
	        authAction = (String) httpRequest.getAttribute("_idaction_");
	      }
	      if (authAction != null && authAction.trim().length() > 0) {
	        arethorized = getSignOnController().validateAuthorization(opInfo,authAction);
	        if (!arethorized) {
	          // On refusal, the action's name is looked up through the code_action query for the
	          // message. The exception then routes to the shared catch, which stores the message
	          // as ERRMSG.
	          QueryService qservice = new QueryService();
	          QueryRequestLocal qrequest = new QueryRequestLocal("code_action");
	          qrequest.setParameter("code_action",authAction);

	          String name = qservice.getOneFieldValue(qrequest,"name");
	          err += " action=" +authAction+","+ name;
	          throw new Exception("Invalid authorization information! action=" +
	                              authAction +","+ name);
	        }
	      }
	    }
	    catch (Exception ex) {
	      logger.debug("SignonFilter validateAuthorization error! " + ex);
	      ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
	      arethorized = false;
	    }
	    if (!arethorized) {
		  String ifAjax = httpRequest.getParameter("ifAjax");
		  // When ifAjax is true (in any case), the reply is an XML result with rcode -1 and the
		  // error text; otherwise the browser is redirected to the error page.
		  if(ifAjax != null && ifAjax.equalsIgnoreCase("true")){
			long timestamp = System.currentTimeMillis();
			int rcode = -1;

		  StringBuilder xml = new StringBuilder();
		    // The declared encoding must stay in step with the setCharacterEncoding call below.
		    xml.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		    xml.append( "<result" );
		    xml.append(" generated=\"").append( timestamp ).append("\"");
		    String vo_id = httpRequest.getParameter("vo_id");
		    // Absent parameters are written as the text "null" because escapeXml passes its input
		    // through String.valueOf.
		    xml.append(" vo_id=\"").append( escapeXml(vo_id) ).append("\"");
		    String query_id = httpRequest.getParameter("query_id");
		    xml.append(" query_id=\"").append( escapeXml(query_id) ).append("\"");
		    String do_id = httpRequest.getParameter("do_id");
		    xml.append(" do_id=\"").append( escapeXml(do_id) ).append("\"");
		    String fo_id = httpRequest.getParameter("fo_id");
		    xml.append(" fo_id=\"").append( escapeXml(fo_id) ).append("\"");
		    xml.append(" rcode=\"").append( rcode ).append("\"");
		    xml.append(" error=\"").append( escapeXml(err) ).append("\"");
		    xml.append(" msg=\"").append( escapeXml(err) ).append("\"");
		    xml.append( ">" );
		    xml.append(escapeXml(err) ).append("</result>");
		    String by = xml.toString();
            System.out.println("here singonFilter xml="+by);
		    // The encoding is set before getWriter is first called, which is required for it to
		    // take effect on the writer.
		    httpResponse.setContentType("application/xml");
		    httpResponse.setCharacterEncoding("gb2312");
			httpResponse.getWriter().write(by);
	        httpResponse.getWriter().flush();
			  
		  }
		  else{        	
		    logger.error("SignonFilter  error! " );
		    httpResponse.sendRedirect(this.signonErrorPage);
		  }
	    }
	    return arethorized;
  }

  // escapes a value for use in XML text and attributes; null is written as "null"
  private static String escapeXml(String value) {
    // For example, a&"b becomes a&amp;&quot;b. Characters other than the five listed are copied
    // unchanged.
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private boolean ensureLogon(ServletRequest request, ServletResponse response) throws IOException,
		ServletException {
  	
    // The result defaults to true. The application controller is consulted only when a login class
    // is configured, an instance has been created by some logon, and this session has LOGININFO.
    boolean islogon = true;
    HttpServletRequest httpRequest = (HttpServletRequest) request;

    try {
      if (this.appLoginClass != null) {
        if (this.appLoginController != null) {
          LoginInfo opInfo = (LoginInfo)httpRequest.getSession().getAttribute("LOGININFO");
          if(opInfo != null){
            islogon = ((SignOnControllerI) this.appLoginController).isLogon(opInfo,(HttpServletRequest)request);
          }
        }
      }

    }
    catch (Exception ex) {
      logger.debug("SignonFilter isLogon error! " + ex);
      ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", ex.getMessage());
      islogon = false;
    }
    // A false result or an exception forwards to the sign-on page, and the caller stops
    // processing.
    if (!islogon) {
      this.filterConfig.getServletContext().getRequestDispatcher("/" +
          this.signonPage).forward(request, response);
    }
    return islogon;
  }

  //保存操作日志
  private void saveToOperLog(ServletRequest request) throws IOException , ServletException {
	  try{
		  // When operLog is 0, logging is off entirely.
		  if(SysPara.operLog==0){
			  return;
		  }
		  Enumeration parmEnum = request.getParameterNames();
		  StringBuffer params = new StringBuffer(512);
		  String memo = "";
		  String memo2 = "";
		  String memo3 = "";
		  String memo4 = "";
		  boolean needSave = false;
		//获取访问请求参数，密码字段不需要记录。
          while(parmEnum.hasMoreElements()){
              String key=(String)parmEnum.nextElement();
              if(!key.equals("j_password") && !key.equals("old_password") && !key.equals("new_password")){
              // Entries take the form key:value; using only the first value of each parameter, for
              // example "a:1;b:2;". The three password fields are left out.
              params.append(key).append(":").append(request.getParameter(key)).append(";");
              needSave =true;
              }
          }
          // A request whose only parameters are password fields, or which has none, is not logged.
          if(!needSave){
        	  return;
          }
          HttpServletRequest httpRequest = (HttpServletRequest) request;
//      动作编号以6开头的请求不记录
          String authAction = httpRequest.getParameter("_idaction_");
		  // Requests whose action code starts with "6" are not logged.
		  if(!((authAction!=null)&&authAction.startsWith("6"))){
	          String inStr = params.toString();
			  int inLength = inStr.length();
			  //分成四个长度为250的字段给memo memo2 memo3 memo4;
			  if(inLength<250){
				  memo = inStr.substring(0,inLength);
			  }else if(inLength>=250&&inLength<500){
				  memo = inStr.substring(0,250);
				  memo2 = inStr.substring(250,inLength);
			  }else if(inLength>=500&&inLength<750){
	              memo = inStr.substring(0,250);
		          memo2 = inStr.substring(250,500);
		          memo3 = inStr.substring(500,inLength);
		      }else if(inLength>=750&&inLength<1000){
		          memo = inStr.substring(0,250);
		          memo2 = inStr.substring(250,500);
		          memo3 = inStr.substring(500,750);
		          memo4 = inStr.substring(750,inLength);
		      }else if(inLength>=1000){
		          memo = inStr.substring(0,250);
		          memo2 = inStr.substring(250,500);
		          memo3 = inStr.substring(500,750);
		          memo4 = inStr.substring(750,1000);
		     }
	          String code_oper = "";
	          String id_area = "";
	          String request_type = "";
	          LoginInfo opInfo = (LoginInfo)httpRequest.getSession().getAttribute("LOGININFO");

	          if(opInfo != null){
	        	  code_oper = opInfo.code_oper;
	        	  id_area = opInfo.code_area;
	          }
	          else{
	                  // Before sign-on, such as on the logon request itself, the operator and area
	                  // come from the submitted parameters.
	                  code_oper = httpRequest.getParameter("j_username");
	                  id_area = httpRequest.getParameter("id_area");
	          }
	          // When several of these parameters are present, the later checks override the
	          // earlier ones, so query_id ranks highest and do_id lowest.
	          String do_id_o = httpRequest.getParameter("do_id");
	          if(do_id_o!=null)request_type = "do_id";
	          String vo_id_o =  httpRequest.getParameter("vo_id");
	          if(vo_id_o!=null)request_type = "vo_id";
	          String fo_id_o =  httpRequest.getParameter("fo_id");
	          if(fo_id_o!=null)request_type = "fo_id";
	          String query_id_o =  httpRequest.getParameter("query_id");
	          if(query_id_o !=null){request_type = "query_id";}
	          // When operLog is 1, entries with no request type or with a query request are
	          // skipped.
	          if(SysPara.operLog==1&&(request_type.trim().length()==0 || request_type.equals("query_id"))){
	        	  return;
	          }
	          DoRequestI doRequest = new DoRequestLocal("do_oper_log");
	          DoResponse doResponse = new DoResponse();
	          doRequest.setParameter("action","Insert");
	          doRequest.setParameter("id_log","自动");
	          doRequest.setParameter("id_oper",code_oper);
	          doRequest.setParameter("id_area",id_area);
	          doRequest.setParameter("request_type",request_type);
	          // request_id always takes the query_id parameter, which is null when that parameter
	          // is absent.
	          doRequest.setParameter("request_id",query_id_o);
	          doRequest.setParameter("id_action",authAction);
	          // A single timestamp feeds all three time fields, so they agree with one another.
	          long  currentTime = System.currentTimeMillis();
	          doRequest.setParameter("id_time",DateHelper.getIdTime(currentTime));
	          doRequest.setParameter("date_log",DateHelper.formatDate(currentTime));
	          doRequest.setParameter("time_log",DateHelper.formatTime(currentTime));
	          doRequest.setParameter("memo",memo);
	          doRequest.setParameter("memo2",memo2);
	          doRequest.setParameter("memo3",memo3);
	          doRequest.setParameter("memo4",memo4);
	          DoService doService = new DoService();
	          doService.execute(doRequest,doResponse);

		}
	  }catch(Exception ex){
		  // All failures are logged and swallowed, so a logging problem never blocks the request.
		  logger.error(" saveToOperLog error:"+ex);
		}
	}
  }
