/*
 * Plain holder grouping one folder's name with its image items and their count.
 */
package com.gardanex.choosephotos;

import java.util.List;

/**
 * 一个文件夹里面的所有图片信息
 *
 */
public class ImageBucket {
    public int count = 0; // bucket里图片的个数
    public String bucketName; // 文件夹名称，路径
    public List<ImageItem> imageList; // 该文件夹下所有图片

}
