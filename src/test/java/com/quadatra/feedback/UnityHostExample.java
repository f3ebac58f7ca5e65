/*
 * Drives FeedbackPicker the way the game would, inside Robolectric. run picks open or openAvatar
 * from system properties, answers the picker with the files listed in -Dphotos, and prints the
 * received message along with each saved photo's size and byte count. answer and awaitMessage are
 * also reused by FeedbackPickerTest. They must be called in that order after open: answer to
 * deliver the result, then awaitMessage to read the reply.
 */
package com.quadatra.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part, as Unity's scripts and player would: opens the picker, answers it with
 * the photos in -Dphotos and prints what the game object receives. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test public void run() throws Exception {
        Activity game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
        // The owner defaults to ticket-1 and the limit to 8. Setting -Davatar=true switches to the
        // single-photo avatar picker.
        String owner = System.getProperty("owner", "ticket-1");
        if (Boolean.getBoolean("avatar")) FeedbackPicker.openAvatar("FeedbackForm", owner);
        else FeedbackPicker.open("FeedbackForm", owner, Integer.getInteger("limit", 8));
        List<File> photos = new ArrayList<>();
        // Splitting an empty property gives one empty string, which is skipped, so no photos means
        // a cancelled picker.
        for (String path : System.getProperty("photos", "").split(",")) {
            if (!path.isEmpty()) photos.add(new File(path).getAbsoluteFile());
        }
        answer(game, photos);
        String message = awaitMessage(game);
        System.out.println(message);
        // Both callbacks carry a paths array, so this works for either picker.
        JSONArray paths = new JSONObject(message.substring(message.indexOf(' ') + 1)).getJSONArray("paths");
        for (int index = 0; index < paths.length(); index++) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(paths.getString(index), bounds);
            System.out.println(paths.getString(index) + ": " + bounds.outWidth + "x" + bounds.outHeight + ", "
                + new File(paths.getString(index)).length() + " bytes");
        }
    }

    /** Answers the picker that the game started, as the player would, and returns its intent. */
    static Intent answer(Activity game, List<File> photos) {
        // Idling runs any start posted to the main looper, so the picker activity has been
        // requested before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        // A single photo goes in the data URI and several go in ClipData with the first as its raw
        // first item, so both ways of returning a picker result are exercised.
        if (photos.size() == 1) data.setData(Uri.fromFile(photos.get(0)));
        else if (photos.size() > 1) {
            ClipData clip = ClipData.newRawUri(null, Uri.fromFile(photos.get(0)));
            for (File photo : photos.subList(1, photos.size())) clip.addItem(new ClipData.Item(Uri.fromFile(photo)));
            data.setClipData(clip);
        }
        // An empty list is answered as a cancellation, and any other list as RESULT_OK.
        shadowOf(game).receiveResult(picker, photos.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return picker;
    }

    /** Waits until the picker is gone; returns the last message a game object received. */
    static String awaitMessage(Activity game) throws InterruptedException {
        // Polls for up to 600 × 50 ms, about 30 seconds, until the fragment tagged
        // nightfall-photo-picker is removed, so background work can finish.
        for (int wait = 0; wait < 600; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (game.getFragmentManager().findFragmentByTag("nightfall-photo-picker") == null) break;
            Thread.sleep(50);
        }
        // UnityPlayer.UnitySendMessage logs under the tag Unity, so the newest log entry there is
        // the last message sent.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        return messages.get(messages.size() - 1).msg;
    }
}
