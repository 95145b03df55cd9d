/*
 * Shows a privacy consent dialog over a plain screen. Both text blocks are read from raw resources
 * and rendered as HTML as each read completes. Every clickable view forwards to onClick, which
 * switches on the view id. The second text opens the treaty page, disagree kills the process, and
 * agree closes the dialog and the activity.
 */
package zz.cn.appimb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import zz.cn.appimb.utils.ReadTXT;

/**
 * 隐私
 */
public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        showTips();
    }

    private void showTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.item_privacy, null);
        builder.setView(view);
        // Views are held as final so the completion callbacks can fill them whenever each read
        // finishes.
        final TextView tvContent = (TextView) view.findViewById(R.id.privacy);
        final TextView tvContent2 = (TextView) view.findViewById(R.id.privacy2);
        TextView tvDis = (TextView) view.findViewById(R.id.disagree);
        TextView tvAgree = (TextView) view.findViewById(R.id.agree);
        //read text
        new ReadTXT(this, R.raw.privacy, new ReadTXT.OnCompletionListener() {

            @Override
            public void onCompleted(String content) {
                tvContent.setText(Html.fromHtml(content));
            }
        }).read();
        new ReadTXT(this, R.raw.privacy2, new ReadTXT.OnCompletionListener() {

            @Override
            public void onCompleted(String content) {
                tvContent2.setText(Html.fromHtml(content));
            }
        }).read();
        // All three listeners delegate to the activity's onClick, keeping the id dispatch in one
        // place.
        tvContent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.onClick(view);
            }
        });
        tvDis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.onClick(view);
            }
        });
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.onClick(view);
            }
        });

        dialog = builder.create();
        // Touches outside don't dismiss the dialog, so the user has to choose with its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy2:
                // The dialog stays open behind the treaty page, so the choice is still pending on
                // return.
                startActivity(new Intent(PrivacyActivity.this, PrivacyTreatyActivity.class));
                break;
            case R.id.disagree:
                //强制结束进程
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.agree:
                dialog.dismiss();
                finish();
                break;
        }
    }
}
