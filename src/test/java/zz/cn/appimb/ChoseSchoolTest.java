/*
 * Covers the school picker, which loads departments from StubServer once and caches schools and
 * centres as JSON strings in SpUtils. Typed text then filters the cached schools only. Tapping a
 * row saves its id, name and full JSON, and closes the screen. A second test removes every school
 * from the server, checks the failure toast, and checks that nothing is cached.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;

import sellerel.utils.SpUtils;
import stubs.server.StubServer;

/** The school list, fetched once into the cache, filtered by typed text; a tap saves the choice. */
public class ChoseSchoolTest extends AppTestSupport {

    @Test
    public void typedTextFiltersTheCachedSchoolsAndATapSavesTheChoice() {
        ChoseSchoolActivity chose = open(ChoseSchoolActivity.class);
        // Waits until the list fetched on open has been written under the "schools" key.
        waitFor(() -> !SpUtils.getString(app, "schools").isEmpty());
        settle();
        // Before any text is typed the list shows no rows; the centres from the same fetch sit
        // under their own key.
        assertEquals(0, chose.lvChose.getCount());
        assertTrue(SpUtils.getString(app, "centers").contains("市职业教育中心"));
        // later filtering reads the cache only
        synchronized (StubServer.class) {
            StubServer.state().add("depts", new JsonArray());
        }
        chose.etChose.setText("职业");
        assertEquals("第一职业中学\n第二职业中学\n", names(chose));
        chose.etChose.setText("第二");
        assertEquals("第二职业中学\n", names(chose));
        // After filtering on the second school's name, position 0 is its only row, so the tap
        // saves id 102.
        chose.lvChose.performItemClick(null, 0, 0);
        assertTrue(chose.isFinishing());
        assertEquals("102", SpUtils.getString(app, "schoolId"));
        assertEquals("第二职业中学", SpUtils.getString(app, "schoolName"));
        assertTrue(SpUtils.getString(app, "school").contains("\"DeptId\":\"102\""));
    }

    @Test
    public void noSchoolFromTheServerShowsItsToast() {
        // Removes every department whose Category is "2", which leaves the server with no school
        // entries for the picker.
        synchronized (StubServer.class) {
            JsonArray centres = new JsonArray();
            for (JsonElement d : StubServer.state().getAsJsonArray("depts")) {
                if (!"2".equals(d.getAsJsonObject().get("Category").getAsString())) {
                    centres.add(d);
                }
            }
            StubServer.state().add("depts", centres);
        }
        open(ChoseSchoolActivity.class);
        // The comparison is exact, including the trailing newline the toast text carries.
        waitFor(() -> "获取学校信息列表失败，请联系管理员！\n".equals(lastToast()));
        assertEquals("", SpUtils.getString(app, "schools")); // nothing cached, so the next load asks again
    }

    /**
     * Builds each row through the list's adapter and joins the output of texts, which the
     * assertions show ends each row with a newline.
     */
    private static String names(ChoseSchoolActivity chose) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chose.lvChose.getCount(); i++) {
            out.append(texts(chose.lvChose.getAdapter().getView(i, null, chose.lvChose)));
        }
        return out.toString();
    }
}
