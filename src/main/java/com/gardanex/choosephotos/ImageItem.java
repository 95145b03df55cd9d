/*
 * Serializable record of one image: selection flag, id, file and thumbnail paths, plus a face
 * feature byte array and its score.
 */
package com.gardanex.choosephotos;

import java.io.Serializable;

/**
 * 一个图片的各种信息
 * 
 */
public class ImageItem implements Serializable {
    public boolean isSelected = false;

    public String imageId;
    public String imagePath; // 图片存储路径

    /* 照片里面人脸识别信息 */
    public byte[] pFeature; // 该人脸的特征值
    public int score; // 该人脸的评分

    public String thumbnailPath; // 缩略图路径
}
