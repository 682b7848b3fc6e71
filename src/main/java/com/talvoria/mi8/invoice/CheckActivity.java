/*
 * Shows an editable form for one VAT invoice, pre-filled from the launching intent (a recognition
 * result JSON, a comma-separated QR string or a structured invoiceData payload), validates it and
 * posts it with its detail rows to the product server. initView builds every row at runtime into
 * invoiceContent and keeps each input EditText in mainJson, and each detail row's inputs in
 * detailsJson, so later code reads and writes fields by key rather than by view id. Lookups,
 * attachment upload and delete, and the final save run on worker threads or HTTP callbacks and
 * report back through MyHandler messages keyed by "operation", which update the views on the main
 * thread. Picks made in SelectActivity return through onActivityResult and fill both a visible
 * name and a stored code such as _IncomeTypeCode, and submit checks those codes rather than the
 * visible text. Focus loss and large root layout changes drive automatic tax-number lookups and
 * amount, rate and tax recomputation.
 */
package com.talvoria.mi8.invoice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.activity.BaseActivity;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CheckActivity extends BaseActivity implements View.OnLayoutChangeListener {
	/**
	 * Resolves layout, view and drawable ids by type and name for every view this activity builds;
	 * it is assigned in each onCreate and is static, so it refers to the most recently created
	 * instance.
	 */
	private static NGFakeR fakeR;
	/**
	 * Intent extras; initView reassigns it from getIntent() again, and the handler's success
	 * branch reads needCallback and the operator fields from it.
	 */
	private Bundle bundle;
	/**
	 * Container that every form row is appended to, in initView's call order; the add-detail
	 * button is its last child, and detail blocks are inserted just before it.
	 */
	private LinearLayout invoiceContent;
	private int bitmapHeight;
	private int bitmapWidth;
	private int invoiceWidth = 0;
	private int invoiceHeight = 0;
	private Bitmap bitmap = null;

	/**
	 * Highest detail row number handed out so far. It is only ever incremented, so numbers stay
	 * unique after rows are deleted, and the submit loop walks 1..detailsNo, skipping numbers no
	 * longer in detailsJson.
	 */
	private int detailsNo = 0;// 发票详情条数
	/**
	 * Used as a map from keys such as "_Sum" or "_RCode" to the EditText registered for that
	 * field; reads cast the stored value back to EditText, and a key whose row was never built
	 * makes get throw, which the surrounding try blocks catch and log.
	 */
	private JSONObject mainJson = new JSONObject();// 存储发票主信息输入框
	/**
	 * Row number as a string to a JSONObject holding that row's eight EditTexts under "_Name"
	 * through "_Tax"; deleting a row removes its entry.
	 */
	private JSONObject detailsJson = new JSONObject();// 存储发票明细
	
	private boolean hasKeyboard = false;// 判断是否出现键盘
	private float currentX;// x方向坐标
	private float currentY;// y方向坐标

	/**
	 * Also picks invo_type "001" or "002" in the payload and, together with currentChoice, whether
	 * an empty buyer tax number is accepted.
	 */
	private int currentInvoice = 0;// 当前发票类型，0：专票；1：普通发票
	/**
	 * Changed only through the 进项销项 dialog; it decides which company row is visible, which tax
	 * number triggers lookups, which list the structure row opens and the flag sent in URLs and
	 * the payload.
	 */
	private int currentChoice = 0;// 当前是进项或销项,0：进项;1：销项
	/**
	 * Last buyer tax number that was acted on (_SellNumberNo below is the seller twin); focus loss
	 * and layout changes compare the field against it so lookups fire only when the text really
	 * changed.
	 */
	private String _RCodeNo = "";// 当前购方纳税号
	private String _SellNumberNo = "";// 当前销方纳税号
	/**
	 * Set while the field has focus so onLayoutChange knows which field's edit to finish; the
	 * three flags below work the same way.
	 */
	private boolean _RCodeFocus = false;// 纳税号输入框是否为焦点
	private boolean _SellNumberFocus = false;// 纳税号输入框是否为焦点
	private boolean _SumFocus = false;// 金额输入框是否为焦点
	private boolean _TaxSumFocus = false;// 税额合计输入框是否为焦点
	private String _IncomeTypeCode = "";// 当前选择的进项类型
	private String _InvoiceManCode = "";// 当前选择的经办人
	private String _InvoProjCode = "";// 记账项目
	private String _InvoOrgCode = "";// 记账组织
	private String _InvoicePactCode = "";// 合同
	private String _StructureCode = "";// 进项结构类型
	private String _TaxItemsCode = "";// 征税项目
	private String _YearCode = "";//年度
	private String _AccountMonthCode = "";//会计期
	private String _BCompNo = "";// 往来单位
	private String _SCompNo = "";// 往来单位
	/**
	 * 'Y' shows the status row as voided and sends invostatus "0"; any other value counts as
	 * normal. Only the trueSource invoiceData sets it.
	 */
	private String _Zfbz = "N";// 作废标志
	/**
	 * Invoice tax rate as a fraction (13% is stored as 0.13); -1 means not yet set, which blocks
	 * submit and makes the structure row parse the rate field before opening its list.
	 */
	private float _TaxRateTotalNum = -1;// 税率
	/**
	 * Local path of the attachment image, from the path extra or the gallery pick; uploadAttach
	 * reads the file bytes and the sent filename from it.
	 */
	private String picPath = "";
	private String productName = "mi8";
	private String productURL;
	/**
	 * Server id returned by a successful upload; it is sent as guid when saving and as id when
	 * deleting, and an empty value counts as no attachment when needAttachment is required.
	 */
	private String recordId = "";// 记录新建发票主键id
	/**
	 * False when the chosen purchase type came back with comp_manage "0"; then an empty seller tax
	 * number and a missing seller company are accepted for purchase invoices.
	 */
	private boolean scodeCheckEnabled = true;
	/**
	 * True from opening a company picker until onActivityResult runs, so a tax-number focus loss
	 * in between does not start a contacts lookup.
	 */
	private boolean pushToComp = false;// 是否正在选择往来单位
	/**
	 * Set after a company is picked so later tax-number checks do not replace it with a lookup
	 * result; onLayoutChange clears it when the root shrinks by more than 100 pixels.
	 */
	private boolean avoidRequest = false;// 选择往来单位后避免再次请求往来单位

	/**
	 * Row number to a JSONObject of booleans for _Qty, _Price, _Money, _TaxRate and _Tax, true
	 * while that field has focus; onLayoutChange reads them to pick which recomputation to run.
	 */
	private JSONObject detailsFocus = new JSONObject();// 存储发票明细行的焦点
	/**
	 * Row whose field currently has focus, 0 when none; row numbers start at 1, so 0 never matches
	 * an entry.
	 */
	private int currentDetail = 0;// 当前修改发票明细的行数
	/**
	 * These four are filled from the enterprise lookup and computeNextMonth and limit the year and
	 * period dialogs to the organisation's current period and the one after it.
	 */
	private String myYear = "";// 年度
	private String myNextYear = "";// 下一年度
	private String myMonth = "";// 会计期
	private String myNextMonth = "";// 下一会计期
	/**
	 * Submit refuses anything but "1"; it stays empty until an enterprise lookup answers, so
	 * submit is blocked until then.
	 */
	private String myIsRatePay = "";// 是否为纳税人（0否1是）
	private String invo_code = ""; // 发票代码
	private String invo_no = ""; // 发票号码
	private String _SumText = "";
	private String _InvoiceDateText = "";
	private String checkCode = "";// 校验码
	private String invoiceType="";//增值税发票类型

	// 处理后台线程返回的结果
	class MyHandler extends Handler {
		/**
		 * Runs on the thread that created the handler, the main thread in onCreate, so worker
		 * threads and HTTP callbacks send their results here instead of touching views. The
		 * "operation" key picks the branch, and the finish, success, upload and delete branches
		 * also close the progress dialog opened by the request that sent them. The local bundle is
		 * the message data, while the intent extras are reached as CheckActivity.this.bundle.
		 */
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String operation = bundle.getString("operation");
			// finish is the save failure path; a missing or empty errmsg falls back to a generic
			// save-failed toast.
			if (operation.equals("finish")) {
				String errMsg = bundle.getString("errmsg");
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this,
						(errMsg == null || errMsg.equals("")) ? "保存失败" : errMsg, Toast.LENGTH_SHORT)
						.show();
			} else if (operation.equals("success")) {
				progressDialog.dismiss();
				// With needCallback the caller receives the picture path and the submitted JSON by
				// broadcast and this screen closes; otherwise a non-cancelable dialog lets the
				// user enter another invoice or leave.
				if (CheckActivity.this.bundle.getBoolean("needCallback")) {
					Intent i = new Intent();// 创建Intent对象
					Bundle bd = new Bundle();
					bd.putString("picPath", picPath);
					bd.putString("invoiceString", bundle.getString("invoiceString"));
					i.putExtras(bd);// 为Intent设置Extras
					i.setAction("com.talvoria.invoice.CloseReceiver");
					sendBroadcast(i);// 发送广播
					finish();
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							CheckActivity.this);
					alertDialog.setCancelable(false);
					alertDialog.setMessage("发票录入成功");
					alertDialog.setPositiveButton("再录一张",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 再录一张 starts MainActivity with CLEAR_TOP, passing on the
									// product URL and the operator and enterprise fields from this
									// screen's extras.
									Intent intent = new Intent();
									intent.setClass(CheckActivity.this,
											MainActivity.class);
		
									if (bitmap != null) {
										bitmap.recycle();
										bitmap = null;
									}
		
									Bundle bundle = new Bundle();
									bundle.putString("productURL", productURL);
									bundle.putString("operatorName",
											CheckActivity.this.bundle
													.getString("operatorName"));
									bundle.putString(
											"operatorCode",
											CheckActivity.this.bundle
													.getString("operatorCode"));
									bundle.putString(
											"enterpriseNo",
											CheckActivity.this.bundle
													.getString("enterpriseNo"));
									bundle.putString(
											"productName",
											CheckActivity.this.bundle
													.getString("productName"));
									intent.putExtras(bundle);
		
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							});
					alertDialog.setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Leaving broadcasts the same action as the callback path, but
									// without extras, before closing.
									Intent i = new Intent();// 创建Intent对象
									i.setAction("com.talvoria.invoice.CloseReceiver");
									sendBroadcast(i);// 发送广播
									finish();
								}
							});
					alertDialog.show();
				}
			} else if (operation.equals("uploadsuccess")) {
				// The button text doubles as attachment state. "删除" means an upload succeeded and
				// recordId holds its id. The click handler in insertAttachText branches on this text.
				attachAddBtn.setText("删除");
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, "附件上传成功",
						Toast.LENGTH_SHORT).show();
			} else if (operation.equals("uploadfail")) {
				// A failed upload clears the preview but leaves the button on 上传, so the user can
				// pick an image again.
				progressDialog.dismiss();
				picText.setImageURI(null);
				Toast.makeText(CheckActivity.this, "附件上传失败",
						Toast.LENGTH_SHORT).show();
			} else if ("delsuccess".equals(operation)) {
				// After deletion the id is cleared and the button returns to 上传, so a submit that
				// needs an attachment will ask for a new upload.
				progressDialog.dismiss();
				picText.setImageURI(null);
				recordId = "";
				attachAddBtn.setText("上传");
				Toast.makeText(CheckActivity.this, "附件删除成功", Toast.LENGTH_SHORT)
						.show();
			} else if ("delfailure".equals(operation)) {
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, bundle.getString("msg"),
						Toast.LENGTH_SHORT).show();
			} else if (operation.equals("getBContacts")) {
				// clear "1" comes from getContacts when the tax number did not match exactly one
				// company, and showToast is added only for zero matches after a user edit.
				// Otherwise the buyer company name, its code and the taxpayer name are filled.
				try {
					if (bundle.getString("clear") != null && bundle.getString("clear").equals("1")) {
						((EditText) mainJson.get("_BComp")).setText("");
						_BCompNo = "";
						if(bundle.getString("showToast")!=null && bundle.getString("showToast").equals("1")){
							Toast.makeText(CheckActivity.this, "该税号未在系统中维护，请检查后到PC端往来单位中维护单位信息", Toast.LENGTH_LONG).show();
						}
					}else{
						((EditText) mainJson.get("_BComp")).setText(bundle.getString("compname"));
						((EditText) mainJson.get("_RName")).setText(bundle.getString("taxpayername"));
						_BCompNo = bundle.getString("compno");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (operation.equals("getSContacts")) {
				// Seller-side twin of the branch above, filling _SComp, _SellName and _SCompNo.
				try {
					if (bundle.getString("clear") != null && bundle.getString("clear").equals("1")) {
						((EditText) mainJson.get("_SComp")).setText("");
						_SCompNo = "";
						if(bundle.getString("showToast")!=null && bundle.getString("showToast").equals("1")){
							Toast.makeText(CheckActivity.this, "该税号未在系统中维护，请检查后到PC端往来单位中维护单位信息", Toast.LENGTH_LONG).show();
						}
					}else{
						((EditText) mainJson.get("_SComp")).setText(bundle.getString("compname"));
						((EditText) mainJson.get("_SellName")).setText(bundle.getString("taxpayername"));
						_SCompNo = bundle.getString("compno");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (operation.equals("bEnterpriseInfo")) {
				// Enterprise info resets year and period to the organisation's current values and
				// recomputes the next period before filling the buyer number and name; the
				// sEnterpriseInfo branch below fills the seller fields instead.
				try {
					myYear = bundle.getString("year");
					myMonth = bundle.getString("month");
					myIsRatePay = bundle.getString("isratepay");
					_YearCode = myYear;
					_AccountMonthCode = myMonth;
					computeNextMonth();
					((EditText) mainJson.get("_RCode")).setText(bundle
							.getString("taxno"));
					((EditText) mainJson.get("_RName")).setText(bundle
							.getString("taxpayername"));
					((EditText) mainJson.get("_Year")).setText(myYear);
					((EditText) mainJson.get("_AccountMonth")).setText(myMonth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (operation.equals("sEnterpriseInfo")) {
				try {
					myYear = bundle.getString("year");
					myMonth = bundle.getString("month");
					myIsRatePay = bundle.getString("isratepay");
					_YearCode = myYear;
					_AccountMonthCode = myMonth;
					computeNextMonth();
					((EditText) mainJson.get("_SellNumber")).setText(bundle
							.getString("taxno"));
					((EditText) mainJson.get("_SellName")).setText(bundle
							.getString("taxpayername"));
					((EditText) mainJson.get("_Year")).setText(myYear);
					((EditText) mainJson.get("_AccountMonth")).setText(myMonth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created in onCreate before any request starts, because every worker and callback posts
	 * through it.
	 */
	private MyHandler myHandler;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Collects invoice code, number, date, amount and check code from whichever source the extras
	 * provide, then builds the form. trueSource extras are read directly, otherwise a recognition
	 * result is unwrapped from its _增值税发票 object, and a QR string, when present, overrides the
	 * fields it carries. initView reads the same extras again for the values it shows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fakeR must exist before any layout or view id is resolved, including the content view on
		// the next lines.
		fakeR = new NGFakeR(this);
		// The title feature has to be dropped before setContentView; Android refuses feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(fakeR.getId("layout", "invoice_check_main"));

		String qrString = "";
		String result = "";
		
		myHandler = new MyHandler();
		bundle = getIntent().getExtras();
		productURL = bundle.getString("productURL");
		qrString = bundle.getString("qrString");
		result = bundle.getString("result");
		String dataSource = bundle.getString("dataSource");
		// trueSource extras carry the invoice fields already separated, so no JSON parsing is
		// needed for them here.
		if (dataSource != null && "trueSource".equals(dataSource)){
			invo_code = bundle.getString("invoiceCode"); // 发票代码
			invo_no = bundle.getString("invoNo"); // 发票号码
			_InvoiceDateText = bundle.getString("inDate");
			_SumText = bundle.getString("Amount");
			checkCode = bundle.getString("checkCode"); // 校验码联
		}else if (result != null) {
			// Each field of the recognition result is itself a JSON string of an object whose
			// "#text" holds the value; a field that is absent parses as "{}" and ends as an empty
			// string. A parse error keeps the values read before it.
			try {
				JSONObject jsonObject = new JSONObject(
						new JSONObject(result).getString("_增值税发票"));
				JSONObject codeJsonObject = new JSONObject(
						jsonObject.has("_InvoiceCode") ? jsonObject
								.getString("_InvoiceCode") : "{}"); // 发票代码
				JSONObject noJsonObject = new JSONObject(
						jsonObject.has("_InvoiceNo") ? jsonObject
								.getString("_InvoiceNo") : "{}"); // 发票号码
				JSONObject dateJsonObject = new JSONObject(
						jsonObject.has("_InvoiceDate") ? jsonObject
								.getString("_InvoiceDate") : "{}"); // 开票日期
				JSONObject sumJsonObject = new JSONObject(
						jsonObject.has("_Sum") ? jsonObject.getString("_Sum")
								: "{}");
				JSONObject checkCodeJsonObject = new JSONObject(
						jsonObject.has("_CheckCode") ? jsonObject
								.getString("_CheckCode") : "{}"); // 校验码联

				invo_code = codeJsonObject.has("#text") ? codeJsonObject
						.getString("#text") : "";
				invo_no = noJsonObject.has("#text") ? noJsonObject
						.getString("#text") : "";
				_InvoiceDateText = dateJsonObject.has("#text") ? dateJsonObject
						.getString("#text") : "";
				// Drops the year, month and day characters, so 2024年03月05日 becomes 20240305.
				_InvoiceDateText = _InvoiceDateText.replace("年", "").replace(
						"月", "").replace("日", "");
				_SumText = sumJsonObject.has("#text") ? sumJsonObject
						.getString("#text") : "";
				checkCode = checkCodeJsonObject.has("#text") ? checkCodeJsonObject
						.getString("#text") : "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The QR string is comma separated: field 2 is the code and field 3 the number when there
		// are at least five fields, and fields 4 to 6 are amount, date and check code when there
		// are at least seven.
		if (qrString != null) {
			String[] codeArray = qrString.split(",");
			if (codeArray.length > 4) {
				invo_code = codeArray[2]; // 发票代码
				invo_no = codeArray[3]; // 发票号码
			}
			if (codeArray.length > 6) {
				_SumText = codeArray[4];
				_InvoiceDateText = codeArray[5];
				// Keeps the last six characters as the check code; a field of six characters or
				// fewer leaves the earlier value in place.
				if (codeArray[6].length() > 6) {
					checkCode = codeArray[6].substring(codeArray[6].length() - 6); // 校验码截取后6位
				}
			}
		}
		initView();
	}

	/**
	 * Builds the whole form once: resets the row maps, wires back and submit, gathers display
	 * values from the extras with later sources overriding earlier ones, starts the enterprise
	 * lookup, then appends the rows in display order, followed by the detail rows and the
	 * attachment upload. Rows register themselves in mainJson as they are built, so every later
	 * handler depends on this method having run.
	 */
	private void initView() {
		// Clearing the maps first means no keys from earlier content survive, and detail numbering
		// restarts at 1.
		detailsNo = 0;
		mainJson = new JSONObject();
		detailsJson = new JSONObject();
		detailsFocus = new JSONObject();

		ImageButton backBtn = (ImageButton) findViewById(fakeR.getId("id", "invoice_check_backbtn"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button submitBtn = (Button) findViewById(fakeR.getId("id", "submitBtn"));
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submit reads every main field, then checks the chosen codes, the amounts,
				// invoice code, number and date, the period, the tax numbers, companies, agency
				// fields and attachment in that order, stopping at the first failure with a toast.
				// Only then does it build {main, detail} and hand it to saveInvoice. A mainJson
				// key that was never registered throws into the outer catch, which only logs.
				try {
					String _InvoiceType = ((EditText) mainJson
							.get("_InvoiceType")).getText().toString();
					String _ChoiceType = ((EditText) mainJson
							.get("_ChoiceType")).getText().toString();
					String _IncomeType = ((EditText) mainJson
							.get("_IncomeType")).getText().toString();
					String _InvoiceMan = ((EditText) mainJson
							.get("_InvoiceMan")).getText().toString();
					String _InvoiceCode = ((EditText) mainJson
							.get("_InvoiceCode")).getText().toString();
					String _InvoiceNo = ((EditText) mainJson.get("_InvoiceNo"))
							.getText().toString();
					String _InvoiceDate = ((EditText) mainJson
							.get("_InvoiceDate")).getText().toString();
					String _Sum = ((EditText) mainJson.get("_Sum")).getText()
							.toString();
					String _TaxSum = ((EditText) mainJson.get("_TaxSum"))
							.getText().toString();
					String _TotalSum = ((EditText) mainJson.get("_TotalSum"))
							.getText().toString();
					String _RCode = ((EditText) mainJson.get("_RCode"))
							.getText().toString();
					String _RName = ((EditText) mainJson.get("_RName"))
							.getText().toString();
					String _SellNumber = ((EditText) mainJson
							.get("_SellNumber")).getText().toString();
					String _SellName = ((EditText) mainJson.get("_SellName"))
							.getText().toString();
					String _ActcompId = ((EditText) mainJson.get("_ActcompId"))
							.getText().toString();
					String _ActcompName = ((EditText) mainJson.get("_ActcompName"))
							.getText().toString();

					// The stored codes, not the visible text, are checked, because the text can
					// remain while the code is cleared, as after a 进项销项 switch or a rate change.
					if (_IncomeTypeCode.equals("")) {
						Toast.makeText(CheckActivity.this,
								"请选择" + ((currentChoice == 0) ? "进项类型" : "销项类型"),
								Toast.LENGTH_SHORT).show();
						return;
					} else if (_YearCode.equals("")) {
						Toast.makeText(CheckActivity.this, "请选择年度",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (_AccountMonthCode.equals("")) {
						Toast.makeText(CheckActivity.this, "请选择会计期",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (currentChoice == 0 && _StructureCode.equals("")) {
						Toast.makeText(CheckActivity.this, "请选择结构类型",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (currentChoice == 1 && _TaxItemsCode.equals("")) {
						Toast.makeText(CheckActivity.this, "请选择征税项目",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (_InvoiceManCode.equals("")) {
						Toast.makeText(CheckActivity.this, "请选择经办人",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (!myIsRatePay.equals("1")) {
						Toast.makeText(CheckActivity.this, "当前组织为非纳税组织",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (_TaxRateTotalNum < 0) {
						Toast.makeText(CheckActivity.this, "税率不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}
					float floatSum;
					try {
						floatSum = Float.parseFloat(_Sum);
					} catch (NumberFormatException e) {
						Toast.makeText(CheckActivity.this, "金额合计格式有问题",
								Toast.LENGTH_SHORT).show();
						return;
					}
					float floatTaxSum;
					try {
						floatTaxSum = Float.parseFloat(_TaxSum);
					} catch (NumberFormatException e) {
						Toast.makeText(CheckActivity.this, "税额合计格式有问题",
								Toast.LENGTH_SHORT).show();
						return;
					}
					float floatTotalSum;
					try {
						floatTotalSum = Float.parseFloat(_TotalSum);
					} catch (NumberFormatException e) {
						Toast.makeText(CheckActivity.this, "价税合计格式有问题",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Sum plus tax must equal the total to the cent, both sides rounded through
					// Math.round(x*100)/100. For 100.00, 13.00 and 113.00 both sides are 113.0,
					// while a total of 113.01 is refused.
					if (Math.round((floatSum + floatTaxSum) * 100) * 1.0f / 100 != Math
							.round(floatTotalSum * 100) * 1.0f / 100) {
						Toast.makeText(CheckActivity.this, "金额加税额不等于价税合计，请校验后再提交",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The code must take one of these shapes: ten digits with 1 in the eighth
					// place and 0 last; ten digits with 3 or 6 in the eighth place and 0 last;
					// twelve digits starting with 0 whose last two are 0 then 4, 5 or 7; or twelve
					// digits ending in 11 or 12.
					if (!checkPattern(_InvoiceCode, "^\\d{7}1\\d{1}0$")
						&& !checkPattern(_InvoiceCode, "^(\\d{7}(3|6)\\d{1}0)|(0\\d{9}0(4|5|7))")
						&& !checkPattern(_InvoiceCode, "^\\d{10}1(1|2)")) {
						Toast.makeText(CheckActivity.this, "发票代码格式有问题，请校验后再提交",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (!checkPattern(_InvoiceNo, "^\\d{8}$")) {
						Toast.makeText(CheckActivity.this, "发票号码格式有问题，请校验后再提交",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (!checkPattern(_InvoiceDate,
							"^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$")) {
						Toast.makeText(CheckActivity.this, "开票日期格式有问题，请校验后再提交",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The pattern also takes a one-digit month or day; they are padded here, so the
					// substrings below and in the payload read fixed positions 0-4, 5-7 and 8-10 of
					// YYYY年MM月DD日. A parse failure leaves these values at 0, and a 0 invoice year
					// passes the comparison below.
					_InvoiceDate = _InvoiceDate.replaceAll("(?<=[年月])(\\d)(?=[月日])", "0$1");
					int intYear = 0;
					int intMonth = 0;
					int invoiceYear = 0;
					int invoiceMonth = 0;
					try {
						intYear = Integer.parseInt(_YearCode);
						intMonth = Integer.parseInt(_AccountMonthCode);
						invoiceYear = Integer.parseInt(_InvoiceDate.substring(0, 4));
						invoiceMonth = Integer.parseInt(_InvoiceDate.substring(5, 7));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// The invoice may not be dated after the chosen period: with period 2024 and
					// 6, any date in 2024-07 or in 2025 is refused, while 2024-06-30 passes.
					if (invoiceYear > intYear || (invoiceYear == intYear && invoiceMonth > intMonth)) {
						Toast.makeText(CheckActivity.this, "开票日期应小于等于会计期",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// An empty buyer number passes only for an ordinary sales invoice;
					// validateRCode shows its own toast on refusal.
					if (!validateRCode(_RCode)) {
						return;
					}
					// A special sales invoice needs a buyer company unless the agency switch is
					// on; the seller check below mirrors this for purchases and is skipped when
					// scodeCheckEnabled is false.
					if (currentChoice == 1
							&& currentInvoice == 0 && "".equals(_BCompNo) && !switchBtn.isChecked()) {
						Toast.makeText(CheckActivity.this, "请选择往来单位",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (!validateSCode(_SellNumber)) {
						return;
					}
					if (currentChoice == 0
							&& scodeCheckEnabled
							&& "".equals(_SCompNo) && !switchBtn.isChecked()) {
						Toast.makeText(CheckActivity.this, "请选择往来单位",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// With the agency switch on, its code and name both become required, standing
					// in for the company requirements above.
					if (switchBtn.isChecked()){
						if(_ActcompId.isEmpty()){
							Toast.makeText(CheckActivity.this, "机构代码不能为空",
									Toast.LENGTH_SHORT).show();
							return;
						}
						if(_ActcompName.isEmpty()){
							Toast.makeText(CheckActivity.this, "机构名称不能为空",
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// needAttachment comes from the intent; recordId is non-empty only after a
					// successful upload, so an upload still running also blocks submit.
					if (bundle.getBoolean("needAttachment")
							&& "".equals(recordId)) {
						Toast.makeText(CheckActivity.this, "请先上传附件",
								Toast.LENGTH_SHORT).show();
						return;
					}
					JSONArray detailData = new JSONArray();

					// Row numbers start at 1 and may have gaps from deleted rows, which the has()
					// check skips.
					for (int i = 1; i <= detailsNo; i++) {
						if (detailsJson.has("" + i)) {
							Float floatDetailQty = 0f;
							Float floatDetailMoney = 0f;
							Float floatDetailTaxRate = 0f;
							Float floatDetailTax = 0f;

							String _DetailName = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Name"))
									.getText().toString();
							String _DetailSize = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Size"))
									.getText().toString();
							String _DetailUnit = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Unit"))
									.getText().toString();
							String _DetailQty = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Qty"))
									.getText().toString();
							String _DetailPrice = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Price"))
									.getText().toString();
							String _DetailMoney = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Money"))
									.getText().toString();
							// Units longer than ten characters are refused. Quantity and amount
							// may be empty and are then sent as empty strings, but when given they
							// must parse as floats; rate and tax must always parse, so an empty
							// rate or tax stops submit.
							if (_DetailUnit.length() > 10) {
								Toast.makeText(CheckActivity.this,
										"明细单位长度不能超过10位", Toast.LENGTH_SHORT)
										.show();
								return;
							}

							if (!"".equals(_DetailQty)) {
								try {
									floatDetailQty = Float
											.parseFloat(_DetailQty);
								} catch (NumberFormatException e) {
									Toast.makeText(CheckActivity.this,
											"明细数量不为空时必须为浮点数",
											Toast.LENGTH_SHORT).show();
									return;
								}
							}
							if (!"".equals(_DetailMoney)) {
								try {
									floatDetailMoney = Float
											.parseFloat(_DetailMoney);
								} catch (NumberFormatException e) {
									Toast.makeText(CheckActivity.this,
											"明细金额格式有问题", Toast.LENGTH_SHORT)
											.show();
									return;
								}
							}
							String _DetailTaxRate = ((EditText) detailsJson
									.getJSONObject("" + i).get("_TaxRate"))
									.getText().toString();
							// The rate may carry a percent sign; "13%" and "13" both become 0.13.
							try {
								floatDetailTaxRate = Float
										.valueOf(_DetailTaxRate.replace("%", ""))
										/ 100;
							} catch (NumberFormatException e) {
								Toast.makeText(CheckActivity.this, "明细税率格式有问题",
										Toast.LENGTH_SHORT).show();
								return;
							}
							String _DetailTax = ((EditText) detailsJson
									.getJSONObject("" + i).get("_Tax"))
									.getText().toString();
							try {
								floatDetailTax = Float
										.parseFloat(_DetailTax);
							} catch (NumberFormatException e) {
								Toast.makeText(CheckActivity.this, "明细税额格式有问题",
										Toast.LENGTH_SHORT).show();
								return;
							}
							
							// Quantity, price, amount and tax are sent as the typed strings; only
							// taxrate is sent as the parsed fraction.
							JSONObject detailJson = new JSONObject();
							detailJson.put("name", _DetailName);
							detailJson.put("specmodels", _DetailSize);
							detailJson.put("unit", _DetailUnit);
							detailJson.put("quantity", _DetailQty);
							detailJson.put("price", _DetailPrice);
							detailJson.put("taxrate", floatDetailTaxRate);
							detailJson.put("taxbill", _DetailTax);
							detailJson.put("amount", _DetailMoney);

							detailData.put(detailJson);
						}
					}

					JSONObject mainObj = new JSONObject();
					mainObj.put("totalamount", _Sum); // 金额合计
					mainObj.put("totalat", _TotalSum); // 价税合计
					mainObj.put("invoicecode", _InvoiceCode); // 发票代码
					// Reads fixed positions of the padded YYYY年MM月DD日 text, so 2024年03月05日 is sent
					// as 2024-03-05.
					mainObj.put("billdate", _InvoiceDate.substring(0, 4) + "-"
							+ _InvoiceDate.substring(5, 7) + "-"
							+ _InvoiceDate.substring(8, 10)); // 开票日期
					mainObj.put("invoiceno", _InvoiceNo); // 发票号码
					mainObj.put("transactor", _InvoiceManCode); // 经办人
					mainObj.put("invoproj", _InvoProjCode); // 记账项目
					mainObj.put("account_ocode", _InvoOrgCode); // 记账组织
					mainObj.put("billnum", ((EditText) mainJson.get("_InvoBillnum")).getText().toString()); // 外经证
					mainObj.put("bcompno", _BCompNo); // 往来单位
					mainObj.put("btaxpayerno", _RCode); // 购方税号
					mainObj.put("totaltax", _TaxSum); // 税额合计
					// The flag is inverted against currentChoice: purchase (0) is sent as 1 and
					// sales as 0. The list URLs in insertTypeText use the same mapping.
					mainObj.put("bill_type", (currentChoice == 0) ? 1 : 0); // 进项销项标志
					mainObj.put("inputtype", _IncomeTypeCode); // 进项类型
					// A special invoice (currentInvoice 0) is sent as "001", an ordinary one as
					// "002".
					mainObj.put("invo_type", (currentInvoice == 0) ? "001" : "002"); // 发票类型
					mainObj.put("actcomp", _ActcompName); // 机构名称
					mainObj.put("actcompcode", _ActcompId); // 机构代码
					mainObj.put("actflag", switchBtn.isChecked()?"1":"0"); // 是否使用机构
					// A voided invoice ('Y') is sent with invostatus "0", any other status with
					// "1".
					mainObj.put("invostatus", "Y".equals(_Zfbz)?"0":"1"); // 发票状态    # 是否作废
					mainObj.put("contractno", _InvoicePactCode); // 合同
					mainObj.put("scompno", _SCompNo); // 往来单位
					mainObj.put("staxpayerno", _SellNumber); // 销方税号
					mainObj.put("year", _YearCode); // 年度
					mainObj.put("invoicemon", _AccountMonthCode); // 会计期
					mainObj.put("taxitems", _TaxItemsCode); // 征税项目			
					mainObj.put("inputtypestructure", _StructureCode); // 结构类型					
					mainObj.put("taxrate", _TaxRateTotalNum); // 税率
					mainObj.put("ciphertext1", new String(Base64.encode("".getBytes(), Base64.DEFAULT)));
					mainObj.put("ciphertext2", new String(Base64.encode("".getBytes(), Base64.DEFAULT)));
					mainObj.put("ciphertext3", new String(Base64.encode("".getBytes(), Base64.DEFAULT)));
					mainObj.put("ciphertext4", new String(Base64.encode("".getBytes(), Base64.DEFAULT)));
					mainObj.put("is_verif", 1); // 是否已认证			
					mainObj.put("checkcode", checkCode); // 校验码			
					// taxpayername is always taken from the seller-name field, whichever direction
					// is chosen.
					mainObj.put("taxpayername", ((EditText) mainJson.get("_SellName")).getText().toString()); // 销方名称		
					
					JSONObject jo = new JSONObject();
					jo.put("main", mainObj);
					jo.put("detail", detailData);
					// The payload carries the main object and the detail array; saveInvoice sends
					// it as a single string field.
					saveInvoice(jo.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Display values start empty and are overwritten in a fixed order: recognition result,
		// then QR string, then trueSource invoiceData, then the explicit taxes, havemoney and
		// company extras, so for each field the latest source that sets it wins.
		Intent intent = getIntent();
		JSONArray totalArray = new JSONArray();
		bitmap = null;
		String docInvoiceCode  = "";
		String docInvoiceNo  = "";
		String docInvoiceDate  = "";
		String docInvoiceType  = "";
		String docBuyerId  = "";
		String docBuyerTitle  = "";
		String docSellerId  = "";
		String docSellerTitle  = "";
		String docSumText  = "";
		String docTaxSum  = "";
		String docTotalSum  = "";
		String docTaxRate  = "";
		String docIsActcomp  = "";
		String docActcompNo  = "";
		String docActcompTitle  = "";

		String dataSource = "";
		String actcompName ="";
		String actcompId ="";
		String isactcomp = "";
		if (intent != null) {
			bundle = intent.getExtras();
			productName = bundle.getString("productName");
			productURL = bundle.getString("productURL");
			picPath = bundle.getString("path");
			// The handling person's code defaults to the logged-in operator; the matching visible
			// name is passed when the row is built below.
			_InvoiceManCode = bundle.getString("operatorCode"); // 默认当前用户
			String result = bundle.getString("result");
			String qrString = bundle.getString("qrString");
			String[] codeArray = { };
			dataSource = bundle.getString("dataSource");
			if (qrString != null && qrString != "") {
				codeArray = qrString.split(",");
				if (qrString != null && qrString != "") {
					codeArray = qrString.split(",");
				}
			}
			// A status of failure shows the server's errMsg and parsing still continues; a result
			// with no status key throws at this check and leaves all its fields empty.
			if (result != null) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if("failure".equals(resultJson.getString("status"))){
						Toast.makeText(CheckActivity.this, resultJson.getString("errMsg"),
										Toast.LENGTH_SHORT).show();
					}
					JSONObject jsonObject = new JSONObject(
							resultJson.getString("_增值税发票"));
					JSONObject codeJsonObject = new JSONObject(
							jsonObject.has("_InvoiceCode") ? jsonObject
									.getString("_InvoiceCode") : "{}"); // 发票代码
					JSONObject noJsonObject = new JSONObject(
							jsonObject.has("_InvoiceNo") ? jsonObject
									.getString("_InvoiceNo") : "{}"); // 发票号码
					JSONObject dateJsonObject = new JSONObject(
							jsonObject.has("_InvoiceDate") ? jsonObject
									.getString("_InvoiceDate") : "{}"); // 开票日期
					JSONObject rCodeJsonObject = new JSONObject(
							jsonObject.has("_RCode") ? jsonObject
									.getString("_RCode") : "{}"); // 购方税号
					JSONObject rNameJsonObject = new JSONObject(
							jsonObject.has("_RName") ? jsonObject
									.getString("_RName") : "{}"); // 购方名称
					JSONObject sellNumberJsonObject = new JSONObject(
							jsonObject.has("_SellNumber") ? jsonObject
									.getString("_SellNumber") : "{}");
					JSONObject sellNameJsonObject = new JSONObject(
							jsonObject.has("_SellName") ? jsonObject
									.getString("_SellName") : "{}");
					JSONObject sumJsonObject = new JSONObject(
							jsonObject.has("_Sum") ? jsonObject
									.getString("_Sum") : "{}");
					JSONObject taxsumJsonObject = new JSONObject(
							jsonObject.has("_TaxSum") ? jsonObject
									.getString("_TaxSum") : "{}");
					JSONObject totalsumJsonObject = new JSONObject(
							jsonObject.has("_TotalSum") ? jsonObject
									.getString("_TotalSum") : "{}");
					JSONObject taxRateTotalJsonObject = new JSONObject(
							jsonObject.has("_TaxRateTotal") ? jsonObject
									.getString("_TaxRateTotal") : "{}");
					JSONObject actcompFlagJson = new JSONObject(
							jsonObject.has("_ActcompFlag") ? jsonObject
									.getString("_ActcompFlag") : "{}");
					JSONObject actcompIdJson = new JSONObject(
							jsonObject.has("_ActcompId") ? jsonObject
									.getString("_ActcompId") : "{}");
					JSONObject actcompNameJson = new JSONObject(
							jsonObject.has("_ActcompName") ? jsonObject
									.getString("_ActcompName") : "{}");
					JSONObject cipherText1Json = new JSONObject(
							jsonObject.has("_CipherText1") ? jsonObject
									.getString("_CipherText1") : "{}");
					JSONObject cipherText2Json = new JSONObject(
							jsonObject.has("_CipherText2") ? jsonObject
									.getString("_CipherText2") : "{}");
					JSONObject cipherText3Json = new JSONObject(
							jsonObject.has("_CipherText3") ? jsonObject
									.getString("_CipherText3") : "{}");
					JSONObject cipherText4Json = new JSONObject(
							jsonObject.has("_CipherText4") ? jsonObject
									.getString("_CipherText4") : "{}");
					JSONArray tableArray = new JSONArray(
							jsonObject.has("_Table") ? jsonObject
									.getString("_Table") : "[]");
					docInvoiceCode = codeJsonObject.has("#text") ? codeJsonObject
							.getString("#text") : "";
					docInvoiceNo = noJsonObject.has("#text") ? noJsonObject
							.getString("#text") : "";
					docInvoiceDate = dateJsonObject.has("#text") ? dateJsonObject
							.getString("#text") : "";
					docBuyerId = rCodeJsonObject.has("#text") ? rCodeJsonObject
							.getString("#text") : "";
					// Both tax numbers are remembered as the last handled values, so later focus
					// changes only trigger lookups on real edits; a well-formed number also starts
					// a company lookup for the side that matches currentChoice.
					_RCodeNo = docBuyerId;
					if (Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$").matcher(_RCodeNo).matches()) {
						if (currentChoice == 1) {
							getContacts("getBContacts", _RCodeNo, false);
						}
					}
					docBuyerTitle = rNameJsonObject.has("#text") ? rNameJsonObject
							.getString("#text") : "";
					docSellerId = sellNumberJsonObject.has("#text") ? sellNumberJsonObject
							.getString("#text") : "";
					_SellNumberNo = docSellerId;
					if (Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$").matcher(_SellNumberNo).matches()) {
						if (currentChoice == 0) {
							getContacts("getSContacts", _SellNumberNo, false);
						}
					}
					docSellerTitle = sellNameJsonObject.has("#text") ? sellNameJsonObject
							.getString("#text") : "";
					docSumText = sumJsonObject.has("#text") ? sumJsonObject
							.getString("#text") : "";
					docTaxSum = taxsumJsonObject.has("#text") ? taxsumJsonObject
							.getString("#text") : "";
					docTotalSum = totalsumJsonObject.has("#text") ? totalsumJsonObject
							.getString("#text") : "";
					docTaxRate = taxRateTotalJsonObject.has("#text") ? taxRateTotalJsonObject
							.getString("#text") : "";
					docIsActcomp = actcompFlagJson.has("#text") ? actcompFlagJson
							.getString("#text") : "";
					docActcompNo = actcompIdJson.has("#text") ? actcompIdJson
							.getString("#text") : "";
					docActcompTitle = actcompNameJson.has("#text") ? actcompNameJson
							.getString("#text") : "";

					// A rate such as "13%" is stored as 0.13; unparsable text blanks the displayed
					// rate and leaves the stored rate at -1.
					try{
						_TaxRateTotalNum = Float.valueOf(docTaxRate
								.replace("%", "")) / 100;
					} catch (NumberFormatException ex) {
						docTaxRate = "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A QR string with at least six fields overrides code, number, date and one amount.
			// Field 1 selects the amount target: "04" fills the total and "01" the pre-tax sum.
			// Field 5 is read as yyyyMMdd, so 20240305 becomes 2024年03月05日.
			if (codeArray.length > 5) {
				docInvoiceCode = codeArray[2]; // 发票代码
				docInvoiceNo = codeArray[3]; // 发票号码

				if ("04".equals(codeArray[1])) {
					docTotalSum = codeArray[4];
				} else if ("01".equals(codeArray[1])) {
					docSumText = codeArray[4];
				}
				docInvoiceDate = codeArray[5].substring(0, 4) + "年"
						+ codeArray[5].substring(4, 6) + "月"
						+ codeArray[5].substring(6, 8) + "日";
			}
			//获取增值税发票信息
			if (dataSource != null && "trueSource".equals(dataSource)) {
				// invoiceData overrides code, number and date, both parties, the void flag, the
				// three amounts and the invoice type; kprq is read as yyyyMMdd. A key that is
				// absent throws and keeps the values set before it in this block.
				try {
					String invoiceData = bundle.getString("invoiceData");
					JSONObject dataJson = new JSONObject(invoiceData);
					docInvoiceCode = dataJson.getString("fpdm");
					docInvoiceNo = dataJson.getString("fphm");
					docInvoiceDate = dataJson.getString("kprq").substring(0, 4) + "年"
								+ dataJson.getString("kprq").substring(4, 6) + "月"
								+ dataJson.getString("kprq").substring(6, 8) + "日";
					docBuyerId = dataJson.getString("gfsh");
					docBuyerTitle = dataJson.getString("gfmc");
					docSellerId = dataJson.getString("xfsh");
					docSellerTitle = dataJson.getString("xfmc");
					_Zfbz = dataJson.getString("zfbz");
					docSumText = dataJson.getString("je");//发票金额
					docTaxSum = dataJson.getString("se");//发票税额
					docTotalSum = dataJson.getString("hjje");//合计金额
					docInvoiceType = dataJson.getString("fpzl");//发票类型
					// Percent rate from tax divided by amount, rounded by rint to a whole number
					// and shown with two decimals. Amount 100 and tax 13 give "13.00". Only the
					// text is set here; _TaxRateTotalNum stays -1 until the rate field loses focus,
					// amount or tax is recomputed, or the structure row is opened.
					docTaxRate = new DecimalFormat("0.00").format(Math.rint((Float.parseFloat(docTaxSum) / Float.parseFloat(docSumText)) * 100));//税率
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 获取当前组织信息
			if (currentChoice == 0) {
				// Purchases look up the organisation by buyer number, sales by seller number.
				// currentChoice still holds its initial 0 here, so the buyer side is used; the
				// reply is handled on the main thread after this method returns, when all rows
				// below exist.
				getEnterpriseInfo("bEnterpriseInfo", _RCodeNo);
			} else {
				getEnterpriseInfo("sEnterpriseInfo", _SellNumberNo);
			}
			// Explicit extras win over every parsed source for tax, total and both parties.
			if (bundle.getString("taxes") != null) {
				docTaxSum = bundle.getString("taxes");
			}
			if (bundle.getString("havemoney") != null) {
				docTotalSum = bundle.getString("havemoney");
			}
			if (bundle.getString("own_comptax") != null) {
				docBuyerId = bundle.getString("own_comptax");
			}
			if (bundle.getString("own_compname") != null) {
				docBuyerTitle = bundle.getString("own_compname");
			}
			if (bundle.getString("sell_comptax") != null) {
				docSellerId = bundle.getString("sell_comptax");
			}
			if (bundle.getString("sell_compname") != null) {
				docSellerTitle = bundle.getString("sell_compname");
			}
			//机构开票
			actcompName = docActcompTitle;
			actcompId = docActcompNo;
			isactcomp = docIsActcomp;
			// A seller number containing DK turns the agency switch on and moves the seller number
			// and name into the agency code and name, leaving the seller fields empty.
			if(docSellerId.indexOf("DK")>=0){
				isactcomp = "1";
				actcompName = docSellerTitle;
				actcompId = docSellerId;
				docSellerTitle = "";
				docSellerId = "";
			}
		}

		bitmapWidth = 1;
		bitmapHeight = 0;

		invoiceWidth = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();

		invoiceHeight = invoiceWidth * bitmapHeight / bitmapWidth;

		invoiceContent = (LinearLayout) findViewById(fakeR.getId("id",
				"invoiceContent"));
		LinearLayout root = ((LinearLayout) findViewById(fakeR.getId("id",
				"root_layout")));
		// Layout changes of the root drive onLayoutChange, which finishes edits in the field that
		// still has focus.
		root.addOnLayoutChangeListener(this);
		// Only invoice type "04" starts as ordinary; anything else, including no type at all,
		// starts as special.
		currentInvoice = docInvoiceType.equals("04") ? 1 : 0;
		insertTypeText("发票类型", docInvoiceType.equals("04") ? "增值税普通发票" : "增值税专用发票",
				"_InvoiceType", new String[] { "增值税专用发票", "增值税普通发票" });
		// Rows are appended in this order, which is also their screen order. Year and period start
		// empty with no fixed choices; their dialogs use the values from the enterprise lookup.
		insertTypeText("进项销项", "进项发票", "_ChoiceType", new String[] {
				"进项发票", "销项发票" });
		addShowView("发票状态", _Zfbz.equals("Y") ? "作废" : "正常");
		insertTypeText("年度", "", "_Year", new String[] {});
		insertTypeText("会计期", "", "_AccountMonth", new String[] {});
		// The structure URL carries action=inputtypestructure; the click handler switches it to
		// taxitems for sales.
		insertTypeText("结构类型", "", "_Structure", productURL
				+ "/rest/api/attachment/baseinfo/Get?action=inputtypestructure&pagesize=15", "name","code");
		insertTypeText("进项类型", "", "_IncomeType", productURL
				+ "/rest/api/attachment/baseinfo/Get?action=intypeorouttype&pagesize=15",
				"type_name", "invo_type");
		insertTypeText("经办人", bundle.getString("operatorName"),
				"_InvoiceMan", productURL
						+ "/rest/api/attachment/baseinfo/Get?action=operator&pagesize=15","cname", "cno");
		insertTypeText("项目", "", "_InvoProj", productURL
				+ "/rest/api/attachment/baseinfo/Get?action=project&pagesize=15","project_name", "pc");
		insertTypeText("记账组织", "", "_InvoOrg", productURL
				+ "/rest/api/attachment/baseinfo/Get?action=projectficode&pagesize=15","oname", "ocode");
		// The external permit row starts hidden and read-only; the project pick and the 进项销项
		// switch change its text and visibility.
		insertEditText("外经证:", "", 86, 0, "_InvoBillnum", 0, 20);
		// For product i6Pmi1 no contract row is built, so mainJson has no _InvoicePact key and
		// reads of it throw into their catch blocks.
		if (!productName.equals("i6Pmi1")) {
			insertTypeText("合同", "", "_InvoicePact", productURL
					+ "/rest/api/attachment/baseinfo/Get?action=contract&pagesize=15",
					"title", "bill_no");
		}
		insertEditText("发票代码", docInvoiceCode, 86, 0, "_InvoiceCode", 0, 20);
		insertEditText("发票号码", docInvoiceNo, 880, 0, "_InvoiceNo", 0, 20);
		insertEditText("开票日期", docInvoiceDate, 910, 70, "_InvoiceDate", 0, 20);
		insertAttachText("附件", 910, 70, 0, 20);
		insertEditText("金额合计", docSumText, 870, 420, "_Sum", 0, 20);
		insertEditText("税额合计", docTaxSum, 900, 420, "_TaxSum", 0, 20);
		insertEditText("价税合计", docTotalSum, 900, 450, "_TotalSum", 0, 20);
		// The rate field shows a whole percent without the sign, matching how its focus handler
		// divides by 100.
		insertEditText("税率(%)", docTaxRate.replace("%", ""), 900, 450, "_TaxRateTotal", 0, 20);
		insertEditText("购方税号", docBuyerId, 98, 120, "_RCode", 0, 20);
		insertEditText("购方名称", docBuyerTitle, 92, 100, "_RName", 0, 20);
		insertTypeText("往来单位", "", "_BComp", productURL+ "/rest/api/attachment/baseinfo/Get?action=contacts&pagesize=15","compname", "compno");
		// The buyer company row starts hidden because the form starts on purchase, where the
		// seller company is chosen; the 进项销项 dialog swaps the two rows.
		try{
			((LinearLayout) ((EditText) mainJson.get("_BComp")).getParent()).setVisibility(View.GONE);
		}catch(Exception e){
			e.printStackTrace();
		}
		insertEditText("销方税号", docSellerId, 98, 520, "_SellNumber", 0, 20);
		insertEditText("销方名称", docSellerTitle, 92, 500, "_SellName", 0, 20);
		insertTypeText("往来单位", "", "_SComp", productURL+ "/rest/api/attachment/baseinfo/Get?action=contacts&pagesize=15","compname", "compno");
		//机构开票
		insertToggleButton("代开发票",isactcomp.equals("1")?true:false,actcompId,actcompName);
		// 添加发票明细
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, 20, 0, 20);
		Button addContentBtn = new Button(this);
		addContentBtn.setText("增加明细");
		addContentBtn.setTextColor(Color.rgb(0, 0, 0));
		addContentBtn.setBackgroundColor(Color.WHITE);
		// Each tap appends an empty row with the next number; the template gives every field an
		// empty object, so all inputs start blank.
		addContentBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					insertTable(
							new JSONObject(
									"{\"_Name\":{},\"_Size\":{},\"_Unit\":{},\"_Qty\":{},\"_Price\":{},\"_Money\":{},\"_TaxRate\":{},\"_Tax\":{}}"),
							++detailsNo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		// The add button has to be the last child: insertTable inserts each detail block at
		// childCount - 1, just above it.
		invoiceContent.addView(addContentBtn, contentParams);
		
		//增值税发票添加多明细
		if (dataSource != null && "trueSource".equals(dataSource)) {
			// invoiceData's invoiceList becomes one detail row per entry. The literal text "null"
			// from the server is shown as empty, and slv is a fraction shown as a percent with two
			// decimals, so 0.13 becomes 13.00.
			try {
				String invoiceData = bundle.getString("invoiceData");
				JSONObject dataJson = new JSONObject(invoiceData);
				JSONArray invoiceList = dataJson.getJSONArray("invoiceList");
				
				for (int i = 0; i < invoiceList.length(); i++) {
					JSONObject tempJson = new JSONObject();
					JSONObject detailJsonObject = invoiceList.getJSONObject(i);
					String _DetailName = "null".equals(detailJsonObject.getString("spmc")) ? ""
								: detailJsonObject.getString("spmc"); // 商品名称
					String _DetailSize = "null".equals(detailJsonObject.getString("ggxh")) ? ""
								: detailJsonObject.getString("ggxh"); // 规格型号
					String _DetailUnit = "null".equals(detailJsonObject.getString("jldw")) ? ""
								: detailJsonObject.getString("jldw"); // 计量单位
					String _DetailQty = "null".equals(detailJsonObject.getString("spsl")) ? ""
								: detailJsonObject.getString("spsl"); // 商品数量
					String _DetailPrice = "null".equals(detailJsonObject.getString("dj")) ? ""
								: detailJsonObject.getString("dj"); // 商品单价
					String _DetailMoney = "null".equals(detailJsonObject.getString("je")) ? ""
								: detailJsonObject.getString("je"); // 商品金额
					String _DetailTaxRate = "null".equals(detailJsonObject.getString("slv")) ? ""
								: new DecimalFormat("0.00").format((Float.parseFloat(detailJsonObject.getString("slv"))*100)); // 税率
					
					String _DetailTax = "null".equals(detailJsonObject.getString("se")) ? ""
								: detailJsonObject.getString("se"); // 商品税额

					// insertTable expects each field wrapped as {"#text": value}, the same shape
					// the recognition result uses.
					JSONObject nameObj = new JSONObject();
					nameObj.put("#text", _DetailName);
					tempJson.put("_Name", nameObj);
					
					JSONObject sizeObj = new JSONObject();
					sizeObj.put("#text", _DetailSize);
					tempJson.put("_Size", sizeObj);
					
					JSONObject unitObj = new JSONObject();
					unitObj.put("#text", _DetailUnit);
					tempJson.put("_Unit", unitObj);
					
					JSONObject qtyObj = new JSONObject();
					qtyObj.put("#text", _DetailQty);
					tempJson.put("_Qty", qtyObj);
					
					JSONObject priceObj = new JSONObject();
					priceObj.put("#text", _DetailPrice);
					tempJson.put("_Price", priceObj);
					
					JSONObject moneyObj = new JSONObject();
					moneyObj.put("#text", _DetailMoney);
					tempJson.put("_Money", moneyObj);
					
					JSONObject taxRateObj = new JSONObject();
					taxRateObj.put("#text", _DetailTaxRate);
					tempJson.put("_TaxRate", taxRateObj);
					
					JSONObject taxObj = new JSONObject();
					taxObj.put("#text", _DetailTax);
					tempJson.put("_Tax", taxObj);
					
					// detailsNo is bumped before each call, so listed rows are numbered after any
					// rows that already exist.
					insertTable(tempJson, ++detailsNo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// An attachment path from the intent is previewed and uploaded at once, before the user
		// touches anything.
		if (!"".equals(picPath) && picPath != null) {
			picText.setImageURI(Uri.fromFile(new File(picPath)));
			uploadAttach();
		}
	}

	/**
	 * matches() requires the whole string to match, so each pattern behaves as anchored at both
	 * ends.
	 */
	private boolean checkPattern(String str, String pattern) {
		return Pattern.compile(pattern).matcher(str).matches();
	}

	/**
	 * Shared by upload, delete and save; each request replaces it, and the handler dismisses
	 * whichever one is current.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Asks the server to delete the attachment identified by recordId. The dialog cannot be
	 * cancelled, and every outcome, including network failure, a reply without status and
	 * unparsable JSON, ends as delsuccess or delfailure so the dialog is dismissed.
	 */
	private void delAttach() {
		progressDialog = ProgressDialog.show(CheckActivity.this, null, "正在删除", true,
				false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The session cookie comes from SharedPreferencesUtils, unlike the multipart
					// upload, which reads the WebView cookie store.
					String cookie = SharedPreferencesUtils.getInstance().getValue(CheckActivity.this, "cookie", "");
					JSONObject param = new JSONObject();
					param.put("action", "delattach");
					param.put("id", recordId);
					HttpUtil.sendPostRequestWithCookie(productURL
									+ "/rest/api/gfi/invoice/Post", param,
									cookie, new Callback() {
										@Override
										public void onFailure(
												@NotNull Call call,
												@NotNull IOException e) {
											Message msg = myHandler.obtainMessage();
											Bundle b = new Bundle();
											b.putString("operation", "delfailure");
											b.putString("msg", "删除失败");
											msg.setData(b);
											myHandler.sendMessage(msg);
										}

										@Override
										public void onResponse(
												@NotNull Call call,
												@NotNull Response response)
												throws IOException {
											try {
												String strResult = response
														.body().string();
												JSONObject resultJson = new JSONObject(
														strResult);
												Message msg = myHandler
														.obtainMessage();
												Bundle b = new Bundle();
												// Only status "success" counts; any other status
												// passes the server's msg through, and a reply with
												// no status uses a fixed message.
												if (resultJson.has("status")) {
													if (resultJson.getString(
															"status").equals(
															"success")) {
														b.putString("operation",
																"delsuccess");
													} else {
														b.putString("operation",
																"delfailure");
														b.putString(
																"msg",
																resultJson
																		.getString("msg"));
													}
												} else {
													b.putString("operation",
															"delfailure");
													b.putString("msg", "删除失败");
												}

												msg.setData(b);
												myHandler.sendMessage(msg);

											} catch (JSONException e) {
												e.printStackTrace();
												Message msg = myHandler
														.obtainMessage();
												Bundle b = new Bundle();
												b.putString("operation",
														"delfailure");
												b.putString("msg", "删除失败");
												msg.setData(b);
												myHandler.sendMessage(msg);
											}
										}
									});
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("operation", "delfailure");
					b.putString("msg", "删除失败");
					msg.setData(b);
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Uploads the picture at picPath as a hand-built multipart/form-data POST on a worker thread,
	 * then reports uploadsuccess after storing the new id in recordId, or uploadfail. Any
	 * exception, including a null or unreadable path, ends as uploadfail, which clears the
	 * preview.
	 */
	private void uploadAttach() {
		progressDialog = ProgressDialog.show(CheckActivity.this, null, "正在上传",
				true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The boundary must not occur in the file bytes; the Content-Type header, the
					// part opening and the closing line are all built from it.
					String BOUNDARY = "+++++"; // 边界标识
					String PREFIX = "--", LINE_END = "\r\n";
					String CONTENT_TYPE = "multipart/form-data"; // 内容类型
					String urlStr = productURL
							+ "/rest/api/gfi/invoice/Post?action=savefapiaoattach";

					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false); // 不允许使用缓存
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Content-Type", CONTENT_TYPE
							+ ";boundary=" + BOUNDARY);
					// The cookie is looked up for the upload URL in the WebView cookie store and
					// sent only when one exists.
					String myCookie = CookieManager.getInstance().getCookie(
							urlStr);
					if (myCookie != null) {
						conn.setRequestProperty("Cookie", myCookie);
					}

					StringBuilder sb = null;

					DataOutputStream dos = new DataOutputStream(
							conn.getOutputStream());
					sb = new StringBuilder();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(LINE_END);
					// The part header uses the last path segment as filename and is followed by a
					// blank line before the raw bytes.
					sb.append("Content-Disposition: form-data; name=\"file\";filename=\""
							+ picPath.substring(picPath.lastIndexOf("/") + 1)
							+ "\"" + LINE_END);
					sb.append("Content-Type: image/jpeg" + LINE_END); // 此处的ContentType不同于请求头中Content-Type
					sb.append(LINE_END);

					dos.writeBytes(sb.toString());

					// The file is copied in 1024-byte chunks, then the part is closed with CRLF
					// and the final boundary ending in --.
					InputStream is = new FileInputStream(picPath);
					byte[] bytes = new byte[1024];
					int len = 0;
					while ((len = is.read(bytes)) != -1)
					{
						dos.write(bytes, 0, len);
					}
					dos.writeBytes(LINE_END);
					dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
					is.close();
					dos.flush();

					// Reading the response completes the exchange; each byte is appended as one
					// char before the text is parsed as JSON.
					InputStream inputStream = conn.getInputStream(); // 获取响应流
					StringBuffer response = new StringBuffer();
					int ch = 0;
					while ((ch = inputStream.read()) != -1) {
						response.append((char) ch);
					}

					dos.close();

					Message msg = myHandler.obtainMessage();
					Bundle b = new Bundle();
					JSONObject saveJson = new JSONObject(response.toString());
					if (saveJson.has("status")) {
						if (saveJson.getString("status").equals("success")) {
							b.putString("operation", "uploadsuccess");
							// recordId is written here on the worker thread before the message is
							// sent, so the handler and a later submit see the new id.
							recordId = saveJson.getString("id");
						} else {
							b.putString("operation", "uploadfail");
						}
					} else {
						b.putString("operation", "uploadfail");
					}
					msg.setData(b);
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = myHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("operation", "uploadfail");
					msg.setData(b);
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Posts the submit JSON as the json field with action getfapiao on a worker thread. Success
	 * forwards invoiceString so the handler can broadcast it; every failure path, whether network,
	 * status or parse, sends finish, carrying errmsg only when the server gave one.
	 */
	private void saveInvoice(String invoiceString) {
		progressDialog = ProgressDialog.show(CheckActivity.this, null, "正在提交",
				true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					System.out.println("getfapiao:"+invoiceString);
					String cookie = SharedPreferencesUtils.getInstance().getValue(CheckActivity.this, "cookie", "");
					JSONObject param = new JSONObject();
					param.put("is_verif", 0);
					param.put("action", "getfapiao");
					// guid ties the saved invoice to the uploaded attachment; it is empty when
					// nothing was uploaded.
					param.put("guid", recordId);
					param.put("json", invoiceString);
					HttpUtil.sendPostRequestWithCookie(productURL
									+ "/rest/api/gfi/invoice/Post", param,
									cookie, new Callback() {
										@Override
										public void onFailure(
												@NotNull Call call,
												@NotNull IOException e) {
											Message msg = myHandler.obtainMessage();
											Bundle b = new Bundle();
											b.putString("operation", "finish");
											msg.setData(b);
											myHandler.sendMessage(msg);
										}

										@Override
										public void onResponse(
												@NotNull Call call,
												@NotNull Response response)
												throws IOException {
											try {
												String strResult = response
														.body().string();
												JSONObject resultJson = new JSONObject(
														strResult);
												Message msg = myHandler
														.obtainMessage();
												Bundle b = new Bundle();
												if(resultJson.has("status")){
													if (resultJson.getString(
															"status").equals(
															"success")) {
														b.putString("operation",
																"success");
														b.putString("invoiceString", invoiceString);
													} else {
														b.putString("operation",
																"finish");
														b.putString("errmsg",
																resultJson
																		.getString("errmsg"));
													}
												} else {
													b.putString("operation", "finish");
												}
												msg.setData(b);
												myHandler.sendMessage(msg);
											} catch (JSONException e) {
												e.printStackTrace();
												Message msg = myHandler
														.obtainMessage();
												Bundle b = new Bundle();
												b.putString("operation",
														"finish");
												msg.setData(b);
												myHandler.sendMessage(msg);
											}
										}
									});
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("operation", "finish");
					msg.setData(b);
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	private LinearLayout orgLayout;
	/**
	 * Created by insertToggleButton during initView; submit and validateSCode read it.
	 */
	private Switch switchBtn;

	/**
	 * Growth of the root's bottom by more than 100 pixels is treated as the end of an edit in
	 * whichever field still has focus and runs the same work as losing focus: tax-number lookups,
	 * main totals or detail recomputation. A shrink by more than 100 pixels clears avoidRequest so
	 * a later edit can look up companies again.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (bottom - oldBottom > 100) {
			if (_RCodeFocus) {
				try {
					String RCode = ((EditText) mainJson.get("_RCode"))
							.getText().toString();
					// Work runs only when the number differs from the last handled one, so
					// repeated layout passes do not resend requests; a malformed number clears the
					// chosen buyer company.
					if (!_RCodeNo.equals(RCode)) {
						_RCodeNo = RCode;
						if (currentChoice == 0) {
							getEnterpriseInfo("bEnterpriseInfo", RCode);
						}
						if (Pattern.compile(
								"^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$")
								.matcher(RCode).matches()) {
							if (currentChoice == 1 && !avoidRequest) {
								getContacts("getBContacts", RCode, true);
							}
						} else {
							((EditText) mainJson.get("_BComp")).setText("");
							_BCompNo = "";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (_SellNumberFocus) {
				try {
					String SellNumber = ((EditText) mainJson
							.get("_SellNumber")).getText().toString();
					if (!_SellNumberNo.equals(SellNumber)) {
						_SellNumberNo = SellNumber;
						if (currentChoice == 1) {
							getEnterpriseInfo("sEnterpriseInfo", SellNumber);
						}
						if (Pattern.compile(
								"^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$")
								.matcher(SellNumber).matches()) {
							if (currentChoice == 0 && !avoidRequest) {
								getContacts("getSContacts", SellNumber, true);
							}
						} else {
							((EditText) mainJson.get("_SComp")).setText("");
							_SCompNo = "";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (_SumFocus || _TaxSumFocus) {
				autoComputeMainInfoAmount();
			} else {
				// Quantity or price focus recomputes the amount; otherwise the focused amount,
				// rate or tax field decides which value is derived.
				if (detailsFocusAmount()) {
					autoComputeDetailAmount();
				} else {
					String taxKey = detailsFocusTax();
					if (!"".equals(taxKey)) {
						autoComputeDetailTax(taxKey);
					}
				}
			}
		} else if (oldBottom - bottom > 100) {
			avoidRequest = false;
		}
	}

	/**
	 * Derives the period after myYear and myMonth. December rolls over: 2024 and 12 give next year
	 * "2025" and next month "1". Any other month keeps the year, so 2024 and 5 give next year ""
	 * and next month "6"; an empty next year is what the year and period dialogs test to decide
	 * which choices to offer.
	 */
	private void computeNextMonth() {
		String tmpYear = "";
		String tmpMonth = "";
		int intYear = 0;
		int intMonth = 0;
		int intNextYear = 0;
		try {
			intMonth = Integer.parseInt(myMonth);
			intYear = Integer.parseInt(myYear);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// 只有12月才有下一年度
		if (intMonth == 12) {
			intMonth = 1;
			intNextYear = intYear + 1;
		} else {
			intMonth = intMonth + 1;
		}
		if (intNextYear != 0) {
			tmpYear = "" + intNextYear;
		}
		if (intMonth != 0) {
			tmpMonth = "" + intMonth;
		}

		myNextYear = tmpYear;
		myNextMonth = tmpMonth;
	}

	/**
	 * Request 1 returns from SelectActivity with title, name and code, and the title chooses which
	 * field shows the name and which code is stored. Request 2 returns a gallery image, which is
	 * previewed, resolved to a file path and uploaded. pushToComp is cleared for every result, a
	 * cancelled picker included.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		pushToComp = false;
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// 进项选项返回值
			Bundle bundle = data.getExtras();
			String tmptitle = bundle.getString("title");
			String tmpname = bundle.getString("name");
			String tmpcode = bundle.getString("code");
			try {
				if (tmptitle.equals("进项类型") || tmptitle.equals("销项类型")) {
					((EditText) mainJson.get("_IncomeType")).setText(tmpname);
					// comp_manage "0" turns off the seller tax-number and seller-company checks
					// for purchases; any other value turns them back on.
					if ("0".equals(bundle.getString("comp_manage"))) {
						scodeCheckEnabled = false;
					} else {
						scodeCheckEnabled = true;
					}
					_IncomeTypeCode = tmpcode;
				} else if (tmptitle.equals("经办人")) {
					((EditText) mainJson.get("_InvoiceMan")).setText(tmpname);
					_InvoiceManCode = tmpcode;
				} else if (tmptitle.equals("合同")) {
					((EditText) mainJson.get("_InvoicePact")).setText(tmpname);
					_InvoicePactCode = tmpcode;
				} else if (tmptitle.equals("结构类型")) {
					((EditText) mainJson.get("_Structure")).setText(tmpname);
					_StructureCode = tmpcode;
				} else if (tmptitle.equals("征税项目")) {
					((EditText) mainJson.get("_Structure")).setText(tmpname);
					// 征税项目 is the title sent for sales; its name shares the structure field, but
					// its code goes to _TaxItemsCode.
					_TaxItemsCode = tmpcode;
				} else if (tmptitle.equals("往来单位_BComp")) {
					// The picked company and its taxpayer name are kept; avoidRequest stops the
					// next tax-number check from replacing them with a lookup result.
					avoidRequest = true;
					((EditText) mainJson.get("_BComp")).setText(tmpname);
					((EditText) mainJson.get("_RName")).setText(bundle.getString("taxpayername"));
					_BCompNo = tmpcode;
				} else if (tmptitle.equals("往来单位_SComp")) {
					avoidRequest = true;
					((EditText) mainJson.get("_SComp")).setText(tmpname);
					((EditText) mainJson.get("_SellName")).setText(bundle.getString("taxpayername"));
					_SCompNo = tmpcode;
				} else if (tmptitle.equals("项目")) {
					((EditText) mainJson.get("_InvoProj")).setText(tmpname);
					// Picking a project also sets the accounting organisation from oname and
					// fi_ocode, and for sales fills the external permit field from project_bill.
					_InvoProjCode = tmpcode;
					((EditText) mainJson.get("_InvoOrg")).setText(bundle.getString("oname"));
					_InvoOrgCode = bundle.getString("fi_ocode");
					if(currentChoice == 1){
						((EditText) mainJson.get("_InvoBillnum")).setText(bundle.getString("project_bill"));
						((EditText) mainJson.get("_InvoBillnum")).setVisibility(View.VISIBLE);
					}else{
						((EditText) mainJson.get("_InvoBillnum")).setText("");
						((EditText) mainJson.get("_InvoBillnum")).setVisibility(View.GONE);
					}
				} else if (tmptitle.equals("记账组织")) {
					((EditText) mainJson.get("_InvoOrg")).setText(tmpname);
					_InvoOrgCode = tmpcode;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			// The chosen image is shown at once; if the Uri does not resolve to a file path, the
			// upload ends as uploadfail and the preview is cleared.
			Uri uri = data.getData();

			picText.setImageURI(uri);

			picPath = getRealFilePath(CheckActivity.this, uri);
			uploadAttach();
		}
	}

	/**
	 * Turns a picker Uri into a file path: no scheme or the file scheme uses the Uri path, and the
	 * content scheme reads the MediaStore DATA column of the first row. A null Uri, an empty
	 * cursor or an absent column gives null; a returned cursor is closed either way.
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA },
					null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Returns true when the buyer tax number may be submitted, showing a toast otherwise. Empty is
	 * allowed only for an ordinary sales invoice (currentInvoice 1, currentChoice 1); a non-empty
	 * value must be 9, 15 or 17 to 21 letters or digits, so a 16-character number is refused.
	 */
	private boolean validateRCode(String RCode) {
		if ("".equals(RCode)) {
			if (currentInvoice != 1 || currentChoice != 1) {
				Toast.makeText(CheckActivity.this, "购方税号不能为空",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else if (!Pattern.compile(
				"^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$")
				.matcher(RCode).matches()) {
			Toast.makeText(CheckActivity.this,
					"购方税号应为9、15、17、18、19、20或21位", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Seller counterpart: empty is allowed when the agency switch is on, or for a purchase whose
	 * type turned off seller checks. It reads switchBtn, so insertToggleButton must already have
	 * run.
	 */
	private boolean validateSCode(String SCode) {
		if ("".equals(SCode)) {
			if ((currentChoice != 0 || scodeCheckEnabled)
					&& !switchBtn.isChecked()) {
				Toast.makeText(CheckActivity.this, "销方税号不能为空",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else if (!Pattern.compile(
				"^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$")
				.matcher(SCode).matches()) {
			Toast.makeText(CheckActivity.this,
					"销方税号应为9、15、17、18、19、20或21位", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Fills the total and the whole-percent rate (text and stored rate) from amount and tax. Amount
	 * 100 and tax 13 give 113.0 and 13. A field that fails to parse is blanked and stays at -1, and
	 * nothing is computed unless both are 0 or more.
	 */
	private void autoComputeMainInfoAmount() {
		try {
			String Sum = ((EditText) mainJson.get("_Sum")).getText().toString();
			String TaxSum = ((EditText) mainJson.get("_TaxSum")).getText()
					.toString();
			float floatSum = -1;
			float floatTaxSum = -1;
			try {
				floatSum = Float.parseFloat(Sum);
			} catch (NumberFormatException e) {
				((EditText) mainJson.get("_Sum")).setText("");
			}
			try {
				floatTaxSum = Float.parseFloat(TaxSum);
			} catch (NumberFormatException e) {
				((EditText) mainJson.get("_TaxSum")).setText("");
			}
			if (floatSum >= 0 && floatTaxSum >= 0) {
				((EditText) mainJson.get("_TotalSum")).setText(""
						+ (Math.round((floatSum + floatTaxSum) * 100) * 1.0f / 100));
				((EditText) mainJson.get("_TaxRateTotal"))
						.setText(""
								+ (Math.round(floatTaxSum / floatSum * 100)));
				// The stored rate follows the new text, and a changed rate clears the choices
				// that depend on it, as when the rate field itself is left.
				float rate = Math.round(floatTaxSum / floatSum * 100) / 100f;
				if (_TaxRateTotalNum != rate) {
					_TaxRateTotalNum = rate;
					((EditText) mainJson.get("_Structure")).setText("");
					_StructureCode = "";
					_TaxItemsCode = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the current row's quantity or price has focus; a row without focus flags, or
	 * currentDetail 0, gives false.
	 */
	private boolean detailsFocusAmount() {
		try {
			if (detailsFocus.has("" + currentDetail)) {
				JSONObject detailFocus = detailsFocus.getJSONObject(""
						+ currentDetail);
				if (detailFocus.getBoolean("_Qty")
						|| detailFocus.getBoolean("_Price")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the focused amount-side key of the current row, checking _Money before _TaxRate
	 * before _Tax, or "" when none has focus.
	 */
	private String detailsFocusTax() {
		try {
			if (detailsFocus.has("" + currentDetail)) {
				JSONObject detailFocus = detailsFocus.getJSONObject(""
						+ currentDetail);
				if (detailFocus.getBoolean("_Money")) {
					return "_Money";
				}
				if (detailFocus.getBoolean("_TaxRate")) {
					return "_TaxRate";
				}
				if (detailFocus.getBoolean("_Tax")) {
					return "_Tax";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Sets the current row's amount to quantity times price rounded to cents, so 3 and 12.5 give
	 * 37.5. An unparsable quantity or price is blanked and nothing is computed.
	 */
	private void autoComputeDetailAmount() {
		try {
			if (detailsJson.has("" + currentDetail)) {
				JSONObject curDetJsonObject = detailsJson.getJSONObject(""
						+ currentDetail);
				String Qty = ((EditText) curDetJsonObject.get("_Qty"))
						.getText().toString();
				String Price = ((EditText) curDetJsonObject.get("_Price"))
						.getText().toString();
				float floatQty = 0;
				float floatPrice = 0;
				try {
					floatQty = Float.parseFloat(Qty);
				} catch (NumberFormatException e) {
					((EditText) curDetJsonObject.get("_Qty")).setText("");
					Qty = "";
				}
				try {
					floatPrice = Float.parseFloat(Price);
				} catch (NumberFormatException e) {
					((EditText) curDetJsonObject.get("_Price")).setText("");
					Price = "";
				}
				if (!"".equals(Qty) && !"".equals(Price)) {
					((EditText) curDetJsonObject.get("_Money"))
							.setText(""
									+ (Math.round(floatQty * floatPrice * 100) * 1.0f / 100));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Derives one of amount, rate and tax of the current row from the other two, choosing by the
	 * field just edited. Unparsable fields are blanked first. Rates are read as percentages, so
	 * "13" means 0.13, and are written back as whole percents.
	 */
	private void autoComputeDetailTax(String taxKey) {
		try {
			if (detailsJson.has("" + currentDetail)) {
				JSONObject curDetJsonObject = detailsJson.getJSONObject(""
						+ currentDetail);
				String Money = ((EditText) curDetJsonObject.get("_Money"))
						.getText().toString();
				String TaxRate = ((EditText) curDetJsonObject.get("_TaxRate"))
						.getText().toString();
				String Tax = ((EditText) curDetJsonObject.get("_Tax"))
						.getText().toString();
				float floatMoney = 0;
				float floatTaxRate = 0;
				float floatTax = 0;
				try {
					floatMoney = Float.parseFloat(Money);
				} catch (NumberFormatException e) {
					((EditText) curDetJsonObject.get("_Money")).setText("");
					Money = "";
				}
				try {
					floatTaxRate = Float
							.valueOf(TaxRate.replace("%", "")) / 100;
				} catch (NumberFormatException e) {
					((EditText) curDetJsonObject.get("_TaxRate")).setText("");
					TaxRate = "";
				}
				try {
					floatTax = Float.parseFloat(Tax);
				} catch (NumberFormatException e) {
					((EditText) curDetJsonObject.get("_Tax")).setText("");
					Tax = "";
				}

				// After the amount is edited, tax is recomputed when a rate exists: 100 at 13
				// gives 13.0. Without a rate, a positive tax yields the rate instead: 100 and 6
				// give 6.
				if (taxKey.equals("_Money")) {
					if ("".equals(Money)) {
						return;
					}
					if (floatMoney > 0 && floatTaxRate > 0) {
						((EditText) curDetJsonObject.get("_Tax"))
								.setText(""
										+ (Math.round(floatMoney * floatTaxRate
												* 100) * 1.0f / 100));
					} else if (floatMoney > 0 && floatTax > 0) {
						((EditText) curDetJsonObject.get("_TaxRate"))
								.setText(""
										+ (Math.round(floatTax / floatMoney
												* 100)));
					}
				}
				// After the rate is edited, tax follows from the amount, or, with no amount, the
				// amount is derived from the tax: tax 13 at 13 gives 100.0.
				if (taxKey.equals("_TaxRate")) {
					if ("".equals(TaxRate)) {
						return;
					}
					if (floatTaxRate > 0 && floatMoney > 0) {
						((EditText) curDetJsonObject.get("_Tax"))
								.setText(""
										+ (Math.round(floatMoney * floatTaxRate
												* 100) * 1.0f / 100));
					} else if (floatTaxRate > 0 && floatTax > 0) {
						((EditText) curDetJsonObject.get("_Money"))
								.setText(""
										+ (Math.round(floatTax / floatTaxRate
												* 100) * 1.0f / 100));
					}
				}
				// After the tax is edited, the rate follows from the amount, or, with no amount,
				// the amount follows from the rate.
				if (taxKey.equals("_Tax")) {
					if ("".equals(Tax)) {
						return;
					}
					if (floatTax > 0 && floatMoney > 0) {
						((EditText) curDetJsonObject.get("_TaxRate"))
								.setText(""
										+ (Math.round(floatTax / floatMoney
												* 100)));
					} else if (floatTax > 0 && floatTaxRate > 0) {
						((EditText) curDetJsonObject.get("_Money"))
								.setText(""
										+ (Math.round(floatTax / floatTaxRate
												* 100) * 1.0f / 100));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one detail block from a JSON object whose eight keys each hold {"#text": value}, with
	 * absent text shown empty, registers its inputs in detailsJson and its focus flags in
	 * detailsFocus, and places the block above the add button. Callers pass the freshly
	 * incremented detailsNo as detailNo, and both maps are keyed by that number.
	 */
	public void insertTable(JSONObject tmpJsonObject, int detailNo) {
		try {
			// A key absent from the template throws JSONException, no block is built, and the
			// catch only logs.
			JSONObject _NameObject = tmpJsonObject.getJSONObject("_Name");
			JSONObject _SizeObject = tmpJsonObject.getJSONObject("_Size");
			JSONObject _UnitObject = tmpJsonObject.getJSONObject("_Unit");
			JSONObject _QtyObject = tmpJsonObject.getJSONObject("_Qty");
			JSONObject _PriceObject = tmpJsonObject.getJSONObject("_Price");
			JSONObject _MoneyObject = tmpJsonObject.getJSONObject("_Money");
			JSONObject _TaxRateObject = tmpJsonObject.getJSONObject("_TaxRate");
			JSONObject _TaxObject = tmpJsonObject.getJSONObject("_Tax");

			String _Name = _NameObject.has("#text") ? _NameObject
					.getString("#text") : "";// 名称
			String _Size = _SizeObject.has("#text") ? _SizeObject
					.getString("#text") : ""; // 规格
			String _Unit = _UnitObject.has("#text") ? _UnitObject
					.getString("#text") : ""; // 单位
			String _Qty = _QtyObject.has("#text") ? _QtyObject
					.getString("#text") : ""; // 数量
			String _Price = _PriceObject.has("#text") ? _PriceObject
					.getString("#text") : ""; // 单价
			String _Money = _MoneyObject.has("#text") ? _MoneyObject
					.getString("#text") : ""; // 金额
			String _TaxRate = _TaxRateObject.has("#text") ? _TaxRateObject
					.getString("#text") : ""; // 税率
			String _Tax = _TaxObject.has("#text") ? _TaxObject
					.getString("#text") : ""; // 税额
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams titleTxtParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			contentParams.setMargins(0, 0, 0, 20);
			titleTxtParams.gravity = Gravity.CENTER;
			insertParams.weight = 1.0f;
			layoutParams.gravity = Gravity.CENTER;

			// Create lineLayout
			LinearLayout tLayout = new LinearLayout(this);
			tLayout.setOrientation(LinearLayout.VERTICAL);
			tLayout.setBackgroundResource(fakeR.getId("drawable",
					"bg_edittext"));

			// Create titleTextView
			TextView detailTxt = new TextView(this);
			detailTxt.setTextSize(18);
			detailTxt.setTextColor(Color.rgb(153, 153, 153));
			detailTxt.setText("明细");
			tLayout.addView(detailTxt, titleTxtParams);

			JSONObject preJsonObject = new JSONObject();
			preJsonObject.put("_Name", insertDetailLine("名称", _Name, 0, 260,
					tLayout, detailNo, "_Name"));
			preJsonObject.put("_Size", insertDetailLine("规格", _Size, 180, 260,
					tLayout, detailNo, "_Size"));
			preJsonObject.put("_Unit", insertDetailLine("单位", _Unit, 320, 260,
					tLayout, detailNo, "_Unit"));
			preJsonObject.put("_Qty", insertDetailLine("数量", _Qty, 450, 260,
					tLayout, detailNo, "_Qty"));
			preJsonObject.put("_Price", insertDetailLine("单价", _Price, 600,
					260, tLayout, detailNo, "_Price"));
			preJsonObject.put("_Money", insertDetailLine("金额", _Money, 850, 260,
					tLayout, detailNo, "_Money"));
			preJsonObject.put("_TaxRate", insertDetailLine("税率(%)", _TaxRate, 890, 260,
					tLayout, detailNo, "_TaxRate"));
			preJsonObject.put("_Tax", insertDetailLine("税额", _Tax, 900, 260,
					tLayout, detailNo, "_Tax"));
			detailsJson.put("" + detailsNo, preJsonObject);

			// Only the five numeric fields start with focus flags; name, size and unit get theirs
			// added on first focus by insertDetailLine.
			JSONObject preFocusJsonObject = new JSONObject();
			preFocusJsonObject.put("_Qty", false);
			preFocusJsonObject.put("_Price", false);
			preFocusJsonObject.put("_Money", false);
			preFocusJsonObject.put("_TaxRate", false);
			preFocusJsonObject.put("_Tax", false);
			detailsFocus.put(detailNo + "", preFocusJsonObject);
			
			final LinearLayout outerLayout = tLayout;
			Button detailDeleteBtn = new Button(this);
			detailDeleteBtn.setText("删除");
			detailDeleteBtn.setTextColor(Color.rgb(0, 0, 0));
			detailDeleteBtn.setBackgroundColor(Color.TRANSPARENT);
			// Deleting removes the view and the detailsJson entry, so submit and recomputation
			// skip the row, and its number is not reused.
			detailDeleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					invoiceContent.removeView(outerLayout);
					detailsJson.remove("" + detailNo);
				}
			});

			tLayout.addView(detailDeleteBtn, layoutParams);
			invoiceContent.addView(tLayout, invoiceContent.getChildCount() - 1,
					contentParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Adds one title and input line to a detail block and returns the input. Focus gain marks the
	 * field and makes this row current; focus loss clears the mark, recomputes the row and then
	 * clears currentDetail.
	 */
	public EditText insertDetailLine(String showTitle, String content, int posX, int posY, LinearLayout tLayout, int detailNo,String keyName) {
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams contentTxtParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		contentTxtParams.weight = 1.0f;
		contentTxtParams.setMargins(30, 0, 0, 0);

		// Create lineLayout
		final LinearLayout lineLayout = new LinearLayout(this);
		lineLayout.setOrientation(LinearLayout.HORIZONTAL);
		lineLayout.setBackgroundResource(fakeR.getId("drawable",
				"bg_edittext"));
		lineLayout.setPadding(10, 6, 10, 6);
		lineLayout.setBackgroundResource(fakeR.getId("drawable",
				"invoice_linear_border"));

		// Create titleTextView
		TextView titleTxt = new TextView(this);
		titleTxt.setMinWidth(240);
		titleTxt.setTextSize(18);
		titleTxt.setTextColor(Color.rgb(153, 153, 153));
		titleTxt.setText(showTitle);
		titleTxt.setBackgroundResource(fakeR.getId("drawable",
				"invoice_linear_border_right"));

		EditText contentTxt = new EditText(this);
		contentTxt.setTextSize(18);
		contentTxt.setTextColor(Color.rgb(0, 0, 0));
		contentTxt.setText(content);
		contentTxt.setBackgroundResource(fakeR.getId("drawable",
				"bg_edittext"));
		contentTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) { // 获得焦点
					try {
						JSONObject preFocusJsonObject = detailsFocus
								.getJSONObject("" + detailNo);
						preFocusJsonObject.put(keyName, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					currentDetail = detailNo;
					currentX = posX * invoiceWidth / 960;
					currentY = posY * invoiceHeight / 600;
				} else { // 失去焦点
					try {
						JSONObject preFocusJsonObject = detailsFocus
								.getJSONObject("" + detailNo);
						preFocusJsonObject.put(keyName, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(keyName.equals("_Qty")||keyName.equals("_Price")){
						autoComputeDetailAmount();
					}
					if(keyName.equals("_Money")||keyName.equals("_TaxRate")||keyName.equals("_Tax")){
						autoComputeDetailTax(keyName);
					}
					// Reset after the recomputation, which reads currentDetail to find the row;
					// resetting earlier would make it find nothing.
					currentDetail = 0;
				}
			}
		});

		lineLayout.addView(titleTxt, insertParams);
		lineLayout.addView(contentTxt, contentTxtParams);
		tLayout.addView(lineLayout, contentParams);

		return contentTxt;
	
	}

	/**
	 * Builds a row whose input is a non-focusable EditText acting as a button: a tap opens a
	 * single-choice dialog. Invoice type and direction preselect the current choice, while year
	 * and period offer choices built from the enterprise lookup and fall back to choiceStrArr,
	 * which initView passes empty, before that lookup answers. The input is registered in mainJson
	 * under keyId.
	 */
	public void insertTypeText(String titleStr, String contentStr, final String keyId,
			final String[] choiceStrArr) {
		final String descriptionStr = titleStr;
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams describeTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				90, 90);
		LinearLayout.LayoutParams layoutParalParam = new LinearLayout.LayoutParams(
				1, LinearLayout.LayoutParams.MATCH_PARENT);

		contentParams.setMargins(0, 0, 0, 20);
		describeTextParams.weight = 1.0f;
		describeTextParams.gravity = Gravity.CENTER;
		describeTextParams.setMargins(30, 0, 0, 0);

		// Create lineLayout
		LinearLayout tLayout = new LinearLayout(this);
		tLayout.setGravity(Gravity.CENTER);
		tLayout.setOrientation(LinearLayout.HORIZONTAL);
		tLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));

		tLayout.setPadding(10, 6, 10, 6);

		// Create descriptionTextView
		TextView describeText = new TextView(this);
		describeText.setTextSize(18);
		describeText.setTextColor(Color.rgb(153, 153, 153));
		describeText.setText(descriptionStr);
		describeText.setMinWidth(240);

		View lineSle = new View(this);
		lineSle.setBackgroundColor(Color.GRAY);
		// Create contentTextView
		final EditText contentEdit = new EditText(this);
		contentEdit.setGravity(Gravity.CENTER_VERTICAL);
		contentEdit.setCursorVisible(false);
		contentEdit.setFocusable(false);
		contentEdit.setFocusableInTouchMode(false);
		contentEdit.setTextSize(18);
		contentEdit.setTextColor(Color.rgb(0, 0, 0));
		contentEdit.setText(contentStr);
		contentEdit.setBackgroundResource(fakeR.getId("drawable",
				"bg_edittext"));
		contentEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText tmpEdit = (EditText) v;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CheckActivity.this);
				builder.setTitle(descriptionStr);
				if(keyId.equals("_InvoiceType")){
					int checkedItem = currentInvoice;
					setChoiceDialog(builder, tmpEdit, keyId, choiceStrArr, checkedItem);
				}else if(keyId.equals("_ChoiceType")){
					int checkedItem = currentChoice;
					setChoiceDialog(builder, tmpEdit, keyId, choiceStrArr, checkedItem);
				}else if(keyId.equals("_Year")){
					// One year is offered unless the current period is December, in which case the
					// next year is offered too: 2024 with month 12 offers 2024 and 2025,
					// preselecting whichever is chosen.
					if(!"".equals(myYear)) {
						String[] yearArr;
						if("".equals(myNextYear)){
							yearArr = new String[] { myYear };
							setChoiceDialog(builder, tmpEdit, keyId, yearArr, 0);
						}else{
							yearArr = new String[] { myYear, myNextYear };
							int checkedItem = (_YearCode.equals(myNextYear))?1:0;
							setChoiceDialog(builder, tmpEdit, keyId, yearArr, checkedItem);
						}						
					}else{
						setChoiceDialog(builder, tmpEdit, keyId, choiceStrArr, 0);
					}
				}else if(keyId.equals("_AccountMonth")){
					if(!"".equals(myMonth)) {
						String[] monthArr;
						// With a next year, the period follows the chosen year and one month is
						// offered: 12 for 2024 or 1 for 2025. Otherwise the current and next month
						// are offered, 5 and 6 for month 5.
						if(!"".equals(myNextYear)) {
							if(_YearCode.equals(myNextYear)){
								monthArr = new String[] { myNextMonth };
								setChoiceDialog(builder, tmpEdit, keyId, monthArr, 0);
							}else{
								monthArr = new String[] { myMonth };
								setChoiceDialog(builder, tmpEdit, keyId, monthArr, 0);
							}	
						}else{
							monthArr = new String[] { myMonth, myNextMonth };
							int checkedItem = (_AccountMonthCode.equals(myNextMonth))?1:0;
							setChoiceDialog(builder, tmpEdit, keyId, monthArr, checkedItem);
						}		
					}else{
						setChoiceDialog(builder, tmpEdit, keyId, choiceStrArr, 0);
					}
				}
				builder.show();
			}
		});

		// Create ImageButton
		ImageButton listBtn = new ImageButton(this);
		listBtn.setImageResource(fakeR.getId("drawable", "right"));
		listBtn.setBackgroundColor(Color.TRANSPARENT);
		listBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		tLayout.addView(describeText, insertParams);
		tLayout.addView(lineSle, layoutParalParam);
		tLayout.addView(contentEdit, describeTextParams);
		tLayout.addView(listBtn, arrowParams);

		// Registering by keyId is how submit and the handlers reach this input later.
		try {
			mainJson.put(keyId, contentEdit);
		} catch (Exception e) {
			e.printStackTrace();
		}

		invoiceContent.addView(tLayout, contentParams);
	}
	
	/**
	 * Installs the items and the selection handler; a tap first updates the state that keyId
	 * controls, then writes the chosen text into the row and closes the dialog.
	 */
	private void setChoiceDialog(AlertDialog.Builder builder, final EditText tmpEdit, final String keyId, final String[] choiceStrArr, int checkedItem){
		builder.setSingleChoiceItems(choiceStrArr, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(keyId.equals("_InvoiceType")){
							currentInvoice = which;
						}else if(keyId.equals("_ChoiceType")){
							// Switching direction clears every code tied to the old one.
							// currentChoice still holds the old value until the assignment below,
							// so currentChoice == 1 here means moving to purchase: the seller
							// company row is shown and looked up, and the reverse happens
							// otherwise.
							if (currentChoice != which) {
								_StructureCode = "";
								_TaxItemsCode = "";
								_IncomeTypeCode = "";
								_InvoicePactCode = "";
								_InvoProjCode = "";
								_InvoOrgCode = "";
								_BCompNo = "";
								_SCompNo = "";
								try {
									if(currentChoice == 1){
										((EditText) mainJson.get("_BComp")).setText("");
										((EditText) mainJson.get("_SComp")).setText("");
										((LinearLayout) ((EditText) mainJson.get("_BComp")).getParent()).setVisibility(View.GONE);
										((LinearLayout) ((EditText) mainJson.get("_SComp")).getParent()).setVisibility(View.VISIBLE);
										try {
											String SellNumber = ((EditText) mainJson
													.get("_SellNumber")).getText().toString();
											_SellNumberNo = SellNumber;
											if (Pattern
													.compile(
															"^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$")
													.matcher(SellNumber).matches()) {
												if (currentChoice == 1) {
													getContacts("getSContacts", SellNumber, false); //进项销项切换时，有往来单位信息则自动填入
												}
											} else {
												((EditText) mainJson.get("_SComp")).setText("");
												_SCompNo = "";
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else{
										((EditText) mainJson.get("_BComp")).setText("");
										((EditText) mainJson.get("_SComp")).setText("");
										((LinearLayout) ((EditText) mainJson.get("_BComp")).getParent()).setVisibility(View.VISIBLE);
										((LinearLayout) ((EditText) mainJson.get("_SComp")).getParent()).setVisibility(View.GONE);
										try {
											String RCode = ((EditText) mainJson.get("_RCode")).getText().toString();
											_RCodeNo = RCode;
											if (Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$").matcher(RCode).matches()) {
												if (currentChoice == 0) {
													getContacts("getBContacts", RCode, false);
												}
											} else {
												((EditText) mainJson.get("_BComp")).setText("");
												_BCompNo = "";
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									((EditText) mainJson.get("_InvoBillnum")).setText("");
									((EditText) mainJson.get("_InvoProj")).setText("");
									((EditText) mainJson.get("_InvoOrg")).setText("");
									((EditText) mainJson.get("_Structure")).setText("");
									// Moving to purchase hides the external permit row and shows
									// the contract row; moving to sales does the opposite.
									if(currentChoice == 1){
										((LinearLayout) ((EditText) mainJson.get("_InvoBillnum")).getParent()).setVisibility(View.GONE);
										((LinearLayout) ((EditText) mainJson.get("_InvoicePact")).getParent()).setVisibility(View.VISIBLE);
									}else{
										((LinearLayout) ((EditText) mainJson.get("_InvoBillnum")).getParent()).setVisibility(View.VISIBLE);
										((LinearLayout) ((EditText) mainJson.get("_InvoicePact")).getParent()).setVisibility(View.GONE);
									}
									((EditText) mainJson.get("_IncomeType")).setText("");
									if (!productName.equals("i6Pmi1")) {
										((EditText) mainJson.get("_InvoicePact")).setText("");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The enterprise lookup follows the new direction: moving to
								// purchase uses the buyer number and moving to sales the seller
								// number, as initView and the focus handlers do.
								if (currentChoice == 1) {
									try {
										String RCode = ((EditText) mainJson.get("_RCode")).getText().toString();
										getEnterpriseInfo("bEnterpriseInfo", RCode);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									try {
										String SellNumber = ((EditText) mainJson
												.get("_SellNumber")).getText().toString();
										getEnterpriseInfo("sEnterpriseInfo", SellNumber);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							currentChoice = which;
							// Relabels the type and structure rows for the new direction; the
							// titles sent to SelectActivity are chosen from currentChoice the same
							// way.
							try{
								((TextView)((LinearLayout)((EditText) mainJson.get("_IncomeType")).getParent()).getChildAt(0)).setText(currentChoice == 0?"进项类型":"销项类型");
								((TextView)((LinearLayout)((EditText) mainJson.get("_Structure")).getParent()).getChildAt(0)).setText(currentChoice == 0?"结构类型":"征税项目");	
							}catch(Exception e){
								e.printStackTrace();
							}
						}else if(keyId.equals("_Year")){
							// Choosing a year when a next year exists also sets the period: the
							// next year gets the next month and the current year gets the current
							// month.
							_YearCode = choiceStrArr[which];
							if(!"".equals(myNextYear)) {
								try {
									if(_YearCode.equals(myNextYear)){
										((EditText) mainJson.get("_AccountMonth")).setText(myNextMonth);
										_AccountMonthCode = myNextMonth;
									}else if(_YearCode.equals(myYear)){
										((EditText) mainJson.get("_AccountMonth")).setText(myMonth);
										_AccountMonthCode = myMonth;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else if(keyId.equals("_AccountMonth")){
							_AccountMonthCode = choiceStrArr[which];
						}
						tmpEdit.setText(choiceStrArr[which]);
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * Builds a row whose tap opens SelectActivity (request 1) with a list URL, the JSON field
	 * names to show and to return, a title and the key; the answer comes back to onActivityResult,
	 * matched by title.
	 */
	public void insertTypeText(String titleStr, String contentStr, final String keyId,
			final String urlStr, final String showName, String showCodeName) {
		final String descriptionStr = titleStr;
		final String resultCode = showCodeName;
		
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams describeTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				90, 90);
		LinearLayout.LayoutParams layoutParalParam = new LinearLayout.LayoutParams(
				1, LinearLayout.LayoutParams.MATCH_PARENT);

		contentParams.setMargins(0, 0, 0, 20);
		describeTextParams.weight = 1.0f;
		describeTextParams.setMargins(30, 0, 0, 0);
		layoutParalParam.setMargins(0, 10, 0, 10);

		// Create lineLayout
		LinearLayout tLayout = new LinearLayout(this);
		tLayout.setGravity(Gravity.CENTER);
		tLayout.setOrientation(LinearLayout.HORIZONTAL);
		tLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));

		tLayout.setPadding(10, 6, 10, 6);

		// Create descriptionTextView
		TextView describeText = new TextView(this);
		describeText.setTextSize(18);
		describeText.setTextColor(Color.rgb(153, 153, 153));
		describeText.setText(descriptionStr);
		describeText.setMinWidth(240);

		View lineSle = new View(this);
		lineSle.setBackgroundColor(Color.GRAY);

		// Create contentEditView
		final EditText contentEdit = new EditText(this);
		contentEdit.setGravity(Gravity.CENTER_VERTICAL);
		contentEdit.setCursorVisible(false);
		contentEdit.setFocusable(false);
		contentEdit.setFocusableInTouchMode(false);
		contentEdit.setTextSize(18);
		contentEdit.setTextColor(Color.rgb(0, 0, 0));
		contentEdit.setText(contentStr);
		contentEdit.setBackgroundResource(fakeR.getId("drawable",
				"bg_edittext"));
		contentEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The structure list is filtered by rate, so an unset rate is first read from the
				// rate field; text that is not a number stops with a toast asking for the rate.
				if (keyId.equals("_Structure")) {
					if(_TaxRateTotalNum == -1){
						try{
							String TaxRateTotal = ((EditText) mainJson.get("_TaxRateTotal")).getText().toString();
							_TaxRateTotalNum = Float.valueOf(TaxRateTotal) / 100;
						}catch (NumberFormatException e) {
							Toast.makeText(CheckActivity.this, "请先填写税率",
									Toast.LENGTH_SHORT).show();
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				String itemUrl = urlStr;
				String dialogtitle = descriptionStr;
				// flag is 1 for purchase and 0 for sales, the same mapping as bill_type in the
				// payload.
				if (keyId.equals("_IncomeType")||keyId.equals("_InvoicePact")) {
					itemUrl = urlStr + "&flag=" +((currentChoice == 0) ? 1:0);
				}else if(keyId.equals("_Structure")){
					// With the rate at 0.13 the URL gets &taxrate=0.13.
					itemUrl = urlStr + "&taxrate=" + (_TaxRateTotalNum != -1? _TaxRateTotalNum:"0");
				}
				// Company pickers first validate their side's tax number and filter the list by
				// it; pushToComp then holds off focus-loss lookups until the result returns.
				if(keyId.equals("_BComp")){
					String RCode;
					try {
						RCode = ((EditText) mainJson.get("_RCode")).getText().toString();
						if(!validateRCode(RCode)){
							return;
						}
						if(descriptionStr.equals("往来单位")){
							itemUrl = itemUrl + "&taxno=" + RCode;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					pushToComp = true;
				}
				if(keyId.equals("_SComp")){
					String SellNumber;
					try {
						SellNumber = ((EditText) mainJson.get("_SellNumber")).getText().toString();
						if(!validateSCode(SellNumber)){
							return;
						}
						if(descriptionStr.equals("往来单位")){
							itemUrl = itemUrl + "&taxno=" + SellNumber;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					pushToComp = true;
				}
				// pagenum is appended with no value; the action name is switched between
				// inputtypestructure and taxitems to match the direction, which changes only the
				// structure URL.
				itemUrl = itemUrl + "&pagenum=";
				if(currentChoice == 0){
					itemUrl = itemUrl.replace("taxitems", "inputtypestructure");
				}else if(currentChoice == 1){
					itemUrl = itemUrl.replace("inputtypestructure", "taxitems");
				}
				if (descriptionStr.equals("进项类型")) {
					dialogtitle = currentChoice == 0?"进项类型":"销项类型";
				}else if (descriptionStr.equals("结构类型")) {
					dialogtitle = currentChoice == 0?"结构类型":"征税项目";
				}
				String tmpShowName = showName;
				String tmpResultCode = resultCode;
				// For sales the structure row lists tax items, shown by imposename and returned as
				// imposecode.
				if(descriptionStr.equals("结构类型")&&currentChoice == 1){
					tmpShowName = "imposename";
					tmpResultCode = "imposecode";
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				bundle.putString("url", itemUrl);
				bundle.putString("showName", tmpShowName);
				bundle.putString("resultCode", tmpResultCode);
				bundle.putString("title", dialogtitle);
				bundle.putString("id", keyId);
				intent.putExtras(bundle);

				intent.setClass(CheckActivity.this, SelectActivity.class);

				startActivityForResult(intent, 1);
			}
		});

		// Create ImageButton
		ImageButton listBtn = new ImageButton(this);
		listBtn.setImageResource(fakeR.getId("drawable", "right"));
		listBtn.setBackgroundColor(Color.TRANSPARENT);
		listBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		tLayout.addView(describeText, insertParams);
		tLayout.addView(lineSle, layoutParalParam);
		tLayout.addView(contentEdit, describeTextParams);
		tLayout.addView(listBtn, arrowParams);

		try {
			mainJson.put(keyId, contentEdit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		invoiceContent.addView(tLayout, contentParams);
	}

	/**
	 * Builds a labelled free-text row and registers it in mainJson under keyId. Focus changes
	 * drive the row's side effects: tax numbers start enterprise or company lookups, amount fields
	 * recompute total and rate, and the rate field updates _TaxRateTotalNum. The external permit
	 * row is built hidden and disabled, with no focus listener.
	 */
	public void insertEditText(String titleStr, String contentStr, int posX, int posY, final String keyId, int marginTop, int marginBottom) {
		final String descriptionStr = titleStr;
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams describeTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParalParam = new LinearLayout.LayoutParams(
				1, LinearLayout.LayoutParams.MATCH_PARENT);

		contentParams.setMargins(0, marginTop, 0, marginBottom);
		describeTextParams.weight = 1.0f;
		describeTextParams.setMargins(30, 0, 0, 0);
		layoutParalParam.setMargins(0, 10, 0, 10);

		// Create lineLayout
		LinearLayout tLayout = new LinearLayout(this);
		tLayout.setOrientation(LinearLayout.HORIZONTAL);
		tLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		tLayout.setPadding(10, 6, 10, 6);

		// Create descriptionTextView
		TextView describeText = new TextView(this);
		describeText.setTextSize(18);
		describeText.setTextColor(Color.rgb(153, 153, 153));
		describeText.setText(descriptionStr);
		describeText.setMinWidth(240);

		View lineSle = new View(this);
		lineSle.setBackgroundColor(Color.GRAY);
		// Create contentTextView
		final EditText contentEdit = new EditText(this);
		contentEdit.setTextSize(18);
		contentEdit.setTextColor(Color.rgb(0, 0, 0));
		contentEdit.setText(contentStr);
		contentEdit.setBackgroundResource(fakeR.getId("drawable",
				"bg_edittext"));
		if(keyId.equals("_InvoBillnum")){
			contentEdit.setFocusable(false);
			contentEdit.setEnabled(false);
		}else{
			contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) { // 获得焦点
						if (keyId.equals("_RCode")) {
							_RCodeFocus = true;
						} else if (keyId.equals("_SellNumber")) {
							_SellNumberFocus = true;
						} else if (keyId.equals("_Sum")) {
							_SumFocus = true;
						} else if (keyId.equals("_TaxSum")) {
							_TaxSumFocus = true;
						}

						currentX = posX * invoiceWidth / 960;
						currentY = posY * invoiceHeight / 600;
					} else { // 失去焦点
						// A changed rate clears the structure or tax item choice, since that list
						// is filtered by rate; unparsable text blanks the field and resets the
						// rate to -1, so submit asks for it again.
						if(keyId.equals("_TaxRateTotal")){
							EditText tmpEdit = (EditText) v;
							String TaxRateTotal = tmpEdit.getText().toString();
							try{
								float tmpTaxRateTotalNum = Float.valueOf(TaxRateTotal) / 100;
								if(_TaxRateTotalNum != tmpTaxRateTotalNum){
									_TaxRateTotalNum = tmpTaxRateTotalNum;
									((EditText) mainJson.get("_Structure")).setText("");
									_StructureCode = "";
									_TaxItemsCode = "";
								}
							}catch (NumberFormatException e) {
								Toast.makeText(CheckActivity.this, "税率格式有问题",
										Toast.LENGTH_SHORT).show();
								_TaxRateTotalNum = -1;
								tmpEdit.setText("");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if (keyId.equals("_RCode")) {
							_RCodeFocus = false;
							EditText tmpEdit = (EditText) v;
							String RCode = tmpEdit.getText().toString();
							// Only a changed number acts. For purchases the buyer number drives
							// the enterprise lookup; for sales a well-formed buyer number looks up
							// the buyer company unless a picker is open or a picked company must
							// be kept. A malformed number clears the chosen company.
							if (!_RCodeNo.equals(RCode)) {
								_RCodeNo = RCode;
								if (currentChoice == 0) {
									getEnterpriseInfo("bEnterpriseInfo", RCode);
								}
								if (Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$").matcher(RCode).matches()) {
									if (currentChoice == 1 && !pushToComp && !avoidRequest) {
										getContacts("getBContacts", RCode, true);
									}
								} else {
									try {
										((EditText) mainJson.get("_BComp")).setText("");
										_BCompNo = "";
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} else if (keyId.equals("_SellNumber")) {
							_SellNumberFocus = false;
							EditText tmpEdit = (EditText) v;
							String SellNumber = tmpEdit.getText().toString();
							// Mirror of the buyer branch for the seller number, with the two
							// directions swapped.
							if (!_SellNumberNo.equals(SellNumber)) {
								_SellNumberNo = SellNumber;
								if (currentChoice == 1) {
									getEnterpriseInfo("sEnterpriseInfo",SellNumber);
								}
								if (Pattern.compile("^([a-zA-Z0-9]{17,21}|[a-zA-Z0-9]{9}|[a-zA-Z0-9]{15})$").matcher(SellNumber).matches()) {
									if (currentChoice == 0 && !pushToComp && !avoidRequest) {
										getContacts("getSContacts", SellNumber, true);
									}
								} else {
									try {
										((EditText) mainJson.get("_SComp")).setText("");
										_SCompNo = "";
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} else if (keyId.equals("_Sum")) {
							_SumFocus = false;
							autoComputeMainInfoAmount();
						} else if (keyId.equals("_TaxSum")) {
							_TaxSumFocus = false;
							autoComputeMainInfoAmount();
						}
					}
				}
			});
		}
		tLayout.addView(describeText, insertParams);
		tLayout.addView(lineSle, layoutParalParam);
		tLayout.addView(contentEdit, describeTextParams);

		try {
			mainJson.put(keyId, contentEdit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(keyId.equals("_InvoBillnum")){
			tLayout.setVisibility(View.GONE);
		}
		invoiceContent.addView(tLayout, contentParams);
	}

	/**
	 * Builds the attachment row with a preview and one button whose text selects its action: 上传
	 * opens the gallery picker (request 2), any other text deletes the uploaded file. attachAddBtn
	 * and picText are kept in fields for the handler and onActivityResult.
	 */
	public void insertAttachText(String titleStr, int posX, int posY, int marginTop, int marginBottom) {
		final String descriptionStr = titleStr;
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams imageTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,140);
		LinearLayout.LayoutParams layoutParalParam = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		contentParams.setMargins(0, marginTop, 0, marginBottom);
		imageTextParams.weight = 1.0f;
		layoutParalParam.setMargins(0, 10, 0, 10);

		// Create lineLayout
		LinearLayout tLayout = new LinearLayout(this);
		tLayout.setOrientation(LinearLayout.HORIZONTAL);
		tLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		tLayout.setPadding(10, 6, 10, 6);

		// Create descriptionTextView
		TextView describeText = new TextView(this);
		describeText.setTextSize(18);
		describeText.setTextColor(Color.rgb(153, 153, 153));
		describeText.setText(descriptionStr);
		describeText.setMinWidth(240);

		View lineSle = new View(this);
		lineSle.setBackgroundColor(Color.GRAY);
		
		attachAddBtn = new Button(this);
		attachAddBtn.setText("上传");
		attachAddBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if("上传".equals(attachAddBtn.getText().toString())){
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
				}else{
					delAttach();
				}
			}
		});
		
		picText = new ImageView(this);
		
		tLayout.addView(describeText, insertParams);
		tLayout.addView(lineSle, layoutParalParam);
		tLayout.addView(picText, imageTextParams);
		tLayout.addView(attachAddBtn, buttonParams);
		
		invoiceContent.addView(tLayout, contentParams);
	}

	/**
	 * Looks up companies by tax number and posts the result with operation id, getBContacts or
	 * getSContacts. Exactly one row fills the company; zero or several rows clear it, with the
	 * not-maintained toast only for zero rows when autoEdit is true. Network failure, a reply
	 * without success "true" or bad JSON post nothing and leave the fields unchanged.
	 */
	private void getContacts(final String id, final String taxno, final boolean autoEdit) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String cookie = SharedPreferencesUtils.getInstance().getValue(CheckActivity.this, "cookie", "");
					String getInfoURL = productURL + "/rest/api/attachment/baseinfo/Get?action=contacts&pagesize=15&taxno=" + taxno + "&pagenum=0";
					HttpUtil.sendGetRequestWithCookie(CheckActivity.this, getInfoURL, cookie, new Callback() {
						@Override
						public void onFailure(@NotNull Call call, @NotNull IOException e) {

						}

						@Override
						public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
							try {
								String strResult = response.body().string();
								JSONObject jsonObject = new JSONObject(strResult);
								if (jsonObject.has("success")
										&& jsonObject.getString("success").equals("true")) {
									JSONArray rowsArr = jsonObject.getJSONArray("rows");
									if (rowsArr.length() == 1) {
										JSONObject tmpJsonObject = rowsArr.getJSONObject(0);
										Message msg = myHandler.obtainMessage();
										Bundle b = new Bundle();
										b.putString("operation", id);
										b.putString("compname", tmpJsonObject.getString("compname"));
										b.putString("compno", tmpJsonObject.getString("compno"));
										b.putString("taxpayername", tmpJsonObject
												.getString("taxpayername"));
										msg.setData(b);
										myHandler.sendMessage(msg);
									} else {
										Message msg = myHandler.obtainMessage();
										Bundle b = new Bundle();
										if(rowsArr.length() == 0 && autoEdit){
											b.putString("showToast", "1");
										}
										b.putString("operation", id);
										b.putString("clear", "1");
										msg.setData(b);
										myHandler.sendMessage(msg);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Fetches the organisation data for a tax number and posts the first row under operation id;
	 * the handler then sets year, period and isratepay and fills that side's number and name. No
	 * rows, a failure or bad JSON post nothing, so myIsRatePay keeps its earlier value.
	 */
	private void getEnterpriseInfo(final String id, final String taxno) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String cookie = SharedPreferencesUtils.getInstance().getValue(CheckActivity.this, "cookie", "");
					String getInfoURL = productURL + "/rest/api/attachment/baseinfo/Get?action=defaulttaxno&taxno=" + taxno;
					HttpUtil.sendGetRequestWithCookie(CheckActivity.this, getInfoURL, cookie, new Callback() {
						@Override
						public void onFailure(@NotNull Call call, @NotNull IOException e) {

						}

						@Override
						public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
							try {
								String strResult = response.body().string();
								JSONObject jsonObject = new JSONObject(strResult);
								if (jsonObject.has("success")
										&& jsonObject.getString("success").equals("true")) {
									JSONArray rowsArr = jsonObject.getJSONArray("rows");
									if (rowsArr.length() >= 1) {
										JSONObject tmpJsonObject = rowsArr.getJSONObject(0);
										Message msg = myHandler.obtainMessage();
										Bundle b = new Bundle();
										b.putString("operation", id);
										b.putString("taxno", tmpJsonObject.getString("taxno"));
										b.putString("compname", tmpJsonObject.getString("compname"));
										b.putString("taxpayername", tmpJsonObject.getString("taxpayername"));
										b.putString("isratepay", tmpJsonObject.getString("isratepay"));
										b.putString("year", tmpJsonObject.getString("year"));
										b.putString("month", tmpJsonObject.getString("month"));
										msg.setData(b);
										myHandler.sendMessage(msg);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Adds a read-only labelled row, used for the invoice status. Its input is not registered in
	 * mainJson, so nothing reads it back.
	 */
	private void addShowView(String titleStr, String contentStr) {
		final String descriptionStr = titleStr;
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams describeTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParalParam = new LinearLayout.LayoutParams(
				1, LinearLayout.LayoutParams.MATCH_PARENT);

		contentParams.setMargins(0, 0, 0, 20);
		describeTextParams.weight = 1.0f;
		describeTextParams.setMargins(30, 0, 0, 0);
		layoutParalParam.setMargins(0, 10, 0, 10);

		// Create lineLayout
		LinearLayout tLayout = new LinearLayout(this);
		tLayout.setOrientation(LinearLayout.HORIZONTAL);
		tLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		tLayout.setPadding(10, 6, 10, 6);

		// Create descriptionTextView
		TextView describeText = new TextView(this);
		describeText.setTextSize(18);
		describeText.setTextColor(Color.rgb(153, 153, 153));
		describeText.setText(descriptionStr);
		describeText.setMinWidth(240);

		View lineSle = new View(this);
		lineSle.setBackgroundColor(Color.GRAY);
		
		// Create contentEditView
		EditText contentEdit = new EditText(this);
		contentEdit.setEnabled(false);
		contentEdit.setTextSize(18);
		contentEdit.setTextColor(Color.rgb(0, 0, 0));
		contentEdit.setText(contentStr);
		contentEdit.setBackgroundResource(fakeR.getId("drawable",
				"bg_edittext"));
		
		tLayout.addView(describeText, insertParams);
		tLayout.addView(lineSle, layoutParalParam);
		tLayout.addView(contentEdit, describeTextParams);
		
		invoiceContent.addView(tLayout, contentParams);
	}
	
	private Button attachAddBtn;
	private ImageView picText;
	/**
	 * Builds the agency switch row and, below it, a section with agency code and name inputs
	 * registered as _ActcompId and _ActcompName. The section starts hidden unless checked and
	 * follows the switch afterwards. switchBtn is created here and read by submit and
	 * validateSCode, so this must run in initView before any submit.
	 */
	private void insertToggleButton(String titleStr,boolean checked,String actcompId,String actcompName) {
		final String descriptionStr = titleStr;
		orgLayout = new LinearLayout(this);
		orgLayout.setOrientation(LinearLayout.VERTICAL);
		if(!checked){
			orgLayout.setVisibility(View.GONE);
		}
		
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams insertParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams describeTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutBParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams paralHParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams paralHParam2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);

		layoutBParams.setMargins(0, 0, 0, 20);
		paralHParam2.setMargins(20, 0, 20, 0);
		describeTextParams.weight = 1.0f;

		// Create lineLayout
		LinearLayout tLayout = new LinearLayout(this);
		tLayout.setOrientation(LinearLayout.HORIZONTAL);
		tLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		tLayout.setPadding(10, 6, 10, 6);

		// Create descriptionTextView
		TextView describeText = new TextView(this);
		describeText.setTextSize(18);
		describeText.setTextColor(Color.rgb(153, 153, 153));
		describeText.setText(descriptionStr);

		switchBtn = new Switch(this);
		switchBtn.setChecked(checked);
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					orgLayout.setVisibility(View.VISIBLE);
				} else {
					orgLayout.setVisibility(View.GONE);
				}
			}
		});
		tLayout.addView(describeText, describeTextParams);
		tLayout.addView(switchBtn, insertParams);
		
		invoiceContent.addView(tLayout, contentParams);
		TextView lineCSle = new TextView(this);
		lineCSle.setBackgroundColor(Color.GRAY);
		orgLayout.addView(lineCSle, paralHParam);
		
		LinearLayout tLayout2 = new LinearLayout(this);
		tLayout2.setOrientation(LinearLayout.HORIZONTAL);
		tLayout2.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		tLayout2.setPadding(10, 6, 10, 6);

		TextView describeText2 = new TextView(this);
		describeText2.setTextSize(18);
		describeText2.setTextColor(Color.rgb(153, 153, 153));
		describeText2.setText("机构代码:");
		// Create contentTextView
		EditText contentEdit2 = new EditText(this);
		contentEdit2.setTextSize(18);
		contentEdit2.setTextColor(Color.rgb(0, 0, 0));
		contentEdit2.setText(actcompId);
		contentEdit2.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		tLayout2.addView(describeText2, insertParams);
		tLayout2.addView(contentEdit2, describeTextParams);

		try {
			mainJson.put("_ActcompId", contentEdit2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		orgLayout.addView(tLayout2,contentParams);
		
		TextView lineCSle2 = new TextView(this);
		lineCSle2.setBackgroundColor(Color.GRAY);
		orgLayout.addView(lineCSle2, paralHParam2);
		
		LinearLayout tLayout3 = new LinearLayout(this);
		tLayout3.setOrientation(LinearLayout.HORIZONTAL);
		tLayout3.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		tLayout3.setPadding(10, 6, 10, 6);
		
		TextView describeText3 = new TextView(this);
		describeText3.setTextSize(18);
		describeText3.setTextColor(Color.rgb(153, 153, 153));
		describeText3.setText("机构名称:");
		// Create contentTextView
		EditText contentEdit3 = new EditText(this);
		contentEdit3.setTextSize(18);
		contentEdit3.setTextColor(Color.rgb(0, 0, 0));
		contentEdit3.setText(actcompName);
		contentEdit3.setBackgroundResource(fakeR.getId("drawable","bg_edittext"));
		tLayout3.addView(describeText3, insertParams);
		tLayout3.addView(contentEdit3, describeTextParams);
		
		try {
			mainJson.put("_ActcompName", contentEdit3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		orgLayout.addView(tLayout3,contentParams);
		
		// The section is added right after the switch row, so it appears directly beneath it when
		// shown.
		invoiceContent.addView(orgLayout, layoutBParams);

	}
}
