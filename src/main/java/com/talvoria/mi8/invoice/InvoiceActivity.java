/*
 * Captures an invoice photo with the legacy Camera API, straightens it with OpenCV corner
 * detection and a perspective warp, uploads the result as Base64 JSON for OCR, then asks a second
 * service to verify the recognised fields and opens CheckActivity with everything gathered in the
 * launching bundle. onCreate reads the extras and may start a detail lookup, and init picks camera
 * sizes and wires the buttons. surfaceCreated configures and starts the preview. The shutter leads
 * to MyPictureCallback, which shows the photo and starts cropThread; that thread replaces
 * cropviewBitmap and posts to MyHandler. Enter uploads on a worker thread, and saveToSDCard
 * handles the reply. The currentThread counter ties each reply to the latest request, and
 * loadingView visibility doubles as a busy flag that decides whether bitmaps may be recycled.
 */
package com.talvoria.mi8.invoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.activity.BaseActivity;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;

public class InvoiceActivity extends BaseActivity {

    // 处理消息异步
    private MyHandler myHandler;
    // 获取发票结果时的加载框
    private ProgressDialog progressDialog;

    private SurfaceView surfaceView;
    private Camera camera;
    private Button bntTakePic;
    private Button bntEnter;
    private Button bntCancel;
    private Button buttonFlash;
    private CheckBox buttonPixels;
    private LinearLayout buttonLayout;
    private ProgressBar loadingView;
    private TextView loadingDescription;
    /**
     * Cached camera settings; every change first refreshes this with camera.getParameters() so
     * edits apply to the camera's current state.
     */
    private Camera.Parameters parameters = null;
    private WindowManager mWindowManager;
    private PopupWindow popupWindow = null;
    private ImageView cropView;
    private Bitmap cropviewBitmap = null;   // 矫正后的图片
    private Bitmap srcBitmap = null;    // 未经矫正的图片

    /**
     * Screen size in pixels, used in init to match picture aspect ratios and in initCamera as a
     * size override for one device model.
     */
    private int windowWidth;
    private int windowHight;

    // 原图片数组
    private byte[] byteData;
    private int quality = 0;
    // jpg图片质量
    private int picQuality = 50;
    // 计算角点前的缩放比例
    private float ratio = 0.9f;
    // 系统支持的最大IMG尺寸
    private int PictureWidth = 0;
    private int PictureHeight = 0;

    // 最大预览窗口
    private int PreviewWidth = 0;
    private int PreviewHeight = 0;

    // 图片保存目录
    private String savePath = "/finger/";
    // 照相后的标记
    private int IS_TOOK = 0;
    // opencv库加载标识
    private boolean openCVLoaded = false;

    // 关闭页面的广播接收器
    private CloseReceiver closeReceiver;

    // 当前识别请求的编号
    private int currentThread = 0;

    // 识别需要的bundle和数据
    private Bundle bundle;
    /**
     * Both flags default to "0" because they are concatenated into the OCR templateType, e.g.
     * ciphertext "1" and detail "0" give "0110".
     */
    private String inv_scan_ciphertext = "0";
    private String inv_scan_detail = "0";
    private String productURL;
    private String enterpriseNo = "";
    private String qrString = "";
    private String invo_code = "";
    private String invo_no = "";

