package com.valbetro.util;

import com.valbetro.qo.util.SysPara;

import org.apache.log4j.Logger;

public class CWinUtil {
	static Logger log = Logger.getLogger(CWinUtil.class.getName());
	/**
	 * Set to 1 even when the library load fails, so it does not show whether native calls will
	 * work.
	 */
	static int loadState = 0;
	static {
		try {
			// Resolves the DLL from SysPara.baseRealParentPath; System.load throws an Error on
			// failure, which this catch of Exception does not handle.
			System.load(SysPara.baseRealParentPath + "runenv/CWinUtil.dll");
		} catch (Exception ex) {
			log.error("CWinUtil.DLL load failed" + ex);
		}
		loadState = 1;
		log.debug("cwinutil dllLoaded=" + loadState);
	}

	public native int getMemCPUC(RO ro);

	public native int getAllDriveInfoC(RO ro);

	public int getMemCPU(RO ro) {
		return this.getMemCPUC(ro);
	}

	public int getAllDriveInfo(RO ro) {
		return this.getAllDriveInfoC(ro);
	}
}
