package com.lorrolix.master;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.NumberPicker;

import com.lorrolix.master.activities.NewTaskActvivity;
import com.lorrolix.master.activities.PackageActivity;
import com.lorrolix.master.activities.SelectServiceActivity;
import com.lorrolix.master.activities.TaskDetailActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task screens as a user goes through them: the new-task form, its pickers, submitting, a task's page. */
public abstract class TaskScreens extends AppTest {
    static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    NewTaskActvivity newTask() {
        return open(NewTaskActvivity.class, new Intent(RuntimeEnvironment.getApplication(), NewTaskActvivity.class).putExtra("type", "new"));
    }

    /** Picks a service without options from the tree in SelectServiceActivity and confirms it. */
    void chooseService(NewTaskActvivity task, String name) throws InterruptedException {
        SelectServiceActivity select = openForResult(task, R.id.rl_service, SelectServiceActivity.class);
        tapCell(select, name);
        click(select, R.id.tv_edit);
        returnResult(select, task);
    }

    void tapCell(SelectServiceActivity select, String name) throws InterruptedException {
        waitUntil(() -> withText(select.getWindow().getDecorView(), name) != null);
        ((View) withText(select.getWindow().getDecorView(), name).getParent()).performClick();
    }

    TaskDetailActivity openTask(int jobId) throws InterruptedException {
        TaskDetailActivity a = open(TaskDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class).putExtra("jobId", jobId));
        waitUntil(() -> !text(a, R.id.tv_task_number).isEmpty());
        return a;
    }

    /** Clicks a view that starts a screen for a result, and opens that screen. */
    <T extends Activity> T openForResult(Activity from, int id, Class<T> cls) throws InterruptedException {
        click(from, id);
        Intent intent = next(from);
        assertScreen(cls, intent);
        T a = open(cls, intent);
        lastRequest = intent;
        return a;
    }

    private Intent lastRequest;

    /** Hands the result that a finished screen set back to the screen that started it. */
    void returnResult(Activity finished, Activity caller) {
        answer(caller, lastRequest, finished);
    }

    /** Submits the task form; the server's picture opens in PackageActivity. Returns the task's id. */
    int submit(NewTaskActvivity task) throws InterruptedException {
        click(task, R.id.tv_submit);
        Intent pkg = next(task);
        assertScreen(PackageActivity.class, pkg);
        PackageActivity page = open(PackageActivity.class, pkg);
        String url = shadowOf((WebView) page.findViewById(R.id.wv_pic)).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/img/task\\d+_dt\\.jpg"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) page.findViewById(R.id.wv_pic)).getSettings().getMixedContentMode());
        return Integer.parseInt(url.replaceAll(".*task(\\d+)_dt\\.jpg", "$1"));
    }

    /** Turns the wheels of the date-time picker now showing to these values and confirms. */
    static void pick(int... values) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        List<NumberPicker> wheels = views(d.getWindow().getDecorView(), NumberPicker.class);
        for (int i = 0; i < values.length; i++) wheels.get(i).setValue(values[i]);
        withText(d.getWindow().getDecorView(), "确定").performClick();
        assertFalse(d.isShowing());
    }
}
