/*
 * Two shared int codes, login as 1 and weberror as 0, for callers to compare against.
 */
package zz.cn.appimb.utils;

public class MethodId {
	public static final int login=1;
	public static final int weberror = 0;
}
