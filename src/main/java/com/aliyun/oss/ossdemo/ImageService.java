/*
 * Keeps the OssService passed to its constructor in a field for the instance's lifetime.
 */
package com.aliyun.oss.ossdemo;

/**
 * 图片服务
 */
public class ImageService {

	private static final String font = "d3F5LXplbmhlaQ==";

	private OssService ossService;

	/**
	 * 构造函数
	 */
	public ImageService(OssService ossService) {
		this.ossService = ossService;
	}

}
