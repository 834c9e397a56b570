// Stand-in for PickImage's PickImageDialog: a headless support Fragment added to the activity
// shows an AlertDialog titled with the setup's title, camera button = BUTTON_POSITIVE, gallery
// button = BUTTON_NEGATIVE. Gallery sends ACTION_GET_CONTENT image/*; camera sends
// MediaStore.ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT (a file: Uri there would need a content
// provider on Android 7+), so its picture comes back as the Bitmap extra "data", saved here as a
// JPEG file. The fragment's onActivityResult hands a PickResult (file: or content: Uri, or an
// error when cancelled) to the activity if it implements IPickResult.
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PickImageDialog extends Fragment {
    public static final int REQUEST_CAMERA = 7101;
    public static final int REQUEST_GALLERY = 7102;
    private static final String TAG = "PickImageDialog";

    public static PickImageDialog build(PickSetup setup) {
        PickImageDialog dialog = new PickImageDialog();
        Bundle args = new Bundle();
        args.putSerializable("setup", setup);
        dialog.setArguments(args);
        return dialog;
    }

    public PickImageDialog show(FragmentActivity activity) {
        activity.getSupportFragmentManager().beginTransaction().add(this, TAG).commitNowAllowingStateLoss();
        PickSetup setup = (PickSetup) getArguments().getSerializable("setup");
        new AlertDialog.Builder(activity)
                .setTitle(setup.getTitle())
                .setPositiveButton(setup.getCameraButtonText(),
                        (d, which) -> start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA))
                .setNegativeButton(setup.getGalleryButtonText(),
                        (d, which) -> start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_GALLERY))
                .setOnCancelListener(d -> remove())
                .show();
        return this;
    }

    private void start(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) { // no app for it, or not allowed
            deliver(new PickResult(null, e));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return;
        if (resultCode != Activity.RESULT_OK) {
            deliver(new PickResult(null, new Exception("Cancelled")));
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        Object bitmap = data != null && data.getExtras() != null ? data.getExtras().get("data") : null;
        if (uri == null && bitmap instanceof Bitmap) {
            try {
                File dir = new File(getActivity().getCacheDir(), "pickimage");
                dir.mkdirs();
                File file = File.createTempFile("IMG_", ".jpg", dir);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                uri = Uri.fromFile(file);
            } catch (IOException e) {
                deliver(new PickResult(null, e));
                return;
            }
        }
        deliver(uri != null ? new PickResult(uri, null) : new PickResult(null, new Exception("No picture returned")));
    }

    private void deliver(PickResult result) {
        Activity activity = getActivity();
        remove();
        if (activity instanceof IPickResult) ((IPickResult) activity).onPickResult(result);
    }

    private void remove() {
        if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
