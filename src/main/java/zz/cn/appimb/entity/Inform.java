package zz.cn.appimb.entity;

/**
 * 通知实体类
 */
public class Inform {
    private String date;    //日期时间
    private String content;     //通知内容
    private String title;   //标题
    private String state;       //阅读状态


}
