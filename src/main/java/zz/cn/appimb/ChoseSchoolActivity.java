/*
 * Lets the user search for and pick a school, storing the choice in shared preferences. The list
 * is cached in preferences under "schools". loadSchools reads that cache, and when it is absent
 * calls getSchools, which fetches all departments, splits them by Category into schools and
 * centers, stores both and posts message 0 so mHandler reruns loadSchools. Each change to the
 * search text reruns loadSchools, which filters the cached list by name into the schools list that
 * backs the adapter. Tapping a row saves that entry's JSON, name and DeptId, then closes the
 * screen.
 */
package zz.cn.appimb;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import sellerel.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zz.cn.appimb.adapter.SchoolAdapter;
import zz.cn.appimb.utils.AESOperator;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.Handler;
import zz.cn.appimb.utils.JSONParser;
import zz.cn.appimb.utils.TispToastFactory;

@ContentView(R.layout.activity_chose_school)
public class ChoseSchoolActivity extends AppCompatActivity {
    @ViewInject(R.id.et_chose)
    public EditText etChose;
    @ViewInject(R.id.lv_chose)
    public ListView lvChose;
    private SchoolAdapter schoolAdapter;
    /**
     * This list is handed to SchoolAdapter and is only changed in place, never reassigned. The
     * item click indexes it by position, so it must match the rows shown.
     */
    private List<LinkedTreeMap> schools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        schools = new ArrayList<>();
        schoolAdapter = new SchoolAdapter(ChoseSchoolActivity.this, schools);
        lvChose.setAdapter(schoolAdapter);
        lvChose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkedTreeMap treeMap = schools.get(position);
                // Gson maps JSON numbers to Double, so if DeptId is numeric, a value of 12 would
                // be stored by toString as "12.0".
                SpUtils.putString(ChoseSchoolActivity.this, "school", new Gson().toJson(treeMap));
                SpUtils.putString(ChoseSchoolActivity.this, "schoolName", treeMap.get("Name").toString());
                SpUtils.putString(ChoseSchoolActivity.this, "schoolId", treeMap.get("DeptId").toString());
                finish();
            }
        });

        etChose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the box, reruns the search against the cached
                // list.
                loadSchools(s.toString());
            }
        });
        // On first load with no cache, this triggers the network fetch. With a cache, the empty
        // search leaves the list empty.
        loadSchools("");
    }

    public void getSchools() {
        // The reply's resultData must be a JSON array of objects carrying Category, Name and
        // DeptId, which this class reads by key.
        RequestParams params = new RequestParams(Config.SERVER_IP + "/GetAllDept");
        params.addBodyParameter("Key", AESOperator.getInstance().encrypt());
        params.addBodyParameter("schoolId", SpUtils.getString(this, "schoolId"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONParser parser = new JSONParser(result);
                    JSONObject jsonObject = parser.getJSONObject();
                    String strSchool = jsonObject.getString("resultData");
                    Gson gson = new Gson();
                    // Deserialising into raw List.class yields LinkedTreeMap elements, which is
                    // why the rest of the class works with maps keyed by field name.
                    List<LinkedTreeMap> schools =  gson.fromJson(strSchool, List.class);
                    List<LinkedTreeMap> newSchools = new ArrayList<>();
                    List<LinkedTreeMap> newCenters = new ArrayList<>();
                    for (int i =0; i < schools.size(); i++) {
                        // Only a Category whose text is exactly "2" goes to schools. A numeric 2
                        // would read as "2.0" and go to centers, and a missing Category throws
                        // into the catch.
                        if (schools.get(i).get("Category").toString().equals("2")) {
                            newSchools.add(schools.get(i));
                        } else {
                            newCenters.add(schools.get(i));
                        }
                    }
                    // An empty school list is not cached, so a later load fetches again.
                    if (newSchools.isEmpty()) {
                        TispToastFactory.showToast(ChoseSchoolActivity.this, "获取学校信息列表失败，请联系管理员！");
                        return;
                    }
                    SpUtils.putString(ChoseSchoolActivity.this, "schools", gson.toJson(newSchools));
                    SpUtils.putString(ChoseSchoolActivity.this, "centers", gson.toJson(newCenters));
                    // Signals mHandler to rerun loadSchools now that the cache is filled.
                    mHandler.sendEmptyMessage(0);
                } catch (Exception ex) {
                     ex.printStackTrace();
                     TispToastFactory.showToast(ChoseSchoolActivity.this, "获取学校信息列表失败，请联系管理员！");
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                TispToastFactory.showToast(ChoseSchoolActivity.this, "获取学校信息列表失败，请联系管理员！");
               }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                }
            @Override
            public void onFinished() {
            }
        });
    }

    Handler mHandler = new Handler( this) {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled, and it reloads with an empty search.
            if (msg.what == 0) {
                loadSchools("");
            }
        }
    };

    private void loadSchools(String search) {
        String strSchool = SpUtils.getString(this, "schools");
        // With no cache, this pass fetches instead of displaying anything. The fetch comes back
        // here through mHandler once it has stored the lists.
        if (TextUtils.isEmpty(strSchool)) {
            getSchools();
        } else {
            Gson gson = new Gson();
            // The list is cleared in place so the reference held by the adapter stays the one that
            // is refilled.
            schools.removeAll(schools);
            List<LinkedTreeMap> treeMaps = gson.fromJson(strSchool, List.class);
            // A cached "schools" value that parses to null or to no entries only shows the failure
            // toast, and the displayed list stays empty.
            if (treeMaps == null || treeMaps.size() < 1) {
                TispToastFactory.showToast(this,"获取学校信息列表失败，请联系管理员！");
            } else {
                if (!TextUtils.isEmpty(search)) {
                    treeMaps = getTreeMaps(treeMaps, search);
                } else {
                    // An empty search empties the parsed list, so no rows appear until the user
                    // types. For example, typing "No.1" keeps only entries whose Name contains
                    // "No.1".
                    treeMaps.removeAll(treeMaps);
                }
                schools.addAll(treeMaps);
                if (schools != null) {
                    schoolAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does a case-sensitive substring match on Name and keeps the input order; an entry without
     * Name throws.
     */
    List<LinkedTreeMap> getTreeMaps(List<LinkedTreeMap> treeMaps, String search) {
        List<LinkedTreeMap> maps = new ArrayList<>();
        for (int i = 0; i < treeMaps.size(); i++) {
            if (treeMaps.get(i).get("Name").toString().contains(search)) {
                maps.add(treeMaps.get(i));
            }
        }
        return maps;
    }
}
