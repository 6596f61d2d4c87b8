/*
 * Null or a String equal to "" is empty; whitespace is not.
 */
package com.xm.RP.web.Util;

public class StringUtils {

	/**
	 * 判断对象是否为空（null 或 ""）
	 */
	public static boolean isEmpty(Object str) {
		return str == null || "".equals(str);
	}

}
