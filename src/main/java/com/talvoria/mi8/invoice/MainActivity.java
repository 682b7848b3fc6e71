/*
 * Runs the invoice QR scanning screen: once the preview surface exists, the camera is opened and a
 * CaptureActivityHandler decodes frames and calls handleDecode, and images picked from the album
 * are decoded into that same method. In "scan" mode the raw text is returned to the caller;
 * otherwise the comma-separated QR fields are parsed into JSON and sent for verification.
 * MyHandler receives the outcome on the main thread and either opens CheckActivity or shows an
 * error and restarts the preview. The Intent-extras bundle is shared state: the tax lookup,
 * handleDecode and MyHandler all add to it, and it is forwarded to every activity started from
 * here.
 */
package com.talvoria.mi8.invoice;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talvoria.mi8.activity.BaseActivity;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends BaseActivity implements SurfaceHolder.Callback {
	
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Identifies the album pick when its result comes back in onActivityResult.
	 */
	private static final int ALBUM_REQUEST_CODE = 0xC0DF;

	/**
	 * Pause before decoding resumes after an empty, malformed or rejected code, so the same code
	 * is not decoded again at once.
	 */
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private AmbientLightManager ambientLightManager;
	
	/**
	 * Static, but replaced on every onCreate; all layout and view ids below are looked up by name
	 * through it.
	 */
	private static NGFakeR fakeR;
	
	private CloseReceiver closeReceiver;
	
	private CameraManager cameraManager;

	/**
	 * Extras of the launching Intent, changed in place and passed on whole to
	 * InvoiceInputActivity, InvoiceActivity and CheckActivity.
	 */
	private Bundle bundle;
	private String productURL;
	private String operation;
	
	private MyHandler myHandler;

	private ProgressDialog progressDialog;
	
	/**
	 * Fields of the last parsed QR code, kept here so MyHandler can copy them into the bundle when
	 * verification succeeds.
	 */
	private String invoCode;
	private String invoNo;
	private String inDate;
	private String checkCode;
	private String Amount;
	
	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be built before setContentView, because the layout id itself is resolved through
		// it.
		fakeR = new NGFakeR(this);
		
		// 保持Activity处于唤醒状态
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(fakeR.getId("layout", "invoice_qrcode_capture"));
		
		// Another screen can close this one by sending this broadcast; see CloseReceiver.
		closeReceiver = new CloseReceiver();  
        IntentFilter filter = new IntentFilter("com.talvoria.invoice.CloseReceiver");  
        registerReceiver(closeReceiver, filter); 
		
		bundle = getIntent().getExtras();
		
		productURL = bundle.getString("productURL","");
		operation = bundle.getString("operation","");
		
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);
		ambientLightManager = new AmbientLightManager(this);
		
		myHandler = new MyHandler();
		
		// An empty operation means the full invoice flow, which first fetches the default tax
		// number; any other operation hides the bottom include and skips the lookup.
		if("".equals(operation)) {
			getTaxNO();
		}else {
			findViewById(fakeR.getId("id","include_qrcode_bottom")).setVisibility(View.GONE);
		}
		
		((Button)findViewById(fakeR.getId("id","btn_next"))).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, InvoiceInputActivity.class);
				startActivity(intent);
			}
			
		});
		
		((Button)findViewById(fakeR.getId("id","btn_take"))).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, InvoiceActivity.class);
				startActivity(intent);
			}
			
		});
		
		((Button)findViewById(fakeR.getId("id","btn_album"))).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen image comes back to onActivityResult under ALBUM_REQUEST_CODE.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, ALBUM_REQUEST_CODE);
			}
			
		});
		
		((ImageButton)findViewById(fakeR.getId("id","bt_back"))).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				MainActivity.this.finish();
			}
			
		});
		
	}

	/**
	 * 当Activity为可见时
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Built fresh on each resume because onPause closes the driver of the previous one.
		cameraManager = new CameraManager(getApplication());
		
		viewfinderView = (ViewfinderView) findViewById(fakeR.getId("id","viewfinder_view"));
		viewfinderView.setCameraManager(cameraManager);
		ambientLightManager.start(cameraManager);
		
		// Cleared so initCamera creates a new CaptureActivityHandler for the reopened camera.
		handler = null;

		beepManager.update();
		inactivityTimer.onResume();
		
		decodeFormats = null;
		characterSet = "utf-8";
		
		SurfaceView surfaceView = (SurfaceView) findViewById(fakeR.getId("id","preview_view"));
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause the camera opens now; otherwise surfaceCreated opens
		// it later.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {

		// Decoding is stopped before the camera driver is closed below.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		
		inactivityTimer.onPause();
		ambientLightManager.stop();
		beepManager.close();
		cameraManager.closeDriver();
		// If no surface was created, the pending callback is removed so a late surfaceCreated
		// cannot open the camera while paused.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(fakeR.getId("id","preview_view"));
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Null when CloseReceiver has already unregistered itself, which prevents a second
		// unregister.
		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
		}
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// The flag makes initCamera run once per surface, however often this callback arrives.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * 当二维码解析完成后执行该方法
	 */
	public void handleDecode(Result result) {

		// Called both from the camera decode loop and from the album picker in onActivityResult.
		inactivityTimer.onActivity();
		beepManager.playBeepSoundAndVibrate();
		String resultString = result.getText();
		String format = result.getBarcodeFormat().toString();
		if (resultString.equals("")) {
			Toast.makeText(MainActivity.this, "二维码识别失败", Toast.LENGTH_SHORT).show();
			restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
		} else {
			// In "scan" mode the decoded text goes back to the caller under "data" and nothing is
			// parsed or sent.
			if("scan".equals(operation)) {
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("data", resultString);
				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);
				finish();
				return;
			}
			
			// Fields 2 to 6 are used, but at least 8 are required; fewer shows an error toast and
			// restarts the preview.
			String[] result_str = resultString.split(",");
			
			if(result_str.length >= 8) {
				bundle.putString("qrString", resultString);
				bundle.putString("format", format);
	
				JSONObject jsonObject = new JSONObject();
				try {
					//开票时间
					String date = result_str[5];
					// Field 5 in yyyyMMdd form becomes yyyy-MM-dd; a field shorter than 8
					// characters throws, and the catch below reports a bad code.
					String inDate = date.substring(0, 4) + "-" + date.substring(4,6) + "-" + date.substring(6, 8);
					
					//校验码后6位
					String checkCode = result_str[6];
					// Only the last 6 characters are kept, so a 20-character code gives its final
					// 6; a code of 6 characters or fewer becomes empty.
					if(checkCode.length() > 6) {
						checkCode = checkCode.substring((checkCode.length() - 6));
					}else {
						checkCode = "";
					}
					this.checkCode = checkCode;
					
					invoCode = result_str[2];
					invoNo = result_str[3];
					this.inDate = inDate;
					Amount = result_str[4];
					
					jsonObject.put("type","1");//1-	二维码
					jsonObject.put("invoCode",invoCode);//	发票代码
					jsonObject.put("invoNo",invoNo);//	发票号码
					jsonObject.put("inDate",inDate);//	开票日期 格式 yyyy-MM-dd
					jsonObject.put("checkCode",checkCode);//	校验码
					jsonObject.put("Amount",result_str[4]);//	价税合计
					jsonObject.put("companyNo",bundle.getString("enterpriseNo"));//	OA企业编号
					jsonObject.put("taxNo",bundle.getString("taxno"));//	纳税人编号
					
				}catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "二维码有误", Toast.LENGTH_SHORT).show();
					restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
					return;
				}
				
				// Not cancelable; MyHandler dismisses it when any message arrives.
				progressDialog = ProgressDialog.show(MainActivity.this, null, "加载中", true,
							false);
				
				// MyHandler reads the reply from the message data: "operation" of "success" with
				// "invoiceData", or "failure" with "msg".
				RequestUtil.getTrueResult("http://invoicesync.example:8088/InvoBillApi/GetTrueResult",myHandler ,jsonObject);
			}else {
				Toast.makeText(this, "二维码有误", Toast.LENGTH_SHORT).show();
				restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
			}
			
		}
	}
	
	/**
	 * Created in onCreate, so its messages are handled on the main thread even when sent from
	 * network callbacks.
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String operation = bundle.getString("operation");
			
			// Each message dismisses the dialog, whether it came from the tax lookup or from
			// verification.
			progressDialog.dismiss();
			
			// The tax fields were already written into the shared bundle by the callback, so only
			// the dialog needs closing here.
			if("getTaxNO".equals(operation)) {
				
			}else if("success".equals(operation)) {
				
				// Copies the fields saved by handleDecode and marks the data source before
				// CheckActivity opens.
				MainActivity.this.bundle.putString("invoiceCode", invoCode);
				MainActivity.this.bundle.putString("invoNo", invoNo);
				MainActivity.this.bundle.putString("inDate", inDate);
				MainActivity.this.bundle.putString("checkCode", checkCode);
				MainActivity.this.bundle.putString("Amount", Amount);
				MainActivity.this.bundle.putString("invoiceData", bundle.getString("invoiceData"));
				MainActivity.this.bundle.putString("dataSource", "trueSource");
				
				Intent intent=new Intent();
				intent.putExtras(MainActivity.this.bundle);
				intent.setClass(MainActivity.this, CheckActivity.class);
				startActivity(intent);
			}else if("failure".equals(operation)) {
				Toast.makeText(MainActivity.this, bundle.getString("msg"), Toast.LENGTH_SHORT).show();
				restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
			}
		}
	}
	
	/**
	 * Fetches the default tax number with the stored cookie on a background thread; success and
	 * failure both end with a message to myHandler.
	 */
	private void getTaxNO() {
		progressDialog = ProgressDialog.show(MainActivity.this, null, "加载中", true,
					false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String cookie = SharedPreferencesUtils.getInstance().getValue(MainActivity.this, "cookie", "");
				HttpUtil.sendGetRequestWithCookie(MainActivity.this, productURL + "/rest/api/attachment/baseinfo/Get?action=defaulttaxno&taxno=", cookie, new okhttp3.Callback() {

					@Override
					public void onFailure(
							@NotNull final Call call,
							@NotNull final IOException e) {
						System.out.println("failure");
						taxNOFailure();
					}

					@Override
					public void onResponse(
							@NotNull final Call call,
							@NotNull final Response response) throws IOException {
		   				String responseData = response.body().string();
		   				JSONObject jsonObject = null;
		   				try {
							jsonObject = new JSONObject(responseData);
							// org.json getString turns a boolean true into "true" as well, so both
							// forms of the flag pass.
							if(jsonObject.has("success") && "true".equals(jsonObject.getString("success"))) {
								JSONArray jsonarray = jsonObject.getJSONArray( "rows");
								if(jsonarray.length() >= 1) {
									JSONObject j = jsonarray.getJSONObject(0);
									
									Message message = myHandler.obtainMessage();
									Bundle bundle = new Bundle();
									bundle.putString("operation", "getTaxNO");
									// Writes straight into the shared bundle from the network
									// thread; the message itself carries only the operation name.
									MainActivity.this.bundle.putString("taxno", j.getString("taxno"));
									MainActivity.this.bundle.putString("compname", j.getString("compname"));
									MainActivity.this.bundle.putString("taxpayername", j.getString("taxpayername"));
									MainActivity.this.bundle.putString("isratepay", j.getString("isratepay"));
									MainActivity.this.bundle.putString("year", j.getString("year"));
									MainActivity.this.bundle.putString("month", j.getString("month"));
									MainActivity.this.bundle.putString("type", jsonObject.getString("type"));
									message.setData(bundle);
									myHandler.sendMessage(message);
									return;
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// Reached when the flag is not true, "rows" is empty or the JSON fails to
						// parse.
						taxNOFailure();
					}
				});
			}
			
		}).start();
	}

	// 没取到默认税号时也关闭加载框，并提示取数失败
	private void taxNOFailure() {
		// Sends the same "failure" message as verification does, so MyHandler closes the dialog,
		// shows the message and schedules a preview restart.
		Message message = myHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("operation", "failure");
		bundle.putString("msg", "取数失败");
		message.setData(bundle);
		myHandler.sendMessage(message);
	}

	private void initCamera(SurfaceHolder surfaceHolder) {

		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A second call, such as a late surface callback, must not reopen a camera that is already
		// open.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}

		// Posting with zero delay defers opening until the current lifecycle or surface callback
		// has returned.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					cameraManager.openDriver(surfaceHolder);
					if (handler == null) {
						handler = new CaptureActivityHandler(MainActivity.this, decodeFormats, decodeHints,
								characterSet, cameraManager);
					}
				} catch (IOException ioe) {
					Log.w(TAG, ioe);

				} catch (RuntimeException e) {

					Log.w(TAG, "Unexpected error initializing camera", e);
				}
			}

		}, 0);

	}

	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			// The restart message id is looked up by name; with no handler, as after onPause,
			// nothing is scheduled.
			handler.sendEmptyMessageDelayed(fakeR.getId("id","restart_preview"), delayMS);
		}
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case ALBUM_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				ContentResolver contentResolver = getContentResolver();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri));
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// One ARGB int per pixel, width times height in total, the form
					// RGBLuminanceSource reads.
					int[] pixels = new int[width * height];
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

					RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
					MultiFormatReader reader = new MultiFormatReader();
					BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
					try {
						// A code found in the image follows exactly the same path as one read from
						// the camera.
						handleDecode(reader.decodeWithState(binaryBitmap));
					} catch (ReaderException re) {
						Toast.makeText(this, "未能识别到图中的二维码", Toast.LENGTH_SHORT).show();
					} finally {
						reader.reset();
					}
				} catch (FileNotFoundException e) {
					Toast.makeText(this, "未能识别到图中的二维码", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
	
	public class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters itself and clears the field so onDestroy does not unregister again, then
			// returns the broadcast intent as this screen's result.
			context.unregisterReceiver(closeReceiver);
			closeReceiver = null;
			MainActivity.this.setResult(RESULT_OK, intent);
			MainActivity.this.finish();
		}
	}

}
