package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvofen.im.model.ConfigInfo;
import com.cyvofen.im.service.biz.ConfigService;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part, for the start and the tests: it signs the user in as the host does, and
 * lets the app's AsyncTasks and main-looper work finish under Robolectric.
 */
public class Host {

    private static PausedExecutorService tasks;

    /** Runs every AsyncTask on an executor that {@link #settle()} drains. */
    public static void holdTasks() {
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the queued AsyncTasks and the main looper until neither has work left. */
    public static void settle() {
        for (int round = 0; round < 50; round++) {
            int ran = tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (ran == 0 && tasks.runAll() == 0) {
                return;
            }
        }
    }

    /** Writes the rows USER/userId and USER/authToken, as the host does when the user signs in. */
    public static void signIn(Context context, String userId, String token) {
        ConfigService config = ConfigService.getInstance();
        config.setContext(context);
        config.addConfig(row("USER", "userId", userId));
        config.addConfig(row("USER", "authToken", token));
    }

    public static ConfigInfo row(String category, String code, String value) {
        ConfigInfo info = new ConfigInfo();
        info.setCategory(category);
        info.setCode(code);
        info.setValue(value);
        return info;
    }

    /** The texts that a view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
