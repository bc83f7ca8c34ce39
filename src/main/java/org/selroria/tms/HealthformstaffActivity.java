/*
 * Hosts a staff web page in a WebView and gives it a JavaScript bridge, named SASTMS, for saving
 * the token and language, uploading an image, and sharing. The field whatimg picks the mode: when
 * it is null the context menu offers share channels, and otherwise it offers camera or gallery. A
 * picked image comes back through onActivityResult, which calls postMultiForm. That method
 * compresses the image with zipImage, or falls back to the raw file bytes, and posts it with
 * Volley. The server's reply is passed back by calling fillPetImg, fillQrCode or myalert on the
 * page. The fields faceTmpFile, imgele and whatimg are saved and restored so a camera round trip
 * survives the activity being recreated.
 */
package org.selroria.tms;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.selroria.libs.MultiPartRequest;
import org.selroria.libs.Utils;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;
import org.selroria.tms.util.ImageUtil;
import org.selroria.tms.util.LocaleManager;
import org.selroria.tms.util.MyWebViewClient;
import org.selroria.tms.util.WxShare;

/**
 * 服务人员报告
 */
public class HealthformstaffActivity extends BaseActivity
{
	
	private WebView web = null;
	/**
	 * Shown just before an upload starts. It is dismissed on the upload's response or error, when
	 * a page load reaches 100 percent, or in onDestroy.
	 */
	private ProgressDialog prgDlg = null;//接口调用时提示使用
	private WxShare wxShare = null;
	private RequestQueue reqQueue;
	/**
	 * Written by the background thread that runs loadImgTask and read on the UI thread when
	 * sharing, hence volatile. It is still null if the user picks a share channel before the
	 * download ends.
	 */
	private volatile Bitmap thumb = null;
	
	private String url;
	
	/**
	 * Element id the page passed in. It is handed back as the second argument of fillPetImg or
	 * fillQrCode after an upload.
	 */
	public String imgele;//当前操作的图片元素id
	
	//拍照或相册选择图片上传
	private final static int PHOTO_REQUEST_GALLERY = 2;			//相册选择
	/**
	 * These values are used both as context-menu item ids and as startActivityForResult request
	 * codes, so onContextItemSelected and onActivityResult compare against the same constants.
	 */
	private final static int PHOTO_REQUEST_TAKEPHOTO = 1;		//拍照
	/**
	 * The camera app writes its photo to this file. It must outlive a recreation of this activity,
	 * so it is saved in onSaveInstanceState and read back in onCreate before onActivityResult
	 * needs it.
	 */
	private File faceTmpFile;
	
