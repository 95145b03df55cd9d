/*
 * Shows the user agreement and privacy policy screen. The xUtils injector binds the toolbar views,
 * and the back icon simply finishes the activity. The body text comes from a raw resource read
 * through ReadTXT, whose completion callback renders it as HTML into the content view.
 */
package zz.cn.appimb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.utils.ReadTXT;

@ContentView(R.layout.activity_privacy_treaty)
public class PrivacyTreatyActivity extends AppCompatActivity {

    @ViewInject(R.id.toolbar)
    public  Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    public TextView tvTitle;
    @ViewInject(R.id.toolbar_goback)
    public ImageView ivGoback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before any annotated field is used, because the toolbar, title and
        // back icon fields are null until then.
        x.view().inject(this);

        toolbar.setTitle("");
        tvTitle.setText("用户协议和隐私政策");
        ivGoback.setVisibility(View.VISIBLE);
        ivGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The content view has no injected field, so it is looked up inside the callback, and its
        // text is set only when ReadTXT reports completion.
        ReadTXT rtxt = new ReadTXT(this, R.raw.treaty, new ReadTXT.OnCompletionListener() {
            @Override
            public void onCompleted(String content) {
                TextView tv = (TextView) findViewById(R.id.privacy_content);
                tv.setText(Html.fromHtml(content));
            }
        });
        rtxt.read();

    }

}
