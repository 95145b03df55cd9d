/*
 * Shows a privacy-consent dialog as soon as the screen is created and moves the user on only after
 * they agree. Two raw text resources are read through ReadTXT into the dialog as HTML. Tapping the
 * second text opens PrivacyTreatyActivity, and declining kills the process. Agreeing dismisses the
 * dialog and, after a 3000 ms delay, sends a message to mHandler, whose handleMessage opens
 * ChoseSchoolActivity and finishes this screen.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.xutils.view.annotation.ContentView;
import org.xutils.x;

import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.ReadTXT;

@ContentView(R.layout.activity_index)
public class IndexActivity extends AppCompatActivity {
    /**
     * Assigned only at the end of showTips; the agree listener reads it on click, which can only
     * happen after the dialog has been created and shown, so it is set by then.
     */
    AlertDialog tipsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        showTips();
    }


    /**
     * Any message starts ChoseSchoolActivity because msg.what is not checked; finishing afterwards
     * removes this screen, so Back does not return to the consent dialog.
     */
    Handler mHandler = new Handler(this){
        @Override
        public void handleMessage(Message msg) {
            startActivity(new Intent(IndexActivity.this, ChoseSchoolActivity.class));
            finish();
        }
    };

    private void showTips(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.item_privacy, null);
        builder.setView(view);
        final TextView tvContent = (TextView) view.findViewById(R.id.privacy);
        final TextView tvContent2 = (TextView) view.findViewById(R.id.privacy2);
        final TextView tvDis = (TextView) view.findViewById(R.id.disagree);
        final TextView tvAgree = (TextView) view.findViewById(R.id.agree);

        // Each ReadTXT hands its text to onCompleted, which fills the matching TextView; the text
        // is parsed as HTML, so markup in the raw file shows as formatting.
        ReadTXT readTXT = new ReadTXT(this, R.raw.privacy, new ReadTXT.OnCompletionListener() {
            @Override
            public void onCompleted(String content) {
                tvContent.setText(Html.fromHtml(content));
            }
        });
        readTXT.read();

        ReadTXT readTXT2 = new ReadTXT(this, R.raw.privacy2, new ReadTXT.OnCompletionListener() {
            @Override
            public void onCompleted(String content) {
                tvContent2.setText(Html.fromHtml(content));
            }
        });
        readTXT2.read();

        tvContent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(IndexActivity.this,PrivacyTreatyActivity.class));
            }
        });

        tvDis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining ends the whole app process outright rather than just closing the
                // dialog or finishing this screen.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsDialog.dismiss();
                // The delay starts after the dialog is gone; when it ends the runnable sends
                // message 0, which triggers handleMessage.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendMessage(mHandler.obtainMessage(0));
                    }
                },3000);
            }
        });
        tipsDialog = builder.create();
        // Touches outside the dialog do not close it; the Back key is not blocked here.
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.show();
    }
}
