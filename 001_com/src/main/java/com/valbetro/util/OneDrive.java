/*
 * Holds one disk partition's letter, type, total size and free size in public fields, all set by
 * the single constructor.
 */
package com.valbetro.util;

/**
 * 磁盘分区信息
 */
public class OneDrive {
	/**
	 * 磁盘符
	 */
	public String drive;
	/**
	 * 磁盘类型
	 */
	public String driveType;
	/**
	 * 磁盘总大小
	 */
	public long totalSize;
	/**
	 * 磁盘剩余大小
	 */
	public long freeSize;

	public OneDrive(String drive, String driveType, long totalSize, long freeSize) {
		this.drive=drive;
		this.driveType=driveType;
		this.totalSize=totalSize;
		this.freeSize=freeSize;
	}
}