    /**
     * unregisterReceiver runs only while closeReceiver is non-null, because CloseReceiver
     * unregisters itself and clears the field before finishing.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        // 加载提示可见时矫正或识别线程仍在用图片，只放开引用
        boolean busy = loadingView.getVisibility() == View.VISIBLE;
        if(cropviewBitmap != null){
            if (!busy) cropviewBitmap.recycle();
            cropviewBitmap = null;
        }
        if(srcBitmap != null){
            if (!busy) srcBitmap.recycle();
            srcBitmap = null;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout and every view id are looked up by resource name through NGFakeR.getId rather
        // than by generated constants.
        setContentView(NGFakeR.getId(InvoiceActivity.this, "layout", "invoice_activity_main"));

        // Any broadcast with this action finishes the activity, letting other screens close the
        // capture page.
        closeReceiver = new CloseReceiver();
        IntentFilter closeFilter = new IntentFilter("com.talvoria.invoice.CloseReceiver");
        registerReceiver(closeReceiver, closeFilter);

        // 获取传过来的参数
        Intent intent = getIntent();
        if(intent !=null){
            bundle = intent.getExtras();
            if(bundle != null){
                // Missing extras fall back to "0" so templateType never contains the text "null".
                inv_scan_ciphertext = bundle.getString("inv_scan_ciphertext") != null ? bundle.getString("inv_scan_ciphertext") : "0";
                inv_scan_detail = bundle.getString("inv_scan_detail") != null ? bundle.getString("inv_scan_detail") : "0";
                productURL = bundle.getString("productURL");
                enterpriseNo = bundle.getString("enterpriseNo");
                qrString = bundle.getString("qrString");
                // The QR text is split on commas and needs at least five fields; the third and
                // fourth become the invoice code and number, e.g. "a,b,1234,5678,e" gives
                // invo_code "1234" and invo_no "5678".
                if(qrString != null){
                    String[] fpArr = qrString.split(",");
                    if(fpArr.length>4){
                        invo_code = fpArr[2];
                        invo_no = fpArr[3];
                        getInvoiceDetail();
                    }
                }
            }
        }

        init();
    }

    /**
     * Fetches the invoice detail off the main thread using the stored cookie (empty string if
     * none). On a "Success" status with a non-empty rst array, six fields of the first entry are
     * copied into the shared bundle, so they reach CheckActivity only if this reply lands before
     * that bundle is sent. Network failures are ignored.
     */
    public void getInvoiceDetail(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String cookie = SharedPreferencesUtils.getInstance().getValue(InvoiceActivity.this, "cookie", "");
                    HttpUtil.sendGetRequestWithCookie(InvoiceActivity.this, productURL+"/rest/api/InvoiceDetail?invo_code="+invo_code+"&invo_no="+invo_no, cookie, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        }
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            try {
                                String responseData = response.body().string();
                                JSONObject object = new JSONObject(responseData);
                                // Any status other than "Success", or a missing status, leaves the
                                // bundle unchanged.
                                if(object.has("status") && object.getString("status").equals("Success")){
                                    JSONArray rstArray = object.getJSONArray("rst");
                                    if(rstArray.length()>0){
                                        JSONObject rstObject = rstArray.getJSONObject(0);
                                        bundle.putString("taxes", rstObject.getString("taxes"));
                                        bundle.putString("havemoney", rstObject.getString("havemoney"));
                                        bundle.putString("own_comptax", rstObject.getString("own_comptax"));
                                        bundle.putString("own_compname", rstObject.getString("own_compname"));
                                        bundle.putString("sell_comptax", rstObject.getString("sell_comptax"));
                                        bundle.putString("sell_compname", rstObject.getString("sell_compname"));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Loads the bundled OpenCV libraries on every resume, then sets openCVLoaded both through the
     * callback with SUCCESS and directly; cropThread checks this flag before using OpenCV.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OpenCVLoader.initDebug();
        openCVLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        openCVLoaded = true;
    }

    /**
     * Runs once from onCreate and must finish before surfaceCreated, because initCamera applies
     * the preview and picture sizes chosen here. The camera is opened here only to read its
     * supported sizes.
     */
    private void init() {

        myHandler = new MyHandler();

        // 获取窗口管理器
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


        // 获取到窗口的宽度和高度
        windowWidth = mWindowManager.getDefaultDisplay().getWidth();
        windowHight = mWindowManager.getDefaultDisplay().getHeight();

        camera = Camera.open();
        parameters = camera.getParameters();

        // 选取最大的预览尺寸
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // A size replaces the current pick only if it is at least as wide and as tall, so the
        // result is the last size that dominates all earlier picks. If only one size is supported,
        // the loop is skipped and both fields stay 0.
        if (previewSizes.size() > 1) {
            for (Camera.Size size : previewSizes) {
                if (size.width >= PreviewWidth && size.height >= PreviewHeight) {
                    PreviewWidth = size.width;
                    PreviewHeight = size.height;
                }
            }
        }

        // 优先选取与屏幕宽高比接近的最大图片尺寸
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        // Keeps the largest size whose width is within 20 pixels of what the screen's aspect ratio
        // predicts from its height, using integer math. Example: screen 1920x1080 and size
        // 1920x1080 give 1920*1080/1080 = 1920, a difference of 0, so it is accepted; screen
        // 1080x1920 and size 4000x3000 give 1687, a difference of 2313, so it is rejected.
        if (pictureSizes.size() > 1) {
            for (Camera.Size size : pictureSizes) {
                if (size.width >= PictureWidth && size.height >= PictureHeight
                        && Math.abs(windowWidth * size.height / windowHight - size.width) < 20) {
                    PictureWidth = size.width;
                    PictureHeight = size.height;
                }
            }
        }
        // 没有接近的则选最大的
        if (PictureWidth == 0 && pictureSizes.size() > 1) {
            for (Camera.Size size : pictureSizes) {
                if (size.width >= PictureWidth && size.height >= PictureHeight) {
                    PictureWidth = size.width;
                    PictureHeight = size.height;
                }
            }
        }
        if (PictureWidth >= 4000) {
            ratio = 0.75f;
        }


        Button button = (Button) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "invoice_activity_backbtn"));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        buttonPixels = (CheckBox) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "buttonPixels"));
        buttonFlash = (Button) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "buttonFlash"));
        bntTakePic = (Button) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "bnt_takepicture"));
        bntEnter = (Button) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "bnt_enter"));
        bntCancel = (Button) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "bnt_cancel"));
        buttonLayout = (LinearLayout) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "buttonLayout"));

        bntTakePic.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.GONE);

        buttonPixels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean flag) {
                if (flag)
                    picQuality = 100;
                else
                    picQuality = 80;
            }
        });

        buttonFlash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button label is the only record of the flash state. With the first label, a
                // click turns the torch off and swaps the label; otherwise it turns the torch on.
                if (buttonFlash.getText().toString().equals("闪光灯开")) {
                    buttonFlash.setText("闪光灯关");
                    if (camera != null) {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }
                } else {
                    buttonFlash.setText("闪光灯开");
                    if (camera != null) {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                    }
                }
            }
        });

        // Only the JPEG callback is supplied, so no shutter sound hook or raw data is requested.
        bntTakePic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (camera != null) {
                    camera.takePicture(null, null, new MyPictureCallback());
                }

            }
        });

        bntEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a cropped bitmap there is nothing to upload, so only a toast is shown.
                if (cropviewBitmap == null) {
                    Toast.makeText(getApplicationContext(), "无法保存图片", Toast.LENGTH_SHORT).show();
                } else {
                    // Showing loadingView marks the images as in use; Cancel and onDestroy read
                    // this before recycling.
                    loadingView.setVisibility(View.VISIBLE);
                    loadingDescription.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                    currentThread++;
                    // 在点击时取编号，取消后再返回的识别结果才能认出是旧的
                    final int threadNo = currentThread;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String picStream = "";
                            try{

                                // Writes the cropped image to temp.jpg at picQuality, then reads
                                // the whole file back and Base64-encodes it, so the uploaded bytes
                                // match the JPEG that saveToSDCard later stores.
                                String fpPath = Environment.getExternalStorageDirectory() + savePath;
                                File fpFloder = new File(fpPath);
                                if (!fpFloder.exists()) {
                                    fpFloder.mkdir();
                                }
                                File picFile = new File(fpFloder, "temp.jpg");

                                FileOutputStream outStream = new FileOutputStream(picFile);
                                cropviewBitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, outStream);
                                outStream.flush();
                                outStream.close();

                                FileInputStream inputFile = new FileInputStream(picFile);

                                byte[] fileByteArray = new byte[(int) picFile.length()];

                                inputFile.read(fileByteArray);
                                inputFile.close();
                                picStream = android.util.Base64.encodeToString(fileByteArray, android.util.Base64.DEFAULT);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // If the file step threw, picStream is still empty and the image is
                            // encoded in memory at quality 100 instead.
                            if(picStream.equals("") && cropviewBitmap != null){
                                // 该方法会回收传入的图片，而保存时还要用矫正后的图片，故传副本
                                picStream = bitmapToBase64(cropviewBitmap.copy(cropviewBitmap.getConfig(), false));
                            }

                            try {
                                JSONObject object = new JSONObject();
                                // Request body for the OCR service: templateType is "01" followed
                                // by the two scan flags, and deptInfo carries the enterprise
                                // number from the extras.
                                object.put("templateType", "01"+inv_scan_ciphertext+inv_scan_detail);
                                object.put("deptInfo", enterpriseNo);
                                object.put("license", "YOUR_LICENSE");
                                object.put("mode", "0");
                                object.put("picStream", picStream);
                                HttpUtil.sendPostRequest("http://ocr.example:8089/api/Ocr/PostOcrResult", object, new Callback() {
                                    @Override
                                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                        Message msg = myHandler.obtainMessage();
                                        Bundle data = new Bundle();
                                        data.putString("state", "recognise");
                                        data.putInt("threadNo", threadNo);
                                        msg.setData(data);
                                        myHandler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                        // Runs on the HTTP client's thread; saveToSDCard compares
                                        // threadNo itself and returns early for stale replies.
                                        String responseData = response.body().string();
                                        saveToSDCard(responseData, threadNo);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        // Returns to live preview. The increment invalidates any upload still in flight, and the
        // bitmaps are dropped so the next shot starts fresh.
        bntCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 加载提示可见时矫正或识别线程仍在用图片，只放开引用；未返回的识别结果作废
                boolean busy = loadingView.getVisibility() == View.VISIBLE;
                currentThread++;
                bntTakePic.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                loadingDescription.setVisibility(View.GONE);
                if (cropviewBitmap != null) {
                    if (!busy) cropviewBitmap.recycle();
                    cropviewBitmap = null;
                }
                if (srcBitmap != null) {
                    if (!busy) srcBitmap.recycle();
                    srcBitmap = null;
                }
                cropView.setVisibility(View.GONE);
                cropView.setImageBitmap(null);
                surfaceView.setVisibility(View.VISIBLE);
                IS_TOOK = 0;
            }
        });

        cropView = (ImageView) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "cropView"));
        loadingView = (ProgressBar) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "loadingView"));
        loadingDescription = (TextView) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "loadingDescription"));
        surfaceView = (SurfaceView) findViewById(NGFakeR.getId(InvoiceActivity.this, "id", "surfaceView"));
        // Push-buffer surfaces are required for camera preview on early Android versions and are
        // ignored on later ones.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().addCallback(new SurfaceCallback());

        // 预览铺满整个屏幕
        ViewGroup.LayoutParams param = surfaceView.getLayoutParams();
        // The same screen size sets both the view's layout size and the surface buffer size, so
        // the preview fills the screen.
        Point point = DisplayUtil.getScreenMetrics(this);
        param.width = point.x;
        param.height = point.y;
        surfaceView.getHolder().setFixedSize(point.x, point.y);

        surfaceView.setLayoutParams(param);

        // 添加触摸自动对焦
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                camera.autoFocus(null);
                return false;
            }
        });

    }

    /**
     * Compresses the bitmap as JPEG at quality 100 into memory and returns Base64 text using
     * DEFAULT flags, which insert line breaks. The input bitmap is recycled, so callers must pass
     * one they no longer need. A null bitmap returns null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray
                // still works after this.
                baos.flush();
                baos.close();

                bitmap.recycle();

                byte[] bitmapBytes = baos.toByteArray();
                result = android.util.Base64.encodeToString(bitmapBytes, android.util.Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Ties the camera to the preview surface's lifetime. Each creation reconfigures the camera
     * through initCamera (reopening it if it was released), sets the orientation and starts the
     * preview; errors are only logged, leaving the preview blank. Destruction releases the camera.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                initCamera();
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(getPreviewDegree(InvoiceActivity.this));
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

    }

    /**
     * Receives the JPEG bytes on the thread that opened the camera, which here is the main thread,
     * so it can update views directly. It decodes srcBitmap, switches to review mode with the
     * spinner shown, and starts cropThread, which sends a message when it is done.
     */
    private final class MyPictureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                byteToBitmap(data);
                bntTakePic.setVisibility(View.INVISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);

                surfaceView.setVisibility(View.GONE);
                cropView.setImageBitmap(srcBitmap);
                cropView.setVisibility(View.VISIBLE);

                byteData = data;

                quality = 0;
                // 获取角点并矫正
                cropThread(data, ratio);
                IS_TOOK = 1;


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // 图片识别
    // 拍照时，保存照片至SD卡
    public void saveToSDCard(String responseData, final int threadNo) throws IOException {
        // 标记是否同一线程，不同线程终止操作
        if (threadNo != currentThread)
            return;

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileStr = simpleDateFormat.format(date);
        String filename = fileStr + ".jpg";


        // 文件夹不存在，先创建文件夹
        String fpPath = Environment.getExternalStorageDirectory() + savePath;
        File fpFloder = new File(fpPath);
        if (!fpFloder.exists()) {
            fpFloder.mkdir();
        }
        File picFile = new File(fpFloder, filename);

        FileOutputStream outStream = new FileOutputStream(picFile);
        cropviewBitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, outStream);
        outStream.flush();
        outStream.close();

        // The flow is leaving for CheckActivity, so the camera is freed; initCamera reopens it if
        // the surface is created again.
        if (null != camera) {
            camera.release();
            camera = null;
        }

        bundle.putString("path", Environment.getExternalStorageDirectory() + savePath + filename);
        bundle.putString("result", responseData);

        if (responseData != null) {
            JSONObject object = new JSONObject();
            try {
                // invoCode invoNo companyNo
                JSONObject result = new JSONObject(responseData);
                // The OCR reply nests JSON inside strings: the value under "_增值税发票" is a JSON
                // string, each field under it is another JSON string, and the text sits under
                // "#text". Missing fields become "".
                JSONObject responseDataObject = new JSONObject(result.getString("_增值税发票"));
                JSONObject invoiceCordObject = new JSONObject(responseDataObject.has("_InvoiceCode") ? responseDataObject.getString("_InvoiceCode") : "{}");
                JSONObject invoiceNoObject = new JSONObject(responseDataObject.has("_InvoiceNo") ? responseDataObject.getString("_InvoiceNo") : "{}");
                JSONObject invoiceDateObject = new JSONObject(responseDataObject.has("_InvoiceDate") ? responseDataObject.getString("_InvoiceDate") : "{}");
                JSONObject sumObject = new JSONObject(responseDataObject.has("_Sum") ? responseDataObject.getString("_Sum") : "{}");
                JSONObject checkCodeObject = new JSONObject(responseDataObject.has("_CheckCode") ? responseDataObject.getString("_CheckCode") : "{}");
                invo_code = invoiceCordObject.has("#text") ? invoiceCordObject.getString("#text") : "";
                invo_no = invoiceNoObject.has("#text") ? invoiceNoObject.getString("#text") : "";
                String inDate = invoiceDateObject.has("#text") ? invoiceDateObject.getString("#text") : "";
                // Turns the Chinese date form into dashes, e.g. "YYYY年MM月DD日" becomes
                // "YYYY-MM-DD".
                inDate = inDate.replace("年", "-").replace("月", "-").replace("日", "");
                String amount = sumObject.has("#text") ? sumObject.getString("#text") : "";
                String checkCode = checkCodeObject.has("#text") ? checkCodeObject.getString("#text") : "";
                // type, enterpriseNo and taxno come from the launching extras, not from the OCR
                // reply.
                object.put("type", bundle.getString("type"));
                object.put("invoCode", invo_code);
                object.put("invoNo", invo_no);
                object.put("inDate", inDate);
                object.put("checkCode", checkCode);
                object.put("Amount", amount);
                object.put("companyNo", bundle.getString("enterpriseNo"));
                object.put("taxNo", bundle.getString("taxno"));

                // The dialog must be created on the main thread; MyHandler dismisses it when a
                // message with an "operation" key arrives.
                runOnUiThread(new Runnable() { public void run() { progressDialog = ProgressDialog.show(InvoiceActivity.this, null, "加载中", true, false); } });
                // myHandler is passed so the verification result can be posted back to the main
                // thread.
                RequestUtil.getTrueResult("http://invoicesync.example:8088/InvoBillApi/GetTrueResult", myHandler, object);
            }catch (Exception e){
                e.printStackTrace();
                startActivity(new Intent(InvoiceActivity.this, CheckActivity.class).putExtras(bundle));
            }
        } else {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(InvoiceActivity.this, CheckActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Reopens the camera if surfaceDestroyed released it, then applies the sizes chosen in init, a
     * JPEG quality of 50, auto focus and torch mode. If setParameters throws, the error is only
     * logged and the camera keeps its previous settings.
     */
    private void initCamera() {
        if (camera == null)
            camera = Camera.open();

        parameters = camera.getParameters();

        // For this one model, the screen size is used for both the preview and the picture instead
        // of the sizes picked in init.
        if(Build.MODEL.equals("MI NOTE LTE")){
            parameters.setPreviewSize(windowWidth, windowHight);
            parameters.setPictureSize(windowWidth, windowHight);
        }else{
            parameters.setPreviewSize(PreviewWidth, PreviewHeight);
            parameters.setPictureSize(PictureWidth, PictureHeight);
        }


        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(50);

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when external storage reports MEDIA_MOUNTED, meaning it is mounted
     * read-write.
     */
    public static boolean isHaveSDCard() {
        // 判断是否存在SD卡
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Runs off the main thread: it builds a scaled cropviewBitmap, looks for the invoice's four
     * corners with area bounds of 0.20 to 0.98, and warps the image to a flat rectangle. It posts
     * "error" if OpenCV is not loaded and "null" if no corners are found; in both cases
     * cropviewBitmap stays the scaled, uncorrected image, which is what Enter would then upload.
     */
    private void cropThread(final byte[] tmpData, final float ratio) {
        new Thread(new Runnable() {
            @Override
            public void run() {


                byteToBitmap(tmpData, ratio);

                if (!openCVLoaded) {
                    Message msg = myHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("state", "error");
                    msg.setData(data);
                    myHandler.sendMessage(msg);
                    return;
                }

                Mat srcImg = ImageUtils.bitmapToMat(cropviewBitmap);


                double minAreaRatio = 0.20;
                double maxAreaRatio = 0.98;
                MatOfPoint2f corners = new RectFinder(minAreaRatio, maxAreaRatio).findRectangle(srcImg);    // 发票矫正

                if (corners == null) {   // 判断是否识别到角点

                    Message msg = myHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("state", "null");
                    msg.setData(data);
                    myHandler.sendMessage(msg);

                } else {     // 矫正成功

                    Mat new_mat = new PerspectiveTransformation().transform(srcImg, corners);
                    // The field is replaced from this worker thread; the "finish" message makes
                    // the main thread show the new bitmap.
                    cropviewBitmap = ImageUtils.matToBitmap(new_mat);

                    Message msg = myHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("state", "finish");
                    msg.setData(data);
                    myHandler.sendMessage(msg);
                }

            }
        }).start();
    }


    /**
     * The first decode only fills in the width and height and returns null; the second decode,
     * with inJustDecodeBounds false, produces the bitmap that is shown in cropView.
     */
    private void byteToBitmap(byte byte_array[]) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        srcBitmap = BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length, opts);

        double bit = 1000;
        int shift = 0;
        for (; opts.outWidth >> shift > bit || opts.outHeight >> shift > bit; ) {
            shift++;
        }


        opts.inJustDecodeBounds = false;
        srcBitmap = BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length, opts);

    }


    /**
     * Starts from srcBitmap when it exists. With a ratio of 1 the method returns early, leaving
     * cropviewBitmap the same object as srcBitmap. Otherwise it makes a filtered, scaled copy,
     * e.g. 4000x3000 at 0.75 becomes 3000x2250.
     */
    private void byteToBitmap(byte byte_array[], float ratio) {
        if (null == srcBitmap) {
            cropviewBitmap = BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length);
        } else {
            cropviewBitmap = srcBitmap;
        }

        if (ratio == 1) return;

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
        cropviewBitmap = Bitmap.createBitmap(cropviewBitmap, 0, 0, cropviewBitmap.getWidth(), cropviewBitmap.getHeight(), matrix, true);
    }


    /**
     * SUCCESS only sets the flag; any other status goes to the base class's default handling.
     */
    private BaseLoaderCallback openCVLoaderCallback = new BaseLoaderCallback(this) {

        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    openCVLoaded = true;
                    break;

                default:
                    super.onManagerConnected(status);
                    break;
            }
        }

    };

    // 若点击返回键，则关闭页面
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                if (camera != null && event.getRepeatCount() == 0) {
                    camera.takePicture(null, null, new MyPictureCallback());
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (IS_TOOK != 0) {
                    bntCancel.performClick();
                    return false;
                }

                finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the screen's rotation to the preview orientation, e.g. ROTATION_0 gives 90 and
     * ROTATION_90 gives 0; any other value returns 0.
     */
    public static int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * Decodes a file downsampled by a power of two so that neither side stays above 1000 pixels.
     * For a 4000x3000 image the loop stops at scale 2, where the sides become 1000 and 750, and
     * inSampleSize 4 gives about 1000x750. The file is opened twice because the bounds pass
     * consumes the first stream.
     */
    public static Bitmap getBitmapByPath(String uri) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(uri)));
        /**
         * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
         */
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bis, null, options);
        bis.close();
        int scale = 0;
        double bit = 1000.0;
        for (; options.outWidth >> scale > bit || options.outHeight >> scale > bit; ) {
            scale++;
        }
        /**
         * 第二次解析将inJustDecodeBounds设置为false，通过之前获取的scale值来加载缩小后的图片
         */
        bis = new BufferedInputStream(new FileInputStream(new File(uri)));
        options.inSampleSize = (int) Math.pow(2.0D, scale);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(bis, null, options);
    }

    /**
     * Takes the expected height before the width. The choice order is an exact match (the last one
     * found), else the first size that shares either dimension, else the largest size, where
     * "largest" means at least as wide and as tall as every earlier pick.
     */
    public static void setPreviewSize(Camera.Parameters parameters, int expectHeight, int expectWidth) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        if (supportedPreviewSizes == null) {
            return;
        }
        int numSupportedPreviewSizes = supportedPreviewSizes.size();
        Camera.Size previewSize = null;
        //优先选取与传进来的宽高一致的,其次选择宽或高相等的,不行的话就选最大的
        Camera.Size beastSize = null;
        Camera.Size beastMatch = null;
        Camera.Size datumSize = null;
        for (int i = 0; i < numSupportedPreviewSizes; i++) {
            Camera.Size currentSize = supportedPreviewSizes.get(i);
            if (datumSize == null || currentSize.width >= datumSize.width && currentSize.height >= datumSize.height) {
                datumSize = currentSize;
            }
            if (currentSize.width == expectWidth && currentSize.height == expectHeight) {
                previewSize = currentSize;
            } else if (currentSize.width == expectWidth || currentSize.height == expectHeight) {
                if (beastMatch == null) {
                    beastMatch = currentSize;
                } else if (currentSize.width < expectWidth || currentSize.height < expectHeight) {
                    beastSize = currentSize;
                }
            }

        }

        if (previewSize == null) previewSize = beastMatch;
        if (previewSize == null) previewSize = beastSize;
        if (previewSize == null) previewSize = datumSize;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
    }

    /**
     * Picks the largest picture size that is at least as big as the preview and has exactly the
     * same float aspect ratio, otherwise the largest size overall. Example: for a 1280x720
     * preview, 1920x1080 matches because both divide to the same float, while 1600x1200 does not.
     */
    public static void setPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size previewSize = parameters.getPreviewSize();
        float previewRatio = 0.0f;
        if (previewSize != null) {
            previewRatio = (float) previewSize.width / (float) previewSize.height;
        }
        if (supportedPictureSizes == null) {
            return;
        }
        Camera.Size biggestSize = null;
        Camera.Size fitSize = null;
        for (int count = supportedPictureSizes.size(), i = 0; i < count; i++) {
            Camera.Size pictureSize = supportedPictureSizes.get(i);
            if (biggestSize == null || pictureSize.width >= biggestSize.width && pictureSize.height >= biggestSize.height) {
                biggestSize = pictureSize;
            }
            if (previewRatio > 0
                    && pictureSize.width >= previewSize.width && pictureSize.height >= previewSize.height) {
                float curRatio = (float) pictureSize.width / (float) pictureSize.height;
                if (curRatio == previewRatio) {
                    if (fitSize == null || pictureSize.width >= fitSize.width && pictureSize.height >= fitSize.height) {
                        fitSize = pictureSize;
                    }
                }
            }
        }
        if (fitSize == null) {
            fitSize = biggestSize;
        }
        parameters.setPictureSize(fitSize.width, fitSize.height);
    }

    /**
     * Returns true without adding items, so the menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // 收到广播后关闭页面
    public class CloseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(closeReceiver);
            closeReceiver = null;
            finish();
        }
    }

    // 主线程接收消息
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String state = b.getString("state", "");
            if (!"".equals(state)) {
                if (state.equals("error")) {
                    Toast.makeText(InvoiceActivity.this, "OpenCV is not yet loaded.", Toast.LENGTH_LONG).show();
                } else if (state.equals("null")) {

                } else if (state.equals("finish")) {

                    cropView.setImageBitmap(cropviewBitmap);

                } else if (state.equals("recognise")) {
                    // 通过接收的线程号，判断是否同一线程，如果不同，则不予终止操作
                    int threadNo = b.getInt("threadNo");
                    if (currentThread == threadNo) {
                        loadingView.setVisibility(View.GONE);
                        buttonLayout.setVisibility(View.VISIBLE);
                        loadingDescription.setVisibility(View.GONE);
                    }
                }
                // Runs for every state, including a stale "recognise", so the spinner is hidden
                // even when the buttons are not restored.
                loadingView.setVisibility(View.GONE);
            }

            String operation = b.getString("operation", "");
            if (!"".equals(operation)) {
                // Dismisses the dialog that saveToSDCard showed before starting verification.
                progressDialog.dismiss();
                // Only a "success" result adds invoiceData and the source tag; any other result
                // still opens CheckActivity, without them.
                if ("success".equals(operation)) {
                    bundle.putString("invoiceData", b.getString("invoiceData"));
                    bundle.putString("dataSource", "trueSource");
                }
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(InvoiceActivity.this, CheckActivity.class);
                startActivity(intent);
            }
        }
    }

}
