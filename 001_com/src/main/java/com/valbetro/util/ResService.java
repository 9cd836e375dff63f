/*
 * Answers resource queries chosen by the request_type read from the CRequest at construction;
 * setRequestType can replace it before execute runs. execute dispatches to getJVM, getMemCPU or
 * getAllDriveInfo. Each handler sets RCode 0 and writes into the same response object, which it
 * returns.
 */
package com.valbetro.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ResService {
	CRequest request;
	CResponse response;
	int count;
	String requestType=null;
	static Logger logger = Logger.getLogger(ResService.class.getName());

	public ResService(CRequest request) {
		// The response starts at -1, and each handler sets it to 0 before filling it in.
		response = new CResponse(-1);
		this.request = request;
		this.requestType=(String)request.getParameter("request_type");
		logger.debug("ResService:request_type="+requestType);
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	//获取系统资源情况
	public CResponse execute() throws Exception {
		// Names are compared case-insensitively, so "GETJVM" selects getJVM; a null or unknown
		// type throws.
		if(requestType!=null && requestType.equalsIgnoreCase("getJVM"))
			return getJVM();
		else if(requestType!=null && requestType.equalsIgnoreCase("getMemCPU"))
      return getMemCPU();
		else if(requestType!=null && requestType.equalsIgnoreCase("getAllDriveInfo"))
			return getAllDriveInfo();
		else{
			throw new Exception("invalid resource request_type="+requestType);
		}
	}
	
	//获取java虚拟机内存 单位:M
	public CResponse getJVM() throws Exception{
		response.setRCode(0);
		Runtime rt=Runtime.getRuntime();
		// Integer division rounds down: 1,600,000,000 bytes gives 1525. used is computed from the
		// rounded values, so total 1525 with free 300 gives 1225.
		long total=rt.totalMemory()/(1024*1024);
		long free=rt.freeMemory()/(1024*1024);
		long max=rt.maxMemory()/(1024*1024);
		long used=total-free;
		response.setParameter("totalJMemory", String.valueOf(total));
		response.setParameter("maxJMemory", String.valueOf(max));
		response.setParameter("freeJMemory", String.valueOf(free));
		response.setParameter("usedJMemory", String.valueOf(used));

		return response;
	}
	
	//获取电脑的常用资源 单位:M
	public CResponse getMemCPU() throws Exception{
		response.setRCode(0);
		CWinUtil cwu=WinUtils.get();
		RO ro=new RO();
		cwu.getMemCPU(ro);
		response.setParameter("cpUsage", String.valueOf(ro.i1));
		response.setParameter("totalMemory", String.valueOf(ro.l1));
		response.setParameter("freeMemory", String.valueOf(ro.l2));
		// usedMemory is derived here as l1 minus l2 of ro; it is not a value reported directly.
		response.setParameter("usedMemory", String.valueOf(ro.l1-ro.l2));

		return response;
	}

	//获取分区信息
		public CResponse getAllDriveInfo() throws Exception{
			response.setRCode(0);
			DriveInfo di=new DriveInfo();
			ArrayList list=di.getDriveInfo();

			response.setParameter("allDriveInfo", list);

			return response;
		}
	
}
