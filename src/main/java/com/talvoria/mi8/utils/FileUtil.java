/*
 * Sends a local file to a server as a multipart/form-data POST, and saves a URL's body as a file
 * under external storage, reporting results through ResultListener. uploadFile checks the file,
 * then builds the request on an AsyncTask. It writes one text part for each JSON entry except
 * "headers", then the file part header, the file bytes and the closing boundary. The response
 * becomes a JSONObject with "isSuccess" and either "responseData" or "errMsg". downloadFile runs
 * on a plain thread: getInputStreamFromUrl opens the stream, and write2SDFromInput uses
 * isInsideDir to keep the target under the external storage root before copying into files made by
 * createSDDir and createSDFile.
 */
package com.talvoria.mi8.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.talvoria.mi8.model.Mi8AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    /**
     * BOUNDARY is chosen once when the class loads and shared by every upload; the same value goes
     * into the Content-Type header and every part delimiter, so the server can split the body only
     * because both come from this one field.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString();
    private static final String FORM_NAME = "upload_file";
    private static final String PREFIX = "--";
    private static final String CRLF = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data";
    private static final String CHARSET_UTF_8 = "UTF-8";

    /**
     * uploadFile calls both methods on the main thread; downloadFile calls them on its own worker
     * thread, so UI work there needs a hop to the main thread.
     */
    public interface ResultListener {
        void onSuccess(JSONObject jsonResult);

        void onFailure();
    }

    /**
     * 文件的上传
     *
     * @param context      上下文
     * @param actionUrl    上传接口
     * @param filePath     文件路径
     * @param formName     文件上传的字段名字
     * @param fileName     上传的文件名
     * @param mediaType    文件类型
     * @param map          请求参数集合
     * @param resultListener               回调接口
     */
    public static void uploadFile(final Context context, final String actionUrl, String filePath, final String formName,
                                  final String fileName, final String mediaType, final JSONObject map, final ResultListener resultListener) {
        final File uploadFile = new File(filePath);
        // A missing path or a directory calls onFailure without starting the task. It arrives on
        // the main thread, like onSuccess from onPostExecute.
        if (!uploadFile.exists() || !uploadFile.isFile()) {
            if (resultListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    resultListener.onFailure();
                }
            });
            return;
        }
        // The task takes no parameters and reports no progress; doInBackground builds and sends
        // the request off the main thread, and its JSONObject is handed to onPostExecute on the
        // main thread.
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // ret is returned on every path, so the listener never gets null; it ends with
                // "isSuccess" and either "responseData" or "errMsg".
                JSONObject ret = new JSONObject();
                try {
                    StringBuffer sb = new StringBuffer();
                    try {
                        // map must not be null. If a lookup throws, the fields appended so far are
                        // kept and the upload still goes on without the rest.
                        Iterator<String> it = map.keys();
                        while(it.hasNext()){
                            // key，value
                            Object key = it.next();
                            // 判断key不为headers
                            if(!String.valueOf(key).equals("headers")){
                                // For key "id" with value "7" this appends
                                // "--BOUNDARY\r\nContent-Disposition: form-data;
                                // name=\"id\"\r\n\r\n7\r\n", one part per field.
                                sb.append(PREFIX);
                                sb.append(BOUNDARY);
                                sb.append(CRLF);
                                sb.append("Content-Disposition: form-data; name=\"");
                                sb.append(key.toString());
                                sb.append('"');
                                sb.append(CRLF);
                                sb.append(CRLF);
                                sb.append(map.getString(key.toString()));
                                sb.append(CRLF);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 添加fileName
                    sb.append(PREFIX).append(BOUNDARY).append(CRLF)
                            .append("Content-Disposition: form-data; name=\""
                                    + formName + "\"; filename=\""
                                    + fileName + "\"" + CRLF)
                            .append("Content-Type: " + mediaType + CRLF)
                            .append(CRLF);
                    // The text parts are turned into bytes here so that Content-Length below
                    // counts bytes, not characters; getBytes uses the platform default charset.
                    byte[] beginDataStream = sb.toString().getBytes();

                    // 拼接结束符
                    sb = new StringBuffer();
                    // The leading CRLF ends the file data, and the "--" after the boundary marks
                    // the last part: "\r\n--BOUNDARY--\r\n".
                    sb.append(CRLF).append(PREFIX).append(BOUNDARY).append(PREFIX)
                            .append(CRLF);
                    byte[] endDataStream = sb.toString().getBytes();
                    URL url = new URL(actionUrl);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    // 使用Post方式不能使用缓存
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");

                    // 获取Cookies
                    String cookieStr = CookieManager.getInstance().getCookie("q") + ";";
                    // The Cookie header joins the cookies stored for "q" and those stored for
                    // actionUrl, separated by ';'.
                    cookieStr += CookieManager.getInstance().getCookie(actionUrl);
                    //获取AppInfo
                    connection.setRequestProperty("AppInfo", Mi8AppInfo.getAppInfo_http());
                    // 获取Sign信息
                    connection.setRequestProperty("Sign", Mi8AppInfo.getSign());

                    connection.setRequestProperty("Cookie", cookieStr);

                    connection.setRequestProperty("Content-Type", CONTENT_TYPE
                            + ";boundary=" + BOUNDARY);
                    // Content-Length must equal exactly what is written below: begin bytes, file
                    // bytes, end bytes. For a 2048-byte file with 180 begin bytes and 42 end bytes
                    // it is 2270.
                    connection.setRequestProperty("Content-Length", String.valueOf(
                            uploadFile.length() + endDataStream.length + beginDataStream.length));

                    // 这个指定浏览器的语种
                    connection.setRequestProperty("Accept-Language", "zh-Hans-CN;q=1.0");
                    // 可以接收gzip解码
                    connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0, compress;q=0.5");
                    // 可接收得任何数据类型
                    connection.setRequestProperty("Accept", "*/*");

                    // Every request property must be set before this call, because getOutputStream
                    // connects and headers can no longer change afterwards.
                    OutputStream out = connection.getOutputStream();
                    out.write(beginDataStream);

                    InputStream in = new FileInputStream(uploadFile);
                    int bytes = 0;
                    byte[] bufferOut = new byte[1024];
                    // The file is copied 1024 bytes at a time between the begin and end parts, in
                    // the same order as the sizes summed for Content-Length.
                    while ((bytes = in.read(bufferOut)) != -1) {
                        out.write(bufferOut, 0, bytes);
                    }
                    in.close();
                    out.write(endDataStream);
                    out.close();
                    try {
                        // getResponseCode waits for the server's status; only 200 counts as
                        // success, so any other code, 201 included, yields isSuccess false with
                        // errMsg.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            ret.put("isSuccess", true);
                            // 得到返回的内容,这里也是获取输入流; a gzip body (Accept-Encoding below) is unpacked here
                            String data = readInputStreamToString("gzip".equalsIgnoreCase(connection.getContentEncoding())
                                    ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream());
                            // responseData is the whole body read into one string by
                            // readInputStreamToString.
                            ret.put("responseData", data);
                            return ret;
                        }else{
                            ret.put("isSuccess", false);
                            ret.put("errMsg", "服务器接口异常");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    try {
                        ret.put("isSuccess", false);
                        ret.put("errMsg", "服务器接口异常");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        ret.put("isSuccess", false);
                        ret.put("errMsg", "服务器接口异常");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if (resultListener != null) {
                    // onSuccess gets every outcome of the request, failures included, so callers must
                    // check "isSuccess". onFailure is called only for a missing file, above.
                    resultListener.onSuccess(result);
                }
            }
        };
        // AsyncTask's default executor runs tasks one at a time, so several uploads started
        // together are sent in turn.
        task.execute();
    }

    /**
     * 下载文件
     */
    public static void downloadFile(final String urlStr, final String path, final String fileName, final ResultListener resultListener){

        // The download runs on a new thread, so both callbacks arrive off the main thread, and
        // resultListener must not be null since it is called without a check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = getInputStreamFromUrl(urlStr);
                    // path and fileName are relative to the external storage root; an HTTP error
                    // status makes getInputStreamFromUrl throw, which ends in onFailure below.
                    File file = write2SDFromInput(path, fileName, is);
                    // null means the path check in write2SDFromInput rejected the target, or the
                    // file could not be created or written.
                    if(file == null){
                        resultListener.onFailure();
                        return;
                    }
                } catch (Exception ex) {
                    System.out.println("downFile:" + ex.getMessage());
                    ex.printStackTrace();
                    resultListener.onFailure();
                    return;
                } finally {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        System.out.println("downFile close:" + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                // onSuccess gets an empty JSONObject; the caller already knows where the file went
                // from path and fileName.
                resultListener.onSuccess(new JSONObject());
            }
        }).start();
    }


    /**
     * 获取网页返回的输入流
     */
    public static InputStream getInputStreamFromUrl(String urlStr)
            throws MalformedURLException, IOException {
        // No method is set, so this is a GET. The caller owns the returned stream and must close
        // it. getInputStream throws an IOException for error statuses such as 404.
        HttpURLConnection urlConn = (HttpURLConnection) new URL(urlStr).openConnection();
        return urlConn.getInputStream();
    }
    /**
     * 将一个InputStream中的数据写入SD卡中
     */
    public static File write2SDFromInput(String path,String fileName,
                                         InputStream input) {
        File file = null;
        OutputStream output = null;
        File base = Environment.getExternalStorageDirectory();
        File dir = new File(base + "/" + path);
        File target = new File(base + "/" + path + "/" + fileName);
        // Both checks use canonical paths, so ".." and symbolic links are resolved first. For
        // example path "docs" with fileName "../../x" resolves outside docs and is refused, as is
        // path "../x", which leaves the storage root.
        if (!isInsideDir(base, dir) || !isInsideDir(dir, target)) {
            return null;
        }
        try {
            // createSDDir must run first, since createNewFile fails when the parent folder is
            // missing. An existing file is kept by createSDFile and then truncated by the
            // FileOutputStream, so an earlier download with the same name is overwritten.
            createSDDir(path);
            file = createSDFile(path + "/" + fileName);
            output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed read or write returns null, not the partly written file.
        return file;
    }
    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is added so that a sibling such as "/sdcard/docs2" does not pass as
            // inside "/sdcard/docs" by a bare prefix match; the directory itself also counts as
            // inside.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.equals(dirPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            // If a path cannot be resolved, the file is treated as outside, so write2SDFromInput
            // refuses it.
            return false;
        }
    }
    /**
     * 根据InputStream返回读到的String数据
     */
    private static String readInputStreamToString(InputStream inputStream) throws IOException {
        // The whole stream is held in memory before decoding, and the input stream is closed here
        // on success, so the caller need not close it.
        byte[] results = new byte[0];
        try {
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(b)) != -1) {
                byteout.write(b, 0, len);
            }
            inputStream.close();
            byteout.close();
            results = byteout.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // The caller reports the failed read as a failed upload.
            throw e;
        }
        // The bytes are decoded with the platform default charset, whatever charset the server
        // names.
        return new String(results);
    }

    /**在SD卡上创建文件夹 */
    public static File createSDDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + dirName);
        // mkdirs returns false both on failure and when the folder already exists; the result is
        // ignored and the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**在SD卡上创建文件 */
    public static File createSDFile(String fileName) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory()+ "/"+fileName);
        // createNewFile returns false without error for an existing file; it throws IOException
        // when the parent folder does not exist.
        file.createNewFile();
        return file;
    }
}
