/*
 * Picks an image from the gallery and reports its local file path back to the web page. getIntent
 * builds the pick request, and finishPlugin takes the chosen Uri, resolves it to a path and sends
 * isSuccess and imageURL through the bridge callback. On 4.4 and later, document-provider Uris are
 * resolved by provider. Other Uris fall back to their file path or to a query for the media data
 * column.
 */
package com.talvoria.mi8.plugin;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从相册选择图片，返回图片的本地路径
 */
public class OpenPhotoLibraryPlugin extends BasePlugin {

    public OpenPhotoLibraryPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images of any subtype.
        intent.setType("image/*");
        return intent;
    }

    public void finishPlugin(Uri uri) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            path = getPath(getContext(), uri);
        } else {
            path = uri2Path(getContext(), uri);
        }
        JSONObject resultObj = new JSONObject();
        try {
            // isSuccess is false when no path could be resolved; in that case org.json's put with
            // a null value leaves the imageURL key out.
            resultObj.put("isSuccess", path != null);
            resultObj.put("imageURL", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getCallBackFunction().onCallBack(resultObj.toString());
    }

    /**
     * 4.4及以上：文档Uri、content Uri、file Uri转为文件路径
     */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form type:id, e.g. "primary:DCIM/a.jpg" splits to split[1]
            // "DCIM/a.jpg", and "image:42" splits to "42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                //外部存储中的文件
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                //下载目录中的文件
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(split[0]));
                // For downloads, the first part of the id is parsed as a number and appended to
                // the public downloads Uri; an id that is not numeric throws
                // NumberFormatException.
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                //媒体库中的图片
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
            // Document Uris from any other provider give null, which finishPlugin reports as a
            // failure.
            return null;
        }
        return uri2Path(context, uri);
    }

    /**
     * 4.4以下：content Uri查询媒体库，file Uri直接取路径
     */
    public static String uri2Path(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // file Uris already carry the path, so no query is needed.
            return uri.getPath();
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, so an empty result gives null; the finally closes the
            // cursor on every path, including a failed column lookup.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }
}
