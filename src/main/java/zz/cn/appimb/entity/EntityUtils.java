/*
 * Shared static values: two operation type codes, three error message suffixes, a try limit of 3
 * and a mutable error counter that starts at 0.
 */
package zz.cn.appimb.entity;

/**
 * 实体共用参数
 */
public class EntityUtils {

	/**
	 * 考勤操作类型
	 */
	public static String operationType_0 = "0";
	public static String operationType_1 = "1";
	

	/**
	 * 考勤错误提示
	 */
	public static String error_msg_0 = "（原因：未找到人脸）";
	public static String error_msg_1 = "（原因：人脸识别错误）";
	public static String error_msg_2 = "（提交考勤结果失败）";
	//总尝试识别总次数
	public static int error_total_time = 3;
	//错误次数，尝试总次数为error_total_time
	public static int error_time = 0;
}
