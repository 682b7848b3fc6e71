/*
 * Prepares a camera capture into a new JPEG under the app's external pictures folder and later
 * reports that file's path to the page. getIntent creates the file and puts its Uri in
 * EXTRA_OUTPUT; finishPlugin then sends isSuccess true with that path as imageURL. getIntent must
 * run before finishPlugin on the same instance, because imgPathOri is only set during file
 * creation.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TakePhotoPlugin extends BasePlugin {

    /**
     * Stays null if the file couldn't be created; the Intent then carries no output Uri.
     */
    private File file;
    private Uri imgUriOri;
    /**
     * Absolute path of the capture file, reported to the page as imageURL.
     */
    private String imgPathOri;

    public TakePhotoPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    public Intent getIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            file = createOriImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file != null) {
            // Below Android N a plain file: Uri is passed. From N on, file: Uris can't be exposed
            // to other apps, so a FileProvider Uri is used, with the package name plus ".provider"
            // as its authority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                imgUriOri = Uri.fromFile(file);
            } else {
                imgUriOri = FileProvider.getUriForFile(getContext(), getContext()
                        .getPackageName() + ".provider", file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUriOri);
        }
        return intent;
    }

    private File createOriImageFile() throws IOException {
        // The name is the prefix HomePic_ plus a yyyyMMdd_HHmmss timestamp. createTempFile appends
        // generated digits, so two captures in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "HomePic_" + timeStamp;

        File path = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String dir = path.getAbsolutePath() + "/OriPicture";
        File cacheThumb = new File(dir);
        // Creates the OriPicture subfolder on first use.
        if (!cacheThumb.exists()) {
            cacheThumb.mkdirs();
        }
        File image = File.createTempFile(imageFileName, ".jpg", cacheThumb);
        imgPathOri = image.getAbsolutePath();
        return image;
    }

    @Override
    public void finishPlugin(JSONObject resultObj) {
        JSONObject result = new JSONObject();
        try {
            result.put("isSuccess", true);
            result.put("imageURL", imgPathOri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getCallBackFunction().onCallBack(result.toString());
    }
}
