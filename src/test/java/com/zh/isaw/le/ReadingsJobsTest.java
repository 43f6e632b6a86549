/*
 * Tests the readings screens on rows written straight into userdata and userlist: the query list
 * for everybody or one person, the monthly detail list, the month table and the chart. setUp
 * starts the server, signs in agent1 and opens the single database handle that the reading and
 * person helpers share; tearDown closes it. Most fixtures use months computed from today by
 * month(), so they fall in the current and previous month the screens open on, while the chart
 * test names fixed months in its intent. follow turns a click into the next activity, and rows
 * renders each list row through the adapter and joins the texts of chosen views.
 */
package com.zh.isaw.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;
import com.zh.isawua.le.R;

/** The readings screens, on readings stored in userdata. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsJobsTest {
    /**
     * Stopped in tearDown after the database is closed.
     */
    private ApiServer server;
    /**
     * One handle opened in setUp and shared by reading() and person().
     */
    private SQLiteDatabase db;
    /**
     * JUnit builds a new instance for each test, so both months are taken when each test starts.
     */
    private final String thisMonth = month(0);
    private final String lastMonth = month(-1);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "agent1");
        // Same database name and version as the app, so the screens read these rows.
        db = new BlueOpenHelper(RuntimeEnvironment.getApplication(), "zhly_bledata", null, 2).getWritableDatabase();
    }

    @After
    public void tearDown() {
        db.close();
        server.stop();
    }

    /** "yyyy-MM" of the month offset months from now. */
    private static String month(int offset) {
        Calendar c = Calendar.getInstance();
        // Only year and month are read from c afterwards, so the day is pinned to the first.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        // MONTH is zero-based, hence the + 1; in January 2025 an offset of -1 gives "2024-12".
        return String.format("%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    /**
     * month "2025-01" with dayTime "030800" gives timestamp "20250103080000"; type "3" gets μmol/L
     * and any other type mmol/L, and remark holds the testername or agent the reading belongs to.
     */
    private void reading(String type, String value, String month, String dayTime, String timeType, String remark) {
        ContentValues v = new ContentValues();
        v.put("deviceid", "DEV1");
        v.put("datatypeid", type);
        v.put("datavalue", value);
        v.put("units", type.equals("3") ? "μmol/L" : "mmol/L");
        v.put("timestamp", month.replace("-", "") + dayTime + "00");
        v.put("timeType", timeType);
        v.put("remark", remark);
        db.insert("userdata", "_id", v);
    }

    /**
     * remark values of readings match testername here, which is how the query list shows 李明 for
     * "li01".
     */
    private void person(String tester, String trueName) {
        ContentValues v = new ContentValues();
        v.put("proxyname", "agent1");
        v.put("testername", tester);
        v.put("truename", trueName);
        v.put("phonenumber", "13800000000");
        v.put("timestamp", "20250101000000");
        db.insert("userlist", "_id", v);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> to) {
        // Reads the intent the last click started, with no looper idling first, and fails if it
        // targets another class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    /** The texts of the given views in each row of the list, joined by "|". */
    private static List<String> rows(Activity a, int... ids) {
        // Each row is built anew with getView(i, null, list), so the texts are what the adapter
        // would display.
        ListView list = a.findViewById(R.id.detaillistView1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : ids) {
                // For texts "9", "350" and "" the result is "9|350|": an empty view still adds its
                // bar.
                s.append(s.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(s.toString());
        }
        return rows;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void queriesTheReadingsOfEverybodyAndOfOnePerson() {
        person("li01", "李明");
        person("wang02", "王芳");
        // The type "1" reading 5.6 appears in neither list, so only types 3 and 7 are queried
        // here.
        reading("3", "350", thisMonth, "020800", "1", "li01");
        reading("7", "4.5", thisMonth, "031200", "2", "agent1");
        reading("1", "5.6", thisMonth, "040800", "1", "li01");
        reading("3", "420", lastMonth, "100800", "1", "wang02");
        // The type 3 value shows in the third column and the type 7 value in the fourth, leaving
        // the other empty.
        int[] cols = {R.id.det_txttimeb, R.id.det_txtcanqb, R.id.det_txtbua, R.id.det_txtuua, R.id.det_txttrname};

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.buttonmfind).performClick();
        ListdatatwoActivity all = follow(menu, ListdatatwoActivity.class);
        assertEquals("检测数据", text(all, R.id.textView3));
        // Readings of every person and month, newest first; timeType 1 reads 空腹 and 2 reads 餐后, a
        // testername in remark becomes the person's truename, and agent1 stays as it is.
        assertEquals(List.of(
                thisMonth + "-03 12:00|餐后||4.5 mmol/L|agent1",
                thisMonth + "-02 08:00|空腹|350 μmol/L||李明",
                lastMonth + "-10 08:00|空腹|420 μmol/L||王芳"), rows(all, cols));
        all.findViewById(R.id.detButtonReturn).performClick();
        assertTrue(all.isFinishing());

        KehumenuActivity kehu = Robolectric.buildActivity(KehumenuActivity.class).setup().get();
        kehu.findViewById(R.id.laytestdata).performClick();
        SearchActivity search = follow(kehu, SearchActivity.class);
        ListView people = search.findViewById(R.id.detaillistView1);
        // The row of 李明 is found by name rather than assumed to be at a fixed position.
        int li = rows(search, R.id.usr_name).indexOf("李明");
        people.performItemClick(people.getAdapter().getView(li, null, people), li, li);
        ListdatatwoActivity one = follow(search, ListdatatwoActivity.class);
        assertEquals("李明", text(one, R.id.textView3));
        // Only 李明's type 3 reading remains, and the textView3 heading becomes his name.
        assertEquals(List.of(thisMonth + "-02 08:00|空腹|350 μmol/L||李明"), rows(one, cols));
    }

    @Test
    public void detailListShowsLoHiStepsMonthsPicksAMonthAndOpensTheChart() {
        // 89 and 1189 sit just outside the displayed range for type 3 and show as Lo and Hi, while
        // 90 and 1188 show as numbers; the type 7 reading stays out of a type 3 list.
        reading("3", "89", thisMonth, "010800", "1", "agent1");
        reading("3", "90", thisMonth, "020800", "2", "agent1");
        reading("3", "1188", thisMonth, "030800", "1", "agent1");
        reading("3", "1189", thisMonth, "040800", "1", "agent1");
        reading("7", "5.0", thisMonth, "050800", "1", "agent1");
        reading("3", "400", lastMonth, "150930", "1", "agent1");
        int[] cols = {R.id.det_txtdate, R.id.det_txttime, R.id.det_txtdataval, R.id.det_timetype};

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ListDetailActivity.class).putExtra("1", "3");
        ListDetailActivity detail = Robolectric.buildActivity(ListDetailActivity.class, start).setup().get();
        assertEquals(thisMonth, text(detail, R.id.dettxtDate));
        // Unlike the query list, rows run in ascending day order, and the date column shows the
        // day alone.
        assertEquals(List.of("1|08:00|Lo|空腹", "2|08:00|90|餐后", "3|08:00|1188|空腹", "4|08:00|Hi|空腹"), rows(detail, cols));

        detail.findViewById(R.id.detButtonPre).performClick();
        assertEquals(lastMonth, text(detail, R.id.dettxtDate));
        assertEquals(List.of("15|09:30|400|空腹"), rows(detail, cols));
        detail.findViewById(R.id.detButtonAfter).performClick();
        assertEquals(thisMonth, text(detail, R.id.dettxtDate));
        assertEquals(4, rows(detail, cols).size());
        // The header holds one child after stepping months, so stepping does not add another title
        // row.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.detailtitle_layout)).getChildCount());

        detail.findViewById(R.id.dettxtDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ym = lastMonth.split("-");
        // DatePicker months are zero-based, hence the - 1; the day chosen does not matter to the
        // result.
        picker.getDatePicker().updateDate(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]) - 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date callback runs on the main looper, so the list reloads only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lastMonth, text(detail, R.id.dettxtDate));
        assertEquals(List.of("15|09:30|400|空腹"), rows(detail, cols));

        detail.findViewById(R.id.detButtonChart).performClick();
        Intent chart = shadowOf(detail).getNextStartedActivity();
        assertEquals(DataChart.class.getName(), chart.getComponent().getClassName());
        assertEquals("3", chart.getStringExtra("1"));
        // The chart receives the type under "1" and the month now shown, not the month the screen
        // opened on.
        assertEquals(lastMonth, chart.getStringExtra(""));

        // Type 7 bounds: 0.5 shows as Lo and 12 as Hi, while 0.6 and 11.9 show as numbers.
        reading("7", "0.5", thisMonth, "010800", "1", "agent1");
        reading("7", "0.6", thisMonth, "020800", "1", "agent1");
        reading("7", "11.9", thisMonth, "030800", "1", "agent1");
        reading("7", "12", thisMonth, "040800", "1", "agent1");
        start.putExtra("1", "7");
        // A new screen from the same intent with extra "1" changed to "7"; the earlier 5.0 of day
        // 5 comes last.
        detail = Robolectric.buildActivity(ListDetailActivity.class, start).setup().get();
        assertEquals(List.of("Lo", "0.6", "11.9", "Hi", "5.0"), rows(detail, R.id.det_txtdataval));
    }

    @Test
    public void monthTableStepsMonthsAndOpensChartInputAndDetailList() {
        // Two readings on day 5 (timeType 1 at 07:00, timeType 2 at 13:00), one on day 9, one last
        // month.
        reading("3", "300", thisMonth, "050700", "1", "agent1");
        reading("3", "420", thisMonth, "051300", "2", "agent1");
        reading("3", "350", thisMonth, "090700", "1", "agent1");
        reading("3", "380", lastMonth, "100700", "1", "agent1");
        int[] cols = {R.id.txtdate, R.id.txtdata1, R.id.txtdata2};

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("1", "3");
        ListActivity table = Robolectric.buildActivity(ListActivity.class, start).setup().get();
        assertEquals(thisMonth, text(table, R.id.txtViewDate));
        // One row per day: the timeType 1 value in txtdata1, timeType 2 in txtdata2, and a blank
        // where none exists, as on day 9.
        assertEquals(List.of("5|300|420", "9|350|"), rows(table, cols));

        table.findViewById(R.id.iButtonPre).performClick();
        assertEquals(lastMonth, text(table, R.id.txtViewDate));
        assertEquals(List.of("10|380|"), rows(table, cols));
        table.findViewById(R.id.iButtonAfter).performClick();
        assertEquals(thisMonth, text(table, R.id.txtViewDate));
        assertEquals(List.of("5|300|420", "9|350|"), rows(table, cols));
        LinearLayout titleRow = (LinearLayout) table.findViewById(R.id.title_layout);
        assertEquals(1, titleRow.getChildCount());
        // The single header row labels the timeType 1 column 餐前.
        assertEquals("餐前", ((TextView) titleRow.getChildAt(0).findViewById(R.id.txtdata1)).getText().toString());

        table.findViewById(R.id.iButtonLine).performClick();
        Intent chart = shadowOf(table).getNextStartedActivity();
        assertEquals(DataChart.class.getName(), chart.getComponent().getClassName());
        assertEquals("3", chart.getStringExtra("1"));
        assertEquals(thisMonth, chart.getStringExtra(""));

        table.findViewById(R.id.iButtonAdd).performClick();
        Intent input = shadowOf(table).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
        // The input screen receives only the type, not the month.
        assertEquals("3", input.getStringExtra("1"));

        table.findViewById(R.id.iButtonList).performClick();
        ListDetailActivity detail = follow(table, ListDetailActivity.class);
        assertEquals(thisMonth, text(detail, R.id.dettxtDate));
        // The detail list opens on the table's month with 300, 420, 350: day order, and within day
        // 5 by time.
        assertEquals(List.of("300", "420", "350"), rows(detail, R.id.det_txtdataval));
    }

    @Test
    public void chartPlotsTheMonthsReadingsAndStepsAcrossTheYear() {
        // Fixed months, as the month comes from the intent; the type 3 reading of the same month
        // stays off the type 7 chart.
        reading("7", "4.5", "2025-01", "030800", "1", "agent1");
        reading("7", "6.2", "2025-01", "081200", "2", "agent1");
        reading("3", "300", "2025-01", "040800", "1", "agent1");
        reading("7", "5.0", "2024-12", "120800", "1", "agent1");

        Intent start = new Intent(RuntimeEnvironment.getApplication(), DataChart.class)
                .putExtra("1", "7").putExtra("", "2025-01");
        DataChart chart = Robolectric.buildActivity(DataChart.class, start).setup().get();
        // The ChartView is the first child of chartv1, and its points hold [day, value] pairs: day
        // 3 with 4.5 gives [3.0, 4.5].
        DataChart.ChartView view = (DataChart.ChartView) ((LinearLayout) chart.findViewById(R.id.chartv1)).getChildAt(0);
        assertEquals("UUA尿尿酸", text(chart, R.id.chrTextName));
        assertEquals("2025-01", text(chart, R.id.chrTextViewDate));
        assertEquals("[3.0, 4.5][8.0, 6.2]", points(view));

        // Stepping back from 2025-01 crosses the year into 2024-12, and the same view is refilled
        // with that month's points.
        chart.findViewById(R.id.chrButtonPre).performClick();
        assertEquals("2024-12", text(chart, R.id.chrTextViewDate));
        assertEquals("[12.0, 5.0]", points(view));
        chart.findViewById(R.id.chrButtonAfter).performClick();
        assertEquals("2025-01", text(chart, R.id.chrTextViewDate));
        assertEquals("[3.0, 4.5][8.0, 6.2]", points(view));

        chart.findViewById(R.id.chrButtonReturn).performClick();
        assertTrue(chart.isFinishing());
    }

    private static String points(DataChart.ChartView view) {
        StringBuilder s = new StringBuilder();
        // Each pair is appended through Arrays.toString with no separator; a month without
        // readings gives an empty string.
        for (float[] p : view.points) {
            s.append(java.util.Arrays.toString(p));
        }
        return s.toString();
    }
}
