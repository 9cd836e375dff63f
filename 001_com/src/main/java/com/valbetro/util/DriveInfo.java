/*
 * Reads drive details through the native call on CWinUtil and keeps them as a list of OneDrive
 * objects. The constructor refreshes once, and every getDriveInfo call refreshes again before
 * returning the list.
 */
package com.valbetro.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DriveInfo {
	/* *
	 * 硬盘信息列表
	 */
	static ArrayList drives = new ArrayList();
	/**
	 * 最后刷新时间
	 */
	static long lastRefresh = 0;
	CWinUtil winUtil = WinUtils.get();
	
	static Logger log = Logger.getLogger(DriveInfo.class.getName());
	
	static int CODE_0 = 0;
	static int CODE_1 = 1;
	static int CODE_2 = 2;
	static int CODE_3 = 3;
	static int CODE_4 = 4;
	static int CODE_5 = 5;
	static int CODE_6 = 6;
	
	/**
	 * 构造函数 
	 */
	public DriveInfo() {
		lastRefresh = System.currentTimeMillis();
		this.refresh();
	}

	/**
	 * 刷新硬盘信息
	 */
	public void refresh() {
		RO ro = new RO();
		winUtil.getAllDriveInfo(ro);
		String tmp = ro.getStr1();
		if (tmp == null) {
			// When the native call leaves no string, the previous list is kept.
			return;
		}
		// The string holds '&'-separated records of "device,type,total,free". For example,
		// "C:,3,1000,400&D:,5,0,0" yields two drives. A record that does not have exactly four
		// fields is skipped, and a non-numeric size throws NumberFormatException.
		String[] infoOfeach = tmp.split("&");
		// 盘符,盘类型,硬盘总容量,硬盘可用空间
		this.drives = new ArrayList();
		for (int i = 0; i < infoOfeach.length; i++) {
			String[] dataofEach = infoOfeach[i].split(",");
			String device = "";
			String drivetype = "";
			long totalSize = 0l;
			long freeSize = 0l;
			if (dataofEach.length == 4) {
				device = dataofEach[0];
				drivetype = dataofEach[1];
				totalSize = Long.valueOf(dataofEach[2]).longValue();
				freeSize = Long.valueOf(dataofEach[3]).longValue();
				OneDrive one = new OneDrive(device, drivetype, totalSize,
						freeSize);
				this.drives.add(one);
			}
		}
	}

	/**
	 * 刷新后获取硬盘信息
	 * @return ArrayList
	 */
	public ArrayList getDriveInfo() {
		this.refresh();
		return drives;
	}
}
