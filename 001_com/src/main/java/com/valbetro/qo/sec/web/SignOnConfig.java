/*
 * Loads the sign-on settings once, in the constructor, from an XML document at a URL, and exposes
 * them through getters. Page names come from the first element of each tag; resources and
 * unprotected requests go into four HashMaps.
 */
package com.valbetro.qo.sec.web;

import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取登录配置(WEB-INF/signon-config.xml):
 * <pre>
 * &lt;signon-config&gt;
 *   &lt;signon-page&gt;signon.jsp&lt;/signon-page&gt;
 *   &lt;signon-error-page&gt;signon_error.jsp&lt;/signon-error-page&gt;
 *   &lt;app-login-class&gt;&lt;/app-login-class&gt;
 *   &lt;app-start-page&gt;/main.jsp&lt;/app-start-page&gt;
 *   &lt;protected-resource name="main"&gt;main.jsp&lt;/protected-resource&gt;
 *   &lt;unprotected-resource name="css"&gt;*.css&lt;/unprotected-resource&gt;
 *   &lt;unprotected-request type="query_id" value="dm_oper"/&gt;
 * &lt;/signon-config&gt;
 * </pre>
 * 资源表以名称为键,值为ProtectedResource;不受保护的请求类型以type为键,取值以type+value为键。
 */
public class SignOnConfig {
  static Logger logger = Logger.getLogger(SignOnConfig.class.getName());

  private String signOnPage;
  private String signOnErrorPage;
  private String appLoginClass;
  private String appStartPage;
  private HashMap protectedResources = new HashMap();
  private HashMap unProtectedResources = new HashMap();
  private HashMap unprotectedRequestTypes = new HashMap();
  private HashMap unprotectedRequestValues = new HashMap();

  public SignOnConfig(URL url) {
    try {
      // Any failure to open or parse is only logged: fields not yet set stay null and maps keep
      // what was read.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream());
      Element root = doc.getDocumentElement();
      signOnPage = text(root, "signon-page");
      signOnErrorPage = text(root, "signon-error-page");
      appLoginClass = text(root, "app-login-class");
      appStartPage = text(root, "app-start-page");
      readResources(root, "protected-resource", protectedResources);
      readResources(root, "unprotected-resource", unProtectedResources);
      NodeList nl = root.getElementsByTagName("unprotected-request");
      for (int i = 0; i < nl.getLength(); i++) {
        Element e = (Element) nl.item(i);
        String type = e.getAttribute("type").trim();
        String value = e.getAttribute("value").trim();
        // This map serves as a set of types: key and value are the same type string.
        unprotectedRequestTypes.put(type, type);
        // The key joins type and value with no separator: type "query_id" and value "dm_oper" give
        // "query_iddm_oper"; a missing attribute reads as an empty string.
        unprotectedRequestValues.put(type + value, value);
      }
    } catch (Exception ex) {
      logger.error("SignOnConfig read error! url=" + url + " " + ex);
    }
  }

  private static String text(Element root, String tag) {
    NodeList nl = root.getElementsByTagName(tag);
    // A missing tag gives null and an empty one an empty string; getElementsByTagName searches the
    // whole tree, so a nested tag of that name counts too.
    if (nl.getLength() == 0) return null;
    return nl.item(0).getTextContent().trim();
  }

  private static void readResources(Element root, String tag, HashMap map) {
    NodeList nl = root.getElementsByTagName(tag);
    for (int i = 0; i < nl.getLength(); i++) {
      Element e = (Element) nl.item(i);
      String pattern = e.getTextContent().trim();
      String name = e.getAttribute("name");
      // Without a name attribute the pattern itself is the key; a later entry with the same key
      // replaces the earlier one.
      if (name.length() == 0) name = pattern;
      map.put(name, new ProtectedResource(pattern));
    }
  }

  public String getSignOnPage() {
    return signOnPage;
  }

  public String getSignOnErrorPage() {
    return signOnErrorPage;
  }

  public String getAppLoginClass() {
    return appLoginClass;
  }

  public String getAppStartPage() {
    return appStartPage;
  }

  /**
   * Returns the live map, so a caller's changes are seen by every other user of this config.
   */
  public HashMap getProtectedResources() {
    return protectedResources;
  }

  public HashMap getUnProtectedResources() {
    return unProtectedResources;
  }

  public HashMap getUnprotectedRequestTypes() {
    return unprotectedRequestTypes;
  }

  public HashMap getUnprotectedRequestValues() {
    return unprotectedRequestValues;
  }
}
