package zz.cn.appimb.entity;

/**
 * 发现的item
 */
public class FaXIanInfo {

    public String type; //新闻类型
    public String title;    //标题
    public int img;       //图片
    public String date;     //日期
    public int ic_type; //下方图标类型
}
