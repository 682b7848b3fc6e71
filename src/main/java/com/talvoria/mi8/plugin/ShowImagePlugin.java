/*
 * Builds an Intent for the album library's AlbumActivity from the request's "imageUrls" array and
 * optional "currentPage". The encoded list goes under "extra_image" and the start position under
 * "extra_index".
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.rajesh.zlbum.ui.AlbumActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowImagePlugin extends BasePlugin {

    public ShowImagePlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    @Override
    public Intent getIntent() {
        int currentPageInt = 0;
        ArrayList<String> imageList = new ArrayList<>();
        try {
            JSONObject dataObj = new JSONObject(getData());
            if (dataObj.has("currentPage")) {
                currentPageInt = dataObj.getInt("currentPage");
            }
            JSONArray images = dataObj.getJSONArray("imageUrls");
            for (int i = 0; i < images.length(); i++) {
                String image = Uri.encode(getUri(images.getString(i)), "._-$,;~():/ ");
                imageList.add(image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An index past the end falls back to 0; for example, currentPage 3 with three images
        // starts at 0. A parse error partway keeps the images read before it.
        int index = currentPageInt;
        if (imageList.size() <= currentPageInt) {
            index = 0;
        }
        Intent intent = new Intent(getContext(), AlbumActivity.class);
        intent.putExtra("extra_image", imageList);
        intent.putExtra("extra_index", index);
        return intent;
    }

    /**
     * Only a leading "http" counts as remote, so https URLs also pass through unchanged.
     */
    private static String getUri(String path) {
        if (path.startsWith("http")) {
            return path;
        } else {
            return "file://" + path;
        }
    }
}
