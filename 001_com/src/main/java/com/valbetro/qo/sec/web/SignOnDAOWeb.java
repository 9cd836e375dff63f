/*
 * Exposes the sign-on settings parsed by SignOnConfig through public getters, each delegating to
 * the superclass. It is built from the URL of the configuration document.
 */
package com.valbetro.qo.sec.web;

import java.net.URL;
import java.util.HashMap;

public class SignOnDAOWeb extends SignOnConfig {
	public SignOnDAOWeb(URL url) {
		super(url);
	}
	 public String getSignOnPage(){return super.getSignOnPage();}
	 public String getSignOnErrorPage(){return super.getSignOnErrorPage();}
	 public HashMap getProtectedResources(){return super.getProtectedResources();}
	 public HashMap getUnProtectedResources(){return super.getUnProtectedResources();}
	 public HashMap getUnprotectedRequestValues(){return super.getUnprotectedRequestValues();}
	 public HashMap getUnprotectedRequestTypes(){return super.getUnprotectedRequestTypes();}
	 public String getAppLoginClass(){return super.getAppLoginClass();}
	 public String getAppStartPage(){return super.getAppStartPage();}
}
