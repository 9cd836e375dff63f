package com.valbetro.util;

/**
 * Prints each of three strings followed directly by its hashCode, so "1" prints as "149".
 */
public class TestHashCode {

	public static void main(String[] args) {
		String str1="1001";
		String str2="1002";
		String str3="1";		
		System.out.println(str1+str1.hashCode());
		System.out.println(str2+str2.hashCode());
		System.out.println(str3+str3.hashCode());
	}

}
