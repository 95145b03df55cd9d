/*
 * Each call builds a fresh OSSClient and OssService for one endpoint and bucket; the client keeps
 * the application context, not the caller's, so an Activity passed in is not retained.
 */
package zz.cn.appimb.utils;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.aliyun.oss.ossdemo.OssService;

/**
 * 创建OSS服务，临时凭证取自 Config.ossUrl
 */
public class Oss {

    public static OssService initOSS(Context context, String endpoint, String bucket) {
        // The provider requests tokens from that URL as the client needs them.
        OSSCredentialProvider credentialProvider = new OSSAuthCredentialsProvider(Config.ossUrl);
        ClientConfiguration conf = new ClientConfiguration();
        // 不使用HTTPDNS（它向固定IP查询），endpoint由系统解析
        conf.setHttpDnsEnable(false);
        OSS oss = new OSSClient(context.getApplicationContext(), endpoint, credentialProvider, conf);
        return new OssService(oss, bucket);
    }
}
