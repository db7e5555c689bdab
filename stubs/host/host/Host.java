package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ConfigInfo;
import com.cyvofen.im.service.biz.ChatMessageDTO;
import com.cyvofen.im.service.biz.ConfigService;
import com.cyvofen.im.util.IMUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Date;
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

    /** Runs the queued AsyncTasks, then what they posted to the main looper; the count run. */
    public static int step() {
        int ran = tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** Steps until no AsyncTask is left. */
    public static void settle() {
        for (int round = 0; round < 50 && step() + step() > 0; round++) {
        }
    }

    /**
     * The device's part: its default notification sound, which the speaker (ShadowMediaPlayer)
     * plays only once it is registered, a second long.
     */
    public static void notificationSound(Context context) {
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1_000, 0));
    }

    /** A chat message from one user to another, as the other side's app sends it. */
    public static ChatMessage message(String from, String to, ChatMessage.MessageType type, String content) {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setStatus(ChatMessage.MessageStatus.success);
        message.setCategory(ChatMessage.MessageCategory.chat);
        message.setContent(content);
        message.setSendTime(new Date());
        message.setSenderId(from);
        message.setSenderName(from.startsWith("d") ? "张医生" : "王小明");
        message.setReceiverId(to);
        message.setUniqueId(IMUtil.generateUniqueId(from, to));
        return message;
    }

    /** The message as the server speaks it. */
    public static JsonObject json(ChatMessage message) {
        return new Gson().toJsonTree(new ChatMessageDTO(message)).getAsJsonObject();
    }

    /**
     * Writes the rows USER/userId and USER/authToken, owned by the user, as the host does when the
     * user signs in.
     */
    public static void signIn(Context context, String userId, String token) {
        ConfigService config = ConfigService.getInstance();
        config.setContext(context);
        config.addConfig(row("USER", "userId", userId, userId));
        config.addConfig(row("USER", "authToken", token, userId));
    }

    public static ConfigInfo row(String category, String code, String value, String ownerId) {
        ConfigInfo info = new ConfigInfo();
        info.setCategory(category);
        info.setCode(code);
        info.setValue(value);
        info.setOwnerId(ownerId);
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
