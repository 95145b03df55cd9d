/*
 * Background service that fetches images for the current certificate number. Each start copies
 * ImbApplication.certNumber into the certNumber field and asks object storage for
 * collect/<schoolId>/<user name>.bmp. getTemplate posts the value from AESOperator's encrypt(),
 * certNumber and schoolId to the GetTemplate endpoint. success reads the reply into the user
 * field, and downloadTemplate replaces the local <certNumber>.bmp under Config.path with the image
 * named by templateUrl. getTemplate relies on certNumber having been set by onStartCommand.
 */
package zz.cn.appimb.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.Toast;

import com.aliyun.oss.ossdemo.OssService;

import sellerel.utils.SpUtils;

import java.io.File;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.User;

public class TemplateService extends Service {

    public TemplateService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        certNumber = ImbApplication.certNumber;
        ossGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Throws, so this service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * 获取模板
     */
    public void getTemplate() {
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetTemplate");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("certNumber", certNumber);
        params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                success(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors and cancellation only show a toast; user and the local file stay as they
                // were.
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void success(String value) {
        JSONParser parser = new JSONParser(value);
        JSONObject obj = parser.getJSONObject();
        try {
            // A reply that is not a JSON object leaves obj null, and the resulting exception is
            // caught below like any parse error.
            String state = obj.getString("result");
            // Only result "1" replaces user, and only the first resultData element is read, e.g.
            // [{templateDate, templateUrl}, ...].
            if ("1".equals(state)) {
                parser = new JSONParser(obj.getString("resultData"));
                JSONObject[] obj1 = parser.getJSONObjectArray();
                user = new User();
                if (obj1 != null && obj1.length > 0) {
                    user.setTemplateDate(obj1[0].getString("templateDate"));
                    user.setTemplateUrl(obj1[0].getString("templateUrl"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Called whatever the result value is, and also after a parse exception, once a reply has
        // given a user.
        if (user != null) downloadTemplate();
    }

    public void downloadTemplate() {
        // With certNumber 42 the file is Config.path + "42.bmp"; any old copy is deleted before
        // the new load starts.
        String name = certNumber + ".bmp";
        user.setTemplatePathNet(Config.path + name);
        File file = new File(user.getTemplatePathNet());
        if (file.exists()) {
            file.delete();
        }
        new ImageLoader(this, "http://www.files.example/" + user.getTemplateUrl(),
                new ImageLoader.ImageLoadCompletion() {
                    @Override
                    public void onCompleted(String path, Bitmap bitmap) {
                    }
                }).load(Config.path, name);
    }

    public void ossGet() {
        OssService ossService = Oss.initOSS(this, "http://oss-cn-beijing.aliyuncs.com", "rlsb");
        String schoolId = SpUtils.getString(this, "schoolId");
        // With schoolId 7 and user name u1, the key is collect/7/u1.bmp and the local name is
        // u1.bmp.
        String objectkey = "collect/" + schoolId + "/" + new SP(this).getUserName("") + ".bmp";
        ossService.asyncGetImage(this, objectkey, new SP(this).getUserName("") + ".bmp");
    }

    private String certNumber = null;
    private User user = null;

}