	/**
	 * Compares without regard to case, so "Pet" or "PET" picks the pet endpoint. Any other value,
	 * including null, picks the qrcode endpoint.
	 */
	private String getUploadUrl() {
		if (whatimg != null && whatimg.toLowerCase().equals("pet")) {
			return "http://app-server.example:8086/sasapi0/monitor/savePetImg";
		}
		return "http://app-server.example:8086/sasapi0/monitor/saveQrcode";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The restore happens before init, so a camera result delivered to a recreated activity
		// still finds faceTmpFile and the target element.
		if (savedInstanceState != null) {
			faceTmpFile = (File) savedInstanceState.getSerializable("faceTmpFile");
			imgele = savedInstanceState.getString("imgele");
			whatimg = savedInstanceState.getString("whatimg");
		}
		setContentView(R.layout.activity_bodyt);
		TextView lbl = findViewById(R.id.txtTitle);
		lbl.setText(getString(R.string.str_btn_staff));
		
		reqQueue = Volley.newRequestQueue(this);
		
		Button btn = findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks the custom client for a stored page URL and loads it if there is one. The
				// activity finishes only when it returns null.
				String u = webViewClient.popPetLastPageUrl();
				if (u != null) {
					web.loadUrl(u);
					return;
				}
				finish();
			}
		});
		
		// A missing uid becomes "0" and a missing token an empty string, the same defaults
		// postMultiForm sends as form fields.
		String uid = Api.GetStaffUid() ==null ? "0" : Api.GetStaffUid();
		String token = Api.GetStaffToken() ==null ? "" : Api.GetStaffToken();
		url = "http://app-server.example:8086/sasapi0/staff/"+Config.LANGUAGE+"?uid="+uid+"&token="+token+"&p=ad&v=1";
		// Logs only the part before '?', so uid and token stay out of the log. The '?' is always
		// present because the URL is built with it.
		Log.i("url", url.substring(0, url.indexOf('?')));
		wxShare = new WxShare(this);
		wxShare.setListener(new WxShare.OnResponseListener()
		{
			@Override
			public void onSuccess() {
				Toast.makeText(HealthformstaffActivity.this, R.string.str_share_ok, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(HealthformstaffActivity.this, R.string.str_share_cancel, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFail(String errorMsg) {
				Toast.makeText(HealthformstaffActivity.this, getString(R.string.str_share_failed)+" "+errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
		// Must run after url is built, because init loads it.
		init();
		
	}
	
	private void init()
	{
		try
		{
			web = findViewById(R.id.webview);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			web.getSettings().setSupportMultipleWindows(false);
			web.getSettings().setAllowFileAccess(true);
			web.getSettings().setDomStorageEnabled(true);
			web.setWebViewClient(new MyWebViewClient(this));
				
			// Methods of this object marked @JavascriptInterface are callable from page scripts as
			// SASTMS. They run off the UI thread, which is why the menu is opened through
			// runOnUiThread.
			web.addJavascriptInterface(new SASTMSService(), "SASTMS");
			
			// Lowercases and trims the URL, then hands mailto:, geo: and tel: links to the system
			// with ACTION_VIEW and returns true. Returning false lets the WebView load every other
			// URL itself.
			webViewClient = new MyWebViewClient(this) {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					if (url != null) {
						url = url.toLowerCase().trim();
					}
					//判断邮件、地图、拨号
					if (url!=null && (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:"))) {
						//交给系统应用处理
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}
					return false;
				}
			};
			// Kept in the webViewClient field so the back button can ask it for the last stored
			// page.
			web.setWebViewClient(webViewClient);
	        
			web.loadUrl(url);
			// This client dismisses prgDlg when progress reaches 100 and answers the page's
			// file-input requests.
			web.setWebChromeClient(new MyWebChromeClient());
			web.requestFocusFromTouch();
		}
		catch(Exception err)
		{
			
		}

	}
	
	private MyWebViewClient webViewClient;
	private class MyWebViewClient1 extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key walks the WebView history first. Only on the first page does it fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack())
		{
			web.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Bridge called by page scripts. Each call stores its arguments in the activity's fields,
	 * which the context menu and upload code read later.
	 */
	class SASTMSService
	{
		/**
		 * Registers the WebView for a context menu only long enough to open it, so a normal
		 * long-press on the page does not bring the menu up. The items shown depend on whatimg at
		 * the moment the menu is built.
		 */
		private final Runnable showMenu = new Runnable() {
			@Override
			public void run() {
				registerForContextMenu(web);
				openContextMenu(web);
				unregisterForContextMenu(web);
			}
		};

		/**
		 * A uid of "0" stops push delivery; any other uid is set as the push alias with sequence 1
		 * and push is resumed. Exceptions from the push library are ignored, while Config is
		 * already updated.
		 */
		@JavascriptInterface
		public void setToken(String token, String uid) {
			Config.SetTokenAndUid(token, uid);
			try {
				if ("0".equals(uid)) {
					JPushInterface.stopPush(HealthformstaffActivity.this);
				} else {
					JPushInterface.setAlias(getApplicationContext(), 1, uid);
					JPushInterface.resumePush(HealthformstaffActivity.this);
				}
			} catch(Exception e) {
				;
			}
		}
		
		//设置语言
		@JavascriptInterface
		public void setLan(String lan) {
			// Updates both Config and the app locale. The current page is not reloaded here.
			Config.SetLanguage(new Locale(lan));
			LocaleManager.setNewLocale(HealthformstaffActivity.this, lan);
		}
		
		@JavascriptInterface
		public void uploadImage(String ele) {
			// Forces qrcode mode, so the upload goes to the qrcode endpoint and the result is sent
			// to fillQrCode.
			imgele = ele;
			whatimg = "qrcode";
			runOnUiThread(showMenu);
		}
		
		//拍摄宠物或者二维码
		@JavascriptInterface
		public void uploadPetImage(String ele, String whatimg) {
			// Any value other than a case-insensitive "pet" is handled as qrcode. A null here
			// would switch the menu to share mode.
			imgele = ele;
			HealthformstaffActivity.this.whatimg = whatimg;
			runOnUiThread(showMenu);
		}
		//^拍摄宠物或者二维码
		
		@JavascriptInterface
		public void doShare(String petPhoto, String shareid, String str) {
			petFile = petPhoto;
			shareKey = shareid;
			shareStr = str;
			whatimg = null; //whatimg是否为空表示分享还是选择照片
			new Thread(loadImgTask).start();
			runOnUiThread(showMenu);
		}
	}

	
	public String whatimg = "qrcode"; //为qrcode或者pet来区别操作
	public String shareKey;		//分享key
	public String shareStr;		//分享内容
	
	public String petFile;
	Runnable loadImgTask = new Runnable() {
		@Override
		public void run() {
			// Runs on its own thread because getBitmap does network I/O.
			thumb = getBitmap(Api.GetPetThumbPhotoUrl(petFile));
		}
	};
	
	//获取网络缩小的图
	public static Bitmap getBitmap(String url) {
	    try (InputStream is = new URL(url).openStream()) {
	        Bitmap bm = BitmapFactory.decodeStream(is);
	        Bitmap scaled = Bitmap.createScaledBitmap(bm, 120, 150, true);
	        bm.recycle();
	        return scaled;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	
	//右键点击触发此菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Image mode: item ids 1 (camera), 2 (gallery) and 0 (cancel), in that order.
		if (whatimg != null) {
			menu.setHeaderTitle(R.string.from_src);
			menu.add(0, PHOTO_REQUEST_TAKEPHOTO, PHOTO_REQUEST_TAKEPHOTO, R.string.from_camera);
			menu.add(0, PHOTO_REQUEST_GALLERY, PHOTO_REQUEST_GALLERY, R.string.from_Album);
			menu.add( 0, 0, 3, android.R.string.cancel);
			
			super.onCreateContextMenu(menu, v, menuInfo);
			return;
		}
		//加载弹出菜单
		String []ways = this.getResources().getStringArray(R.array.arr_shareway);
		menu.setHeaderTitle(R.string.title_share_pet_request);
		for (int i = 0; i < ways.length; i++) {
			menu.add(0, i +1, i +1, ways[i]);
		}
		menu.add( 0, 0, 10, android.R.string.cancel);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// In image mode, cancel (id 0) matches neither branch and just closes the menu.
		if (whatimg != null)
		{
			if(item.getItemId() == PHOTO_REQUEST_TAKEPHOTO)
			{
				//拍照前先校验相机权限
				startCamera();
			}
			else if(item.getItemId() == PHOTO_REQUEST_GALLERY)
			{
				//这里是选相册处理问题
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY); 
			}
			
			return true;
		}
		//处理分享问题
		String url = Api.getPetShareUrl(shareKey);
		if (item.getItemId() == 1) {	//微信消息
			if (!wxShare.getApi().isWXAppInstalled()) {
				Toast.makeText(this, R.string.tip_uninstalled_wechat, Toast.LENGTH_SHORT).show();
				return true;
			}
			String wx_title = getResources().getString(R.string.pet_request);
			// thumb may still be null here if the download in loadImgTask has not finished.
			wxShare.shareWeb(url, wx_title, shareStr, thumb);
		}
		//拷贝链接
		else if (item.getItemId() == 3) {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("PICKUP PASS", url); 
			cm.setPrimaryClip(clipData);
			Toast.makeText(this, R.string.str_copied, Toast.LENGTH_SHORT).show();
		}
		else if (item.getItemId() == 2) {
			String body = shareStr + ": " + url;//宠物分享信息
            // An empty smsto: recipient lets the user choose one. Request code 1002 matches no
            // branch in onActivityResult, so the result of this intent is ignored there.
            Uri smsUri = Uri.parse("smsto:" + "");//不指定收件人
            Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);
            it.putExtra("sms_body", body);//短信内容
            startActivityForResult(it, 1002);
		}
		
		return true;
	}
	

	//获取相机的数据
	public void doCamera() {
		// The name carries the current time in base 36. For example, 1295 ms would give "zz" and
		// so sas_qr_zz.jpg in the public DCIM folder.
		faceTmpFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),String.format("sas_qr_%s.jpg",Long.toString(System.currentTimeMillis(), 36)));
		Uri faceUri = null;
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) {
			try {
				faceUri = FileProvider.getUriForFile(HealthformstaffActivity.this, getApplicationContext().getPackageName() + ".fileprovider", faceTmpFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			faceUri = Uri.fromFile(faceTmpFile);
		}
		try
		{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, faceUri);
			// The photo arrives in onActivityResult under PHOTO_REQUEST_TAKEPHOTO, which reads the
			// path from faceTmpFile.
			startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}


	//拍照按钮获取照片，首先需要判断是否已获取照片的权限
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Looks only at the first permission and ignores the request code. The only request made
		// in this activity asks for CAMERA alone.
		if( permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) ) {
			if( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				Toast.makeText(HealthformstaffActivity.this, R.string.camera_allow, Toast.LENGTH_SHORT).show();
				//授权之后就直接调用
				doCamera();
			} else {
				Toast.makeText(HealthformstaffActivity.this, R.string.camera_refuse, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//启动拍照功能
	//获取照片加载，对于6.0机型需要验证是否已开启照相权限，如果是其它机型，可能需要开启存储空间的权限，
	//这里仅验证相机权限
	private void startCamera() {
		// From Android M on, the camera permission is checked at run time. If it is missing, an
		// explanation dialog comes first; Yes requests it with code 0 and its answer arrives in
		// onRequestPermissionsResult. Older versions grant it at install, so doCamera runs
		// directly.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			if( ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) {
				doCamera();
			}
			else 
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.str_attention);
				dlg.setMessage(R.string.tip_camera);
				dlg.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ActivityCompat.requestPermissions(HealthformstaffActivity.this
								, new String[] {Manifest.permission.CAMERA}
						, 0);
					}
				});
				dlg.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Toast.makeText(HealthformstaffActivity.this, R.string.camera_refuse_tip, Toast.LENGTH_SHORT).show();
							}
						});
				dlg.show();
			}
		}
		else {
			doCamera();
		}
	}
	
	//用于上传时使用
	private final static int FILECHOOSER_RESULTCODE=9;  
	/**
	 * Callback the page is waiting on for a file. It is set by openFileChooser and cleared once a
	 * value has been delivered.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	private class MyWebChromeClient  extends WebChromeClient {
		
		public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;  
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
			i.addCategory(Intent.CATEGORY_OPENABLE);  
			i.setType(acceptType);  
			startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);  
		}
		
	    public void openFileChooser(ValueCallback uploadMsg) {
	        mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
	    }
	    
        @Override
        public boolean onShowFileChooser(
                WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
        	Toast.makeText(HealthformstaffActivity.this, "onShowFileChooser", Toast.LENGTH_SHORT).show();
            return super.onShowFileChooser(mWebView, filePathCallback, fileChooserParams);
        }
		
		@Override    
	    public void onProgressChanged(WebView view, int newProgress) {    
	        // Dismisses any upload dialog when a page finishes loading.
	        if (newProgress == 100) {  
	            if (prgDlg != null && prgDlg.isShowing()) {
					prgDlg.dismiss();
				}
	        }    
	        super.onProgressChanged(view, newProgress);    
	    } 
	 
		
		
	    public void openFileChooser(ValueCallback valueCallback, String s) {  
	    	mUploadMessage = valueCallback;  
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType(s);
			startActivityForResult(Intent.createChooser(i, "File Browser"),  FILECHOOSER_RESULTCODE);
	    }		
	}
	//^用于上传时使用
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed result returns here, before any branch runs.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		Uri uri = null;
		String img_path = "";	//本地图片路径
		
		if (requestCode == FILECHOOSER_RESULTCODE)
		{
			//处理打开本地文件的问题
			 Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			 if(mUploadMessage!=null){  
				 mUploadMessage.onReceiveValue(result); 
				 mUploadMessage = null;  
			 } 
			 return;
		}
		else if (requestCode == PHOTO_REQUEST_TAKEPHOTO) {	//拍摄时
			// Path of the file the camera app was told to write to.
			img_path = faceTmpFile.getPath();
		} else if (requestCode == PHOTO_REQUEST_GALLERY) {	//图片时
			uri = data == null || resultCode != RESULT_OK ? null : data.getData();
		}
		
		// Turns a gallery content URI into a file path through the DATA column. If the cursor has
		// no row, the path stays empty and nothing is uploaded.
		if (uri != null && img_path.equals("")) {
			Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				img_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
			}
			if (cursor != null) cursor.close();
		}
		
		if (img_path != null && !img_path.equals("")) {
			//上传选中的图片
			String header = "Accept=application/json,Content-Language=" + Config.LANGUAGE;
			prgDlg = ProgressDialog.show(this, null, this.getString(R.string.server_loading));
			postMultiForm(header, getUploadUrl(), img_path);
		}
	}
	
	
	//转为JavaScript字符串字面量
	private static String jsString(String s) {
		return JSONObject.quote(String.valueOf(s))
				.replace("%", "\\u0025")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}
	
	//取得文件名
	private String getFileName(String path) {
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		File file = new File(path);
		return file.getName();
	}
	
	// 客户端发送过去的数据流 
	public void postMultiForm(String header, String url, String fileUri) { 
		
		MultiPartRequest<String> multiPartRequest = new MultiPartRequest<String>(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (prgDlg != null && prgDlg.isShowing()) {
							prgDlg.dismiss();
						}
						JSONObject obj = null;
						try {
							obj = new JSONObject(response);
						} catch (Exception e) {

						}
						String path = null;
						if (obj != null) {
							// A reply counts as a success only when it parses as JSON and has a
							// "data" value.
							path = obj.optString("data", null);
						}
						if (path != null) {
							//这里调用上传图片处理
							if (whatimg != null && whatimg.toLowerCase().equals("pet")) {
								web.loadUrl("javascript:fillPetImg("+jsString(path)+","+jsString(imgele)+")");
							} else {
								web.loadUrl("javascript:fillQrCode("+jsString(path)+","+jsString(imgele)+")");
							}
							return;
						}
						
						String msg = obj != null ? obj.optString("msg", "") : "";
						web.loadUrl("javascript:myalert("+jsString("Failed. Please try again later. "+msg)+")");
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (prgDlg != null && prgDlg.isShowing()) {
							prgDlg.dismiss();
						}
						web.loadUrl("javascript:myalert("+jsString("Failed. Please try again later. "+error.toString())+")");
						
					}

				}, (Map<String, String>) null);
		
		// 50 second timeout with zero retries, so a slow upload is never sent twice.
		multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
				50000, 
				0, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
		);
		
		// If the header string cannot be parsed, the request goes out without the extra headers.
		if (header != null) {
			try {
				Map<String, String> map = Utils.String2Map(header, ",", "=", String.class, String.class, null, true);
				multiPartRequest.addHeaders(map);
			} catch (Exception e) {
				;
			}
		}
		String uid = Api.GetStaffUid() ==null ? "0" : Api.GetStaffUid();
		String token = Api.GetStaffToken() ==null ? "" : Api.GetStaffToken();
		multiPartRequest.addParam("uid", uid);
		multiPartRequest.addParam("token", token);
		
		
		// Resizes to the given maxPix and maxByte limits and encodes as JPEG at quality 80. If
		// decoding fails, the raw file bytes are sent instead.
		byte[] bytes = zipImage(fileUri, 600, 480000, 80);//压缩后上传
		if (bytes == null) {
			bytes = getBytesByFile(fileUri);//源文件
		}
		// When both attempts fail, the dialog is closed and no request is queued.
		if (bytes == null) {
			if (prgDlg != null && prgDlg.isShowing()) {
				prgDlg.dismiss();
			}
			Toast.makeText(this, "File error : " + fileUri, Toast.LENGTH_LONG).show();
		}
		else {
			try {
				multiPartRequest.addFile("file", bytes, getFileName(fileUri));
			} catch (Exception e) {
				Toast.makeText(this, "File not found : " + fileUri, Toast.LENGTH_LONG).show();
			}
			multiPartRequest.setShouldCache(false);
			multiPartRequest.forceMultiPart();
			reqQueue.add(multiPartRequest);
		}
		
	}

	
	/**
	 * 根据文件路径得到byte[]，照片缩略图byte[],视频文件byte[]
	 * 
	 * @param pathStr
	 * @return
	 */
	public static byte[] getBytesByFile(String pathStr) {
		File file = new File(pathStr);
		try (FileInputStream fis = new FileInputStream(file)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			byte[] data = bos.toByteArray();
			bos.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with wxShare.unregister in onDestroy.
		wxShare.register();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored at the top of onCreate under the same keys.
		outState.putSerializable("faceTmpFile", faceTmpFile);
		outState.putString("imgele", imgele);
		outState.putString("whatimg", whatimg);
	}
	
	


	@Override
	protected void onDestroy()
	{
		// Closing the dialog first keeps it from outliving the activity's window. Clearing both
		// clients before destroy means no page callbacks reach the finishing activity.
		if (prgDlg != null && prgDlg.isShowing()) {
			prgDlg.dismiss();
		}
		wxShare.unregister();
		if (web != null)
		{
			web.clearHistory();
			web.clearCache(true);
			web.loadUrl("about:blank");
			web.freeMemory();
			web.setWebChromeClient(null);
			web.setWebViewClient(null);
			web.destroy();
			web = null;
		}
		
		setContentView(R.layout.view_null); //清除全部
		
		super.onDestroy();
	}


	/**
	 * 将图片压缩为JPEG
	 * 
	 * @param quality
	 *            压缩质量
	 * @return 压缩后的图片资源
	 */
	private byte[] compressImage(String mImagePath, int quality) {
		
		if (mImagePath.startsWith("file://")) {
			mImagePath = mImagePath.substring(7);
		}
		
		// 压缩文件
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 按短边约100像素计算采样倍率
		int inSampleSize = 1;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mImagePath, opts);
		int min = Math.min(opts.outHeight, opts.outWidth);
		if (min > 100) {
			inSampleSize = (int) (min / 100.0f);
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;
		Bitmap m = BitmapFactory.decodeFile(mImagePath, opts);
		try {
			m.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			m.recycle();
		} catch (Exception e) {
		}
		return baos.toByteArray();
	}

	/**
	 * 图片压缩处理
	 * 
	 * @param maxPix
	 * @param maxByte
	 * @param quality
	 * @return
	 */
	private byte[] zipImage(String path, int maxPix, int maxByte, int quality) {
	
		// 压缩文件
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int orientation = ImageUtil.readPictureDegree(path);
		
		// 获取尺寸压缩倍率
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		
		// 压缩尺寸
		opts.inSampleSize = ImageUtil.computeInitialSampleSize(opts, maxPix, maxByte);
		opts.inJustDecodeBounds = false;
		
		// 多次尝试
		int n = 0;
		Bitmap bitmap = null;

		// Up to five decode attempts, each followed by a one-second sleep, even after a success.
		// The call therefore takes one to five seconds.
		while (bitmap == null && n < 5) {
			n++;
			bitmap = BitmapFactory.decodeFile(path, opts);
			try {
				Thread.sleep(1000);
			} catch (Exception err) {
			}
		}

		if (bitmap == null) {
			return null;
		}
		
		// 对方向进行调整
		if (orientation != 0) {
			try {
				// If rotation throws, the unrotated bitmap is kept and still uploaded.
				bitmap = ImageUtil.rotateBitmap(orientation, bitmap);
			} catch(Exception e) {
			}
		}
		
		try {
			// 压缩品质
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Recycled whether encoding succeeded or not, since the bytes are already copied into
			// baos.
			try {
				bitmap.recycle();
			} finally {
				bitmap = null;
			}
			System.gc();
		}
		return null;
	}

	/**
	 * Rounds ImageUtil.computeInitialSampleSize up: values up to 8 go to the next power of two (5
	 * gives 8), and larger values go to the next multiple of 8 (9 gives 16, 17 gives 24).
	 */
	public int computeSampleSize(BitmapFactory.Options options, int width, int dest) {
		int newSampleSize = 1;
		int initialSize = ImageUtil.computeInitialSampleSize(options, width,
				dest);
		if (initialSize <= 8) {
			newSampleSize = 1;
			while (newSampleSize < initialSize) {
				newSampleSize <<= 1;
			}
		} else {
			newSampleSize = (initialSize + 7) / 8 * 8;
		}
		return newSampleSize;
	}

	
    
}
