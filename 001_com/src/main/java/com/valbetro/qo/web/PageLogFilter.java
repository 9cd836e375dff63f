package com.valbetro.qo.web;

import com.valbetro.qo.util.DateHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: page log filter
 * </p>
 *
 */

public class PageLogFilter implements Filter {

	private FilterConfig filterConfig = null;
	private String filterName = null;
	private String logPrefix = null;
	static Logger logger = Logger.getLogger(PageLogFilter.class.getName());

	public PageLogFilter() {

	}

	/**
	 * Called by the web container to indicate to a filter that it is being
	 * placed into service.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	/**
	 * Called by the web container to indicate to a filter that it is being taken
	 * out of service.
	 */
	public void destroy() {
		filterConfig = null;
	}

	/**
	 * The doFilter method of the Filter is called by the container each time a
	 * request/response pair is passed through the chain due to a client request
	 * for a resource at the end of the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		String requestURI = req.getRequestURI();
		// The search starts at index 1 to skip the leading slash, so pid is everything after the
		// second slash. "/app/q/list.jsp" gives "q/list.jsp". With no second slash, pid stays
		// null.
		int pos = requestURI.indexOf("/", 1);
		String pid = null;// pid是每个jsp页面的名称
		if (pos != -1)
			pid = requestURI.substring(pos + 1, requestURI.length());

		logger.debug("PageLog2: " + DateHelper.getCurDateLongestString2() + " "
				+ req.getRemoteAddr() + "  [" + pid + "]  " + req.getRequestURL());
		String pgURL = req.getRequestURL().toString();
		// Static resources and URLs ending in "ack" or "Ack" are logged at debug only. The suffix
		// checks are case-sensitive, so only the listed spellings are filtered.
		if (pgURL != null
				&& !(pgURL.endsWith(".css") || pgURL.endsWith(".GIF")
						|| pgURL.endsWith(".gif") || pgURL.endsWith(".JPG")
						|| pgURL.endsWith(".jpg") || pgURL.endsWith(".js")
						|| pgURL.endsWith(".xml") || pgURL.endsWith("Ack")
						|| pgURL.endsWith("ack") || pgURL.endsWith(".ico"))) {
			logger.info("PageLog2: " + DateHelper.getCurDateLongestString2()
					+ " " + req.getRemoteAddr() + "  " + pid + "  " + pgURL);
		}// end if

		// The request always continues down the chain; this filter only logs.
		chain.doFilter(request, response);
	}

}
