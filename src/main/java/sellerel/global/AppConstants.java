package sellerel.global;

/**
 * 类描述：一些常用的常量
 */

public class AppConstants {
    /**
     * 首次打开app
     */
    public static final String FIRST_OPEN = "first_open";
}
