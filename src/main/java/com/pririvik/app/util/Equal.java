/*
 * Null-safe equality: is treats two nulls as equal, and needs every extra argument to equal the
 * first, or needs any one; with no extras, and is true and or is false.
 */
package com.pririvik.app.util;

public class Equal {
	
	public static boolean not(Object a, Object b) {
		return !is(a, b);
	}

	public static boolean is(Object a, Object b) {
		if (a == null) {
			return b == null;
		}
		
		return a.equals(b);
	}
	
	public static boolean and(Object o, Object... os) {
		for (Object b : os) {
			if (not(o, b)) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean or(Object o, Object... os) {
		for (Object b : os) {
			if (is(o, b)) {
				return true;
			}
		}
		
		return false;
	}

}
