/*
 * Collects photos from the camera or an album picker into a list and uploads each one as soon as
 * it is picked. onClick either creates a target file through createOriImageFile and starts the
 * camera, or starts the picker. onActivityResult adds a row marked as uploading and sends the
 * check request, whose response calls uploadFile. uploadFile posts the file through FileUtil and
 * sets that row's status by its index. The server address and cookie are read from shared
 * preferences for each request, and one progressDialog field serves all requests.
 */
package com.talvoria.mi8.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.adapter.PicListAdapter;
import com.talvoria.mi8.model.PicModel;
import com.talvoria.mi8.plugin.OpenPhotoLibraryPlugin;
import com.talvoria.mi8.utils.FileUtil;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Adds photos from the camera or the album. Each photo is uploaded in two steps: a check request,
 * then the file post. Finish tells the server the session is complete. The ucode, logid and session
 * guid go URL-encoded into every request.
 */
public class PicUploadActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Tell onActivityResult which of the two launches has returned.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int ALBUM_REQUEST_CODE = 2;
	
	/**
	 * The only message kind the handler acts on; obj is the toast text.
	 */
	private static final int SHOW_MSG = 1;

	private RecyclerView picListView;
	/**
	 * Rows are only ever appended; each upload keeps its row's position and later updates the row
	 * at that position.
	 */
	private List<PicModel> picList = new ArrayList<>();
	private PicListAdapter adapter;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Set by createOriImageFile just before the camera starts and read when its result returns, so
	 * they describe only the latest camera launch.
	 */
	private String imgPathOri;//图片临时存储路径
	private String imgNameOri;//图片临时存储的名称
	private Uri imgUriOri;
	
	/**
	 * ucode and logid are stored already URL-encoded; sessionGuid is stored raw and encoded where
	 * each URL is built.
	 */
	private String ucode = "";
	private String logid = "";
	private String sessionGuid = "";
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_MSG) {
				String message = (String) msg.obj;
				Toast.makeText(PicUploadActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picupload);
		
		Bundle bundle = this.getIntent().getExtras();
		// Requires extras with the keys "UC", "U" and "ID"; the first two are encoded once here so
		// the URLs below can concatenate them directly.
		ucode = URLEncoder.encode(bundle.getString("UC"));
		logid = URLEncoder.encode(bundle.getString("U"));
		sessionGuid = bundle.getString("ID");
		
		findViewById(R.id.picupload_title_back).setOnClickListener(this);
		findViewById(R.id.picupload_title_finish).setOnClickListener(this);
		findViewById(R.id.picupload_camera).setOnClickListener(this);
		findViewById(R.id.picupload_album).setOnClickListener(this);
		
		// 下面是照片的列表
		picListView = (RecyclerView) findViewById(R.id.picupload_list);
        picListView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        picListView.setLayoutManager(mLayoutManager);
        
        // The adapter is built over this list, and the code below adds to picList and then
        // notifies the adapter of the new position.
        picList = new ArrayList<>();
        adapter = new PicListAdapter(picList);
        picListView.setAdapter(adapter);
		
		
	}
	
	//点击监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picupload_title_back:
			finish();//销毁当前活动
			break;
		case R.id.picupload_title_finish:
			// Sends the completion request for the session; the activity finishes on failure and
			// on any response alike, without reading the reply.
			String productAdr = SharedPreferencesUtils.getInstance().getValue(PicUploadActivity.this, "address", "");
			String cookie = SharedPreferencesUtils.getInstance().getValue(PicUploadActivity.this, "cookie", "");
			
			showWaiting();
			// 通知服务器附件上传完成
	        HttpUtil.sendGetRequestWithCookie(this, productAdr+"/rest/API/attachment/attachupload/Get?action=attachuploadcompleted&asr_session_guid="+
					URLEncoder.encode(sessionGuid)+"&ucode="+ucode+"&logid="+logid, cookie, new okhttp3.Callback() {
	            @Override
	            public void onFailure(@NotNull Call call, @NotNull IOException e) {
	                dismissWaiting();
	                finish();//销毁Activity
	            }

	            @Override
	            public void onResponse(@NotNull Call call, @NotNull Response response)
	                    throws IOException {
	            	// The body is not needed; closing the response releases its connection.
	            	response.close();
	            	dismissWaiting();
	            	finish();//销毁Activity
	            }
	        });
			break;
		case R.id.picupload_camera:
			// 实例化一个意图
			Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 临时创建一个文件，用来实现照相后获得原图
			File fileOri = null;
			try {
				// If creating the file fails, the camera is not started: its photo would have no
				// file to go to.
				fileOri = createOriImageFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "无法创建照片文件", Toast.LENGTH_SHORT).show();
				break;
			}
			if (fileOri != null) {
				// 判断 Android 版本
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					//Android 7.0以下
					imgUriOri = Uri.fromFile(fileOri);//拍照后的大图
				} else {
					imgUriOri = FileProvider.getUriForFile(this,
							this.getPackageName() + ".provider", fileOri);//拍照后返回的原图Uri
				}
				// 设置拍照后源照片保存路径。
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUriOri);//自设输出为imgUriOri
			}
			// With EXTRA_OUTPUT the camera writes the full image to imgUriOri and may return no
			// data, so the camera result branch reads imgPathOri instead of the intent.
			this.startActivityForResult(imageCaptureIntent, CAMERA_REQUEST_CODE);
			break;
		case R.id.picupload_album:
			// 使用隐式意图跳转相册。
			Intent albumIntent = new Intent();
			albumIntent.setAction(Intent.ACTION_PICK);
			albumIntent.setType("image/*");
			this.startActivityForResult(albumIntent, ALBUM_REQUEST_CODE);
			break;
		}
		
	}
	
	// 创建Ori照片，拍照得到原图并存储的位置。
	private File createOriImageFile() throws IOException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		
        // createTempFile adds extra digits after this prefix, so two shots in the same second get
        // different files, while imgNameOri keeps only the prefix.
        imgNameOri = "NG_" + dateFormat.format(new Date());
        //存储照片通通放到mi8文件夹下的pictures
        File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mi8/pictures");
        // If the folder cannot be made, createTempFile throws IOException and onClick shows a
        // toast without starting the camera.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File imageFileOri = File.createTempFile(imgNameOri, ".jpg", storageDir);
		
        imgPathOri = imageFileOri.getAbsolutePath();//获取文件的绝对路径
		
		return imageFileOri;
    }
	
	//拍照或相册后回调
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // 拍照或相册成功后的回调。
	        if (resultCode == RESULT_OK) {
	            String productAdr = SharedPreferencesUtils.getInstance().getValue(PicUploadActivity.this, "address", "");
				String cookie = SharedPreferencesUtils.getInstance().getValue(PicUploadActivity.this, "cookie", "");
	            
	            switch (requestCode) {
	                case ALBUM_REQUEST_CODE:
	                    // 照片的原始资源地址
	                    Uri imgUri = data.getData();
	                    String value = "";
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				            //处理4.4以上的版本
	                    	value = OpenPhotoLibraryPlugin.getPath(PicUploadActivity.this, imgUri);
				        } 
				        else {
		           
				        	value = OpenPhotoLibraryPlugin.uri2Path(PicUploadActivity.this, imgUri);
				        }
	                    
	                    // A picture the album gives no file path for cannot be uploaded.
	                    if (value == null) {
	                    	Toast.makeText(this, "无法读取该图片", Toast.LENGTH_SHORT).show();
	                    	break;
	                    }
	                    // The last path segment becomes the row and upload name, e.g.
	                    // "/sdcard/DCIM/a.jpg" gives "a.jpg".
	                    String[] names = value.split("/");
	                    String name = names[names.length - 1];
	                    // The row is added before any request, and only uploadFile changes its
	                    // status later.
	                    picList.add(new PicModel(name, "正在上传", value));
	                    
	                    // With two rows already in the list, this row's index is 2; the callbacks
	                    // update that position.
	                    final int index = picList.size() - 1;
	                    
		                adapter.notifyItemInserted(picList.size() - 1);
	                    
	                    // Final copies, because the anonymous callback can only capture
	                    // effectively final locals and value is reassigned above.
	                    final String albumPath = value;
	                    final String fileName = name;
	                    final String albumEncodedGuid = URLEncoder.encode(sessionGuid);
	                    
	                    showWaiting();//等待
	                    // 上传前检查，成功后上传文件
	        	        HttpUtil.sendGetRequestWithCookie(PicUploadActivity.this, productAdr+"/rest/API/attachment/attachupload/Get?action=attachuploadcheck&asr_session_guid="+
	        					albumEncodedGuid+"&ucode="+ucode+"&logid="+logid, cookie, new okhttp3.Callback() {
	        	            @Override
	        	            public void onFailure(@NotNull Call call, @NotNull IOException e) {
	        	                dismissWaiting();
	        	                Message msg = new Message();
		        		        msg.what = SHOW_MSG;
		        		        msg.obj = "请求发送失败，请重试";
		        		        handler.sendMessage(msg);
	        	            }

	        	            @Override
	        	            public void onResponse(@NotNull Call call, @NotNull Response response)
	        	                    throws IOException {
	        	            	// The check body is read and discarded; its content and status are
	        	            	// not examined, so any response leads on to the upload.
	        	            	response.body().string();
	        	            	
	        	            	// The dialog shown before the check is dismissed by uploadFile's
	        	            	// callbacks. Here the file name is encoded with Uri.encode, while
	        	            	// the camera branch appends its name as is.
	        	            	uploadFile(productAdr+"/rest/API/attachment/attachupload/Post?asr_session_guid="+
	    								URLEncoder.encode(sessionGuid)+"&ucode="+ucode+"&logid="+logid+"&filename="+Uri.encode(fileName), albumPath, "file",
	    								fileName, "image/jpeg", new JSONObject(), index);
	        	            }
	        	        });
	                    
	                    break;
	                case CAMERA_REQUEST_CODE:
	                    // 照片的原始资源地址。
	                    String cameraPath = imgPathOri;
	                    // Built from the prefix alone, so it differs from the file on disk, which
	                    // has extra digits before ".jpg".
	                    final String cameraFileName = imgNameOri+".jpg";
	                    picList.add(new PicModel(cameraFileName, "正在上传", cameraPath));
	                    
	                    // Captured the same way as the album index, for the callbacks to update
	                    // this row.
	                    final int cameraIndex = picList.size() - 1;
	                    
		                adapter.notifyItemInserted(picList.size() - 1);
	                    
	                    String cameraEncodedGuid = URLEncoder.encode(sessionGuid);
	                    
	                    showWaiting();//等待
	                    // 上传前检查，成功后上传文件
	        	        HttpUtil.sendGetRequestWithCookie(PicUploadActivity.this, productAdr+"/rest/API/attachment/attachupload/Get?action=attachuploadcheck&asr_session_guid="+
	        					cameraEncodedGuid+"&ucode="+ucode+"&logid="+logid, cookie, new okhttp3.Callback() {
	        	            @Override
	        	            public void onFailure(@NotNull Call call, @NotNull IOException e) {
	        	                dismissWaiting();
	        	                Message msg = new Message();
		        		        msg.what = SHOW_MSG;
		        		        msg.obj = "请求发送失败，请重试";
		        		        handler.sendMessage(msg);
	        	            }

	        	            @Override
	        	            public void onResponse(@NotNull Call call, @NotNull Response response)
	        	                    throws IOException {
	        	            	// Consumed and ignored, as in the album branch.
	        	            	response.body().string();
	        	            	
	        	            	// The name is only "NG_", digits, an underscore and ".jpg", so it
	        	            	// is appended without encoding.
	        	            	uploadFile(productAdr+"/rest/API/attachment/attachupload/Post?asr_session_guid="+
	    								URLEncoder.encode(sessionGuid)+"&ucode="+ucode+"&logid="+logid+"&filename="+cameraFileName, cameraPath, "file",
	    								cameraFileName, "image/jpeg", new JSONObject(), cameraIndex);
	        	            }
	        	        });
	                    
	                    break;
	            }

	        }
	    }
	 
	/**
	 * Posts one file through FileUtil with the given form field name, media type and extra params.
	 * Either callback closes the waiting dialog and rewrites the status of the row at index.
	 */
	public void uploadFile(String url, String filePath, String fileTag, String fileName, String mediaType, JSONObject param, final int index) {
        FileUtil.uploadFile(PicUploadActivity.this, url, filePath, fileTag, fileName, mediaType, param, new FileUtil.ResultListener() {

            @Override
            public void onSuccess(JSONObject data) {
            	dismissWaiting();
            	//按上传结果修改状态（失败也从这里返回）
            	picList.get(index).setStatus(data.optBoolean("isSuccess") ? "上传成功" : "上传失败");
            	adapter.notifyItemChanged(index);
            	
            }

            @Override
            public void onFailure() {
            	dismissWaiting();
               //修改状态
            	picList.get(index).setStatus("上传失败");
            	// Covers failures where no JSON result came back; the row shows the failure text.
            	adapter.notifyItemChanged(index);
            }
        });
    }
	 
	//显示等待框
	 private void showWaiting() {
	        // Each call creates a new dialog and overwrites the field that dismissWaiting cancels.
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage("上传中...");
	        //是否形成圆形
	        progressDialog.setIndeterminate(true);
	        //点击屏幕和按返回键都无效
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	    }
	    
	  //隐藏等待框
	    private void dismissWaiting() {
	        // cancel() also dismisses the dialog.
	        progressDialog.cancel();
	    }

}
