/*
 * Drives the chat screen end to end under Robolectric: it sends a typed text, fails an upload and
 * retries it, takes a camera photo and picks a gallery picture. Each test opens a chat with d1 and
 * acts on its views. It then lets pending work finish through Host calls and checks four things:
 * the listed message, its bubble, the newest local row and what the server stored. Upload failure
 * is forced through the JVM's http.proxyPort system property, which later HTTP requests in the
 * process use. MediaStoreProvider answers the app's media-store calls in the camera test.
 */
package com.cyvofen.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.model.ChatMessage.MessageStatus;
import com.cyvofen.im.model.ChatMessage.MessageType;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import host.Host;

/** Sending a text and a picture. */
public class SendMessageTest extends ChatTestBase {

    /**
     * The send is checked in two stages. After Host.step() the message is expected to be listed
     * already, with its progress spinner showing and the input cleared. After Host.settle() the
     * upload is expected to be done, with the local row holding the server's id and the spinner
     * gone.
     */
    @Test
    public void aTypedTextIsStoredUploadedAndConfirmed() {
        IMActivity screen = open(chatWith("d1"));
        ((EditText) screen.findViewById(R.id.chat_input_text)).setText("头疼两天了");
        // The send button is expected to be visible as soon as the input holds text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_input_send_button).getVisibility());
        click(screen, R.id.chat_input_send_button);

        Host.step();
        ChatMessage sent = last(screen);
        assertEquals("头疼两天了", sent.getContent());
        // The bubble at the last list index is the one for the message just sent.
        View bubble = bubble(screen, listed(screen).size() - 1);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.im_message_right_text_content).getVisibility());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.im_message_text_progress_right).getVisibility());
        assertEquals("", ((EditText) screen.findViewById(R.id.chat_input_text)).getText().toString());

        Host.settle();
        // The server is expected to hold this message first, and its id must equal the id written
        // into the newest local row.
        JsonObject stored = server.messages().get(0);
        ChatMessage row = messages.localLastMessages(conversation("d1"), 1).getFirst();
        assertEquals(stored.get("id").getAsLong(), (long) row.getMessageId());
        assertEquals(MessageStatus.success, last(screen).getStatus());
        bubble = bubble(screen, listed(screen).size() - 1);
        assertEquals(View.GONE, bubble.findViewById(R.id.im_message_text_progress_right).getVisibility());
    }

    /**
     * The upload is made to fail, so the message is expected to be marked reUpload with a retry
     * icon on its bubble. After the proxy is restored, a confirmed retry is expected to succeed.
     */
    @Test
    public void aFailedUploadShowsRetryAndRetrySendsItAgain() {
        IMActivity screen = open(chatWith("d1"));
        // Kept so that the proxy port can be put back before the retry.
        String port = System.getProperty("http.proxyPort");
        // With the HTTP proxy port set to 1, the upload is expected to fail to connect.
        System.setProperty("http.proxyPort", "1");
        ((EditText) screen.findViewById(R.id.chat_input_text)).setText("在吗");
        click(screen, R.id.chat_input_send_button);
        Host.settle();
        assertEquals(MessageStatus.reUpload, last(screen).getStatus());
        View bubble = bubble(screen, listed(screen).size() - 1);
        View retry = bubble.findViewById(R.id.im_message_text_retry_right);
        assertEquals(View.VISIBLE, retry.getVisibility());

        System.setProperty("http.proxyPort", port);
        // Tapping retry only opens a confirmation dialog; the resend happens on its positive
        // button.
        retry.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(MessageStatus.success, last(screen).getStatus());
        // The failed attempt never reached the server, so the retried text is the first message
        // stored there.
        assertEquals("在吗", server.messages().get(0).get("content").getAsString());
        assertEquals(2, listed(screen).size());
    }

    /** The phone's media store: each inserted picture row gets the file that the camera fills. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered. query reads its path, so it must be
         * set before the app queries.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the values and always returns the given URI with id 1 appended. The camera test
         * later finds this id in the intent's output URI.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        /**
         * Ignores the URI, projection, selection and order. It returns one row whose DATA column
         * is photo's path, whichever row the app asks for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { photo.getPath() });
            return cursor;
        }

        /**
         * Every URI reports image/jpeg.
         */
        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Deletes nothing and reports zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        /**
         * Updates nothing and reports zero rows.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registering the provider under the media store's authority makes the app's inserts and
     * queries for the photo land in MediaStoreProvider.
     */
    @Test
    public void aCameraPhotoIsTakenFromItsMediaStoreRow() throws Exception {
        MediaStoreProvider.photo = new File(app.getCacheDir(), "camera.jpg");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IMActivity screen = open(chatWith("d1"));
        click(screen, R.id.chat_input_more_button);
        click(screen, R.id.im_chat_input_picture_button);
        // Item 1 of the picture-source dialog is expected to start the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // An output URI ending in id 1 is the one insert returned, so the app is expected to
        // create a media-store row before starting the camera.
        assertEquals(1, ContentUris.parseId((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        // The 800 by 600 JPEG is written at photo's path, as a camera would do, before the result
        // is delivered.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", MediaStoreProvider.photo);
        // The result carries no data intent. The app must therefore find the picture through the
        // media-store row rather than through the result.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Host.settle();

        assertEquals(MediaStoreProvider.photo.getPath(), last(screen).getLocalContent());
        assertEquals(MessageType.image.getValue(), server.messages().get(0).get("type").getAsInt());
    }

    /**
     * A large picked picture is expected to be rewritten smaller, uploaded as an image message,
     * and shown with the server's file URL as its content.
     */
    @Test
    public void aPickedPictureIsScaledCompressedUploadedAndShown() throws Exception {
        File picture = new File(app.getCacheDir(), "photo.png");
        // The picture is 3000 by 2000 pixels, and its byte length is recorded so that a rewrite
        // can be detected.
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", picture);
        long before = picture.length();
        IMActivity screen = open(chatWith("d1"));

        click(screen, R.id.chat_input_more_button);
        click(screen, R.id.im_chat_input_picture_button);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the same dialog is expected to open a chooser.
        shadowOf(sources).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // The picked picture comes back as a file URI in the result data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Host.settle();

        // A changed length means the app rewrote the picked file in place; the listed message's
        // local content is still that same path.
        assertNotEquals(before, picture.length());
        JsonObject stored = server.messages().get(0);
        assertEquals(MessageType.image.getValue(), stored.get("type").getAsInt());
        // The server replaces the uploaded file with a URL under its files path, and the listed
        // message is expected to carry that same URL.
        assertTrue(stored.get("content").getAsString().startsWith("http://chat.example/files/"));
        List<ChatMessage> shown = listed(screen);
        ChatMessage image = shown.get(shown.size() - 1);
        assertEquals(picture.getPath(), image.getLocalContent());
        assertEquals(stored.get("content").getAsString(), image.getContent());
        assertEquals(View.VISIBLE, bubble(screen, shown.size() - 1).findViewById(R.id.im_message_right_image_content).getVisibility());
    }
}
