/*
 * Tests FeedbackPicker through a Robolectric activity that is set as UnityPlayer.currentActivity.
 * Each test calls open or openAvatar, then answers the started picker through
 * UnityHostExample.answer and reads the message the game object received through awaitMessage.
 * That message is "Form.<callback> " followed by JSON holding owner, error and paths. Every saved
 * path is checked to be a JPEG under filesDir/request-photos/<owner>.
 */
package com.quadatra.feedback;

import static com.quadatra.feedback.UnityHostExample.answer;
import static com.quadatra.feedback.UnityHostExample.awaitMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackPickerTest {
    private Activity game;

    /**
     * Runs before each test, so every test starts with a fresh activity published as
     * UnityPlayer.currentActivity.
     */
    @Before public void host() {
        game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
    }

    /**
     * With a limit of 2 and the answer wide, wide, tall, square, the repeated wide counts once, so
     * only wide and tall are saved, in that order, and square falls beyond the limit.
     */
    @Test public void openAnswersOneJpegPerDistinctPhotoUpToTheLimit() throws Exception {
        // The PNG input checks that non-JPEG photos are also saved as JPEG.
        File wide = image("wide.jpg", 40, 20), tall = image("tall.png", 20, 40), square = image("square.jpg", 30, 30);
        FeedbackPicker.open("Form", "ticket-7", 2);
        Intent picker = answer(game, Arrays.asList(wide, wide, tall, square));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        JSONObject answer = message("OnFeedbackPhotos");
        assertEquals("ticket-7", answer.getString("owner"));
        assertEquals("", answer.getString("error"));
        JSONArray paths = answer.getJSONArray("paths");
        // The limit caps the number of paths and duplicates take no slot, so 2 paths remain, not 3
        // and not 4.
        assertEquals(2, paths.length());
        assertArrayEquals(new int[] {40, 20}, savedSize(paths.getString(0), "ticket-7"));
        assertArrayEquals(new int[] {20, 40}, savedSize(paths.getString(1), "ticket-7"));
    }

    /**
     * The avatar picker must not offer multiple selection, and it answers through OnAvatarPhoto
     * instead of OnFeedbackPhotos.
     */
    @Test public void openAvatarAnswersOnePhoto() throws Exception {
        FeedbackPicker.openAvatar("Form", "player-3");
        Intent picker = answer(game, List.of(image("face.png", 30, 30)));
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        JSONArray paths = message("OnAvatarPhoto").getJSONArray("paths");
        assertEquals(1, paths.length());
        assertArrayEquals(new int[] {30, 30}, savedSize(paths.getString(0), "player-3"));
    }

    @Test public void photosAreTurnedByExifShrunkTo1280AndFitTheByteBudget() throws Exception {
        // Noise, reddish on top and bluish below, that is too large for quality 85.
        Bitmap bitmap = Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888);
        // A fixed seed keeps the noise, and so the compressed size, the same on every run.
        Random random = new Random(1);
        for (int y = 0; y < 1000; y++) {
            for (int x = 0; x < 1500; x++) {
                // Strong channels fall in 128..255 and weak ones in 0..127, so red exceeds blue on
                // every top pixel and blue exceeds red on every bottom one.
                int strong = 128 + random.nextInt(128), weak = random.nextInt(128);
                bitmap.setPixel(x, y, y < 500 ? Color.rgb(strong, random.nextInt(256), weak) : Color.rgb(weak, random.nextInt(256), strong));
            }
        }
        File photo = new File(game.getCacheDir(), "noise.jpg");
        try (FileOutputStream output = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output); }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The rotate-90 tag means the 1500x1000 landscape must come out as a 1000x1500 portrait
        // before it is scaled.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        FeedbackPicker.open("Form", "ticket-8", 8);
        answer(game, List.of(photo));
        String path = message("OnFeedbackPhotos").getJSONArray("paths").getString(0);
        // The long side is scaled to 1280, so the short side becomes 1000 * 1280 / 1500 = 853.3,
        // which is stored as 853.
        assertArrayEquals(new int[] {853, 1280}, savedSize(path, "ticket-8"));
        // The noise cannot fit 480000 bytes at quality 85, so this holds only if the encoder keeps
        // lowering quality.
        assertTrue(new File(path).length() <= 480000);
        // Turned clockwise: the red top now stands on the right.
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Both points sit at mid height (640 of 1280), well inside the left and right halves of
        // the 853-pixel width.
        int left = saved.getPixel(100, 640), right = saved.getPixel(750, 640);
        assertTrue(Color.blue(left) > Color.red(left) && Color.red(right) > Color.blue(right));
    }

    /**
     * Covers three outcomes in turn: a cancelled picker, an unreadable file among images, and no
     * activity to handle the picker intent.
     */
    @Test public void errorsAndCancellationAnswerWithoutPaths() throws Exception {
        String empty = "Form.OnFeedbackPhotos {\"owner\":\"t\",\"error\":\"%s\",\"paths\":[]}";
        FeedbackPicker.open("Form", "t", 8);
        // Idling runs the posted start, so the first picker is showing when open is called again.
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackPicker.open("Form", "t", 8);
        // The empty list sends RESULT_CANCELED to the first picker. The reply still carries the
        // owner, an empty error and empty paths.
        answer(game, List.of());
        assertNull("a second picker was started", shadowOf(game).getNextStartedActivityForResult());
        assertEquals(String.format(empty, ""), awaitMessage(game));

        File text = new File(game.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        FeedbackPicker.open("Form", "t", 8);
        // The text file fails to decode first. The image that follows it must still be saved.
        answer(game, List.of(text, image("after.jpg", 20, 20)));
        JSONObject answer = message("OnFeedbackPhotos");
        assertEquals("Some photos could not be opened. Re-select those screenshots.", answer.getString("error"));
        assertEquals("the photo after the failed one was dropped", 1, answer.getJSONArray("paths").length());

        // With activity checking on, Robolectric refuses intents that no activity resolves, so the
        // picker cannot start and open must answer at once with the error.
        shadowOf(game.getApplication()).checkActivities(true);
        FeedbackPicker.open("Form", "t", 8);
        assertEquals(String.format(empty, "Photo picker unavailable."), awaitMessage(game));
    }

    private File image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The colour is built from the size, so images of different sizes have different content
        // as well as different dimensions.
        bitmap.eraseColor(Color.rgb(width, height, 200));
        File file = new File(game.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, output);
        }
        return file;
    }

    private JSONObject message(String callback) throws Exception {
        String message = awaitMessage(game);
        assertTrue(message, message.startsWith("Form." + callback + " "));
        // The JSON starts after the first space, since the prefix "Form.<callback>" has no space.
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    /** Checks that the photo was saved as a JPEG in the owner's folder, and gives its width and height. */
    private int[] savedSize(String path, String owner) {
        assertEquals(new File(game.getFilesDir(), "request-photos/" + owner), new File(path).getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the header is read, which fills outWidth, outHeight
        // and outMimeType without decoding pixels.
        BitmapFactory.decodeFile(path, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }
}
