/*
 * Lets a Unity game pick images through the system document picker, then orients, shrinks and
 * recompresses each one into a JPEG under the app's files directory, and reports the saved paths
 * to a named Unity object as JSON. The static entry points post to the UI thread and add a
 * headless fragment under a fixed tag, and that fragment launches the picker from onCreate.
 * onActivityResult collects the chosen URIs and hands them to a background thread. That thread
 * writes the files, then returns to the UI thread to send the result and remove the fragment.
 */
package com.quadatra.feedback;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackPicker extends Fragment {
    public static void open(String receiver, String owner, int limit) {
        openWithCallback(receiver, owner, limit, "OnFeedbackPhotos");
    }

    public static void openAvatar(String receiver, String owner) {
        openWithCallback(receiver, owner, 1, "OnAvatarPhoto");
    }

    /**
     * Runs on the UI thread so the fragment transaction happens there; while a fragment with this
     * tag is attached, a new request is dropped and gets no callback.
     */
    private static void openWithCallback(String receiver, String owner, int limit, String callbackName) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            if (activity.getFragmentManager().findFragmentByTag("nightfall-photo-picker") != null) return;
            FeedbackPicker picker = new FeedbackPicker();
            Bundle arguments = new Bundle();
            arguments.putString("receiver", receiver);
            arguments.putString("callback", callbackName);
            arguments.putString("owner", owner);
            // Caps the selection at 8, so a requested limit of 20 stores 8.
            arguments.putInt("limit", Math.min(8, limit));
            picker.setArguments(arguments);
            activity.getFragmentManager().beginTransaction().add(picker, "nightfall-photo-picker").commitAllowingStateLoss();
        });
    }

    private String receiver;
    private String callback;
    private String owner;
    private int limit;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        callback = getArguments().getString("callback", "OnFeedbackPhotos");
        receiver = getArguments().getString("receiver");
        owner = getArguments().getString("owner");
        limit = getArguments().getInt("limit");
        // After recreation the fields are restored from the arguments, but the picker is not
        // launched again because the earlier request is still pending.
        if (saved != null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        // The request code must match the check in onActivityResult.
        try { startActivityForResult(intent, 707); }
        catch (Exception ignored) {
            send("Photo picker unavailable.", new JSONArray());
            finish();
        }
    }

    /**
     * Sends {owner, error, paths}; an empty error means cancel or full success, and a JSON failure
     * is swallowed so nothing is sent.
     */
    private void send(String error, JSONArray paths) {
        try {
            JSONObject result = new JSONObject();
            result.put("owner", owner);
            result.put("error", error);
            result.put("paths", paths);
            UnityPlayer.UnitySendMessage(receiver, callback, result.toString());
        } catch (Exception ignored) {}
    }

    private void finish() {
        if (getActivity() != null) {
            getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 707) return;
        // Cancellation reports an empty error and no paths rather than an error message.
        if (result != Activity.RESULT_OK || data == null) {
            send("", new JSONArray());
            finish();
            return;
        }

        final Activity activity = getActivity();
        final java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // Keeps distinct URIs up to the limit, so with a limit of 3 and five picks only the
            // first three distinct ones are kept; a single result from getData bypasses this loop.
            for (int index = 0; index < clip.getItemCount() && uris.size() < limit; index++) {
                if (!uris.contains(clip.getItemAt(index).getUri())) uris.add(clip.getItemAt(index).getUri());
            }
        } else if (data.getData() != null) uris.add(data.getData());
        // The activity is captured beforehand so the thread does not depend on the fragment
        // staying attached.
        new Thread(() -> {
            JSONArray paths = new JSONArray();
            String error = "";
            try {
                File directory = new File(activity.getFilesDir(), "request-photos/" + owner);
                // If the per-owner directory cannot be created, the outer catch sets the error and
                // no photo is saved.
                if (!directory.isDirectory() && !directory.mkdirs()) throw new java.io.IOException();
                // A photo that fails is reported in the error and skipped; the others are still saved.
                for (Uri uri : uris) try {
                    // The first pass reads only the dimensions and allocates no pixels.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(input, null, bounds);
                    }
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 50000 || bounds.outHeight > 50000) throw new java.io.IOException();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // For 4000x3000 the loop tries 1 (4000), 2 (2000) and stops at 4, giving about
                    // 1000x750.
                    options.inSampleSize = 1;
                    // Subsample by powers of two until both sides fit within 1600 px
                    while (bounds.outWidth / options.inSampleSize > 1600 || bounds.outHeight / options.inSampleSize > 1600)
                        options.inSampleSize *= 2;
                    Bitmap bitmap;
                    // A fresh stream is opened because the bounds pass consumed the first one.
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }
                    if (bitmap == null) throw new java.io.IOException();
                    int orientation = ExifInterface.ORIENTATION_NORMAL;
                    // EXIF is read from a third stream, and any failure leaves the orientation as
                    // normal.
                    try (InputStream exifInput = activity.getContentResolver().openInputStream(uri)) {
                        orientation = new ExifInterface(exifInput)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    } catch (Exception ignored) {}
                    Matrix rotation = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation.postRotate(90f);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation.postRotate(180f);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation.postRotate(270f);
                    else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) rotation.setScale(-1f, 1f);
                    else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) rotation.setScale(1f, -1f);
                    if (!rotation.isIdentity()) {
                        Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
                        // createBitmap can return the same object, so only a distinct result
                        // triggers recycling of the source.
                        if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }
                    }
                    // A 1600x1200 bitmap gets 1280/1600 = 0.8 and becomes 1280x960, while a
                    // 1000x750 bitmap gets 1.28, capped to 1, and is not resized.
                    float scale = Math.min(1f, 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                    if (scale < 1f) {
                        Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                        bitmap.recycle(); bitmap = resized;
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Lower the JPEG quality step by step until the output fits the size budget
                    int quality = 85;
                    // Tries quality 85, 75, 65, 55, 45 and 35, stopping at the first output of at
                    // most 480000 bytes; if none fits, the quality-35 output is kept.
                    while (quality >= 35) {
                        output.reset(); bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                        if (output.size() <= 480000) break; quality -= 10;
                    }
                    bitmap.recycle();
                    // The output is rejected only above 524288 bytes, so a result between 480000
                    // and 524288 bytes is still saved.
                    if (output.size() > 524288) throw new java.io.IOException();
                    // Random names keep repeated picks from overwriting each other in the same
                    // directory.
                    File file = new File(directory, UUID.randomUUID() + ".jpg");
                    try (FileOutputStream fileOutput = new FileOutputStream(file)) { output.writeTo(fileOutput); }
                    paths.put(file.getAbsolutePath());
                } catch (Exception ignored) { error = "Some photos could not be opened. Re-select those screenshots."; }
            } catch (Exception ignored) { error = "Some photos could not be opened. Re-select those screenshots."; }
            // The error holds a single fixed message however many photos failed, and it is copied
            // into a final local for the lambda.
            final String outcome = error;
            // Sending and removing the fragment both happen on the UI thread, after all the files
            // are written.
            activity.runOnUiThread(() -> { send(outcome, paths); finish(); });
        }, "NightfallPhotos").start();
    }
}
