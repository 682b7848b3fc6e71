/*
 * Collects an invoice's code, number, date, and either its pre-tax amount or check code, validates
 * them with regular expressions, and sends them with the previous screen's data to a backend
 * request. onCreate keeps the incoming extras in bundle, creates the handler and calls initView to
 * wire the listeners. A submit click runs checkData, builds the JSON, shows a blocking progress
 * dialog and calls RequestUtil.getTrueResult with myHandler. MyHandler closes the dialog, then
 * either adds the entered values to bundle and opens CheckActivity or shows the returned message.
 */
package com.talvoria.mi8.invoice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.activity.BaseActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class InvoiceInputActivity extends BaseActivity {
	/**
	 * Resolves layout and view ids by type and name; it is static but reassigned on every
	 * onCreate.
	 */
	private static NGFakeR fakeR;
	// 取得发票信息的输入框对象
	private EditText invoiceInputNoET;
	private EditText invoiceInputNumET;
	private EditText invoiceInputDateET;
	private EditText invoiceInputMoneyET;
	// 取得开票金额的标签对象
	private TextView invoiceInputMoneyText;

	private MyHandler myHandler;

	// 请求网络的等待进度条
	private ProgressDialog progressDialog;

	// 存储上一个页面传递的企业信息、纳税人识别号等信息和存储这个页面的校验信息
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 此处实例化反射的app资源类
		fakeR = new NGFakeR(this);
		// 屏幕常亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//隐藏系统标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Window features must be requested before content is set, so requestWindowFeature has to
		// stay above this call.
		setContentView(fakeR.getId("layout", "invoice_input"));
		// 接收上一个页面传递过来的数据
		bundle = this.getIntent().getExtras();

		// The submit listener hands myHandler to the request, so the handler must exist before
		// initView wires that listener.
		myHandler = new MyHandler();
		initView();
	}

	private void initView() {
		invoiceInputNoET = (EditText) findViewById(fakeR.getId("id", "invoiceInputNo"));
		invoiceInputNumET = (EditText) findViewById(fakeR.getId("id", "invoiceInputNum"));
		invoiceInputDateET = (EditText) findViewById(fakeR.getId("id", "invoiceInputDate"));
		invoiceInputMoneyET = (EditText) findViewById(fakeR.getId("id", "invoiceInputMoney"));
		invoiceInputMoneyText = (TextView) findViewById(fakeR.getId("id", "invoiceInputMoneyText"));

		invoiceInputDateET.setHintTextColor(Color.rgb(219, 219, 219));
		invoiceInputMoneyET.setHintTextColor(Color.rgb(219, 219, 219));

		ImageButton backBtn = (ImageButton) findViewById(fakeR.getId("id", "input_bt_back"));
		// 当发票号码框获取到焦点时，根据发票代码切换金额或校验码的输入提示
		invoiceInputNoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Ten digits with the eighth being 1 and the last 0, e.g. "1234567190", means
					// the fourth field takes a decimal pre-tax amount.
					if (checkPattern(invoiceInputNumET.getText().toString(), "^\\d{7}1\\d{1}0$")) {
						invoiceInputMoneyText.setText("开票金额");
						invoiceInputMoneyET.setHint("不含税金额");
						invoiceInputMoneyET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					} else if (checkPattern(invoiceInputNumET.getText().toString(), "^(\\d{7}(3|6)\\d{1}0)|(0\\d{9}0(4|5|7))")
							|| checkPattern(invoiceInputNumET.getText().toString(), "^\\d{10}1(1|2)")) {
						// 当发票代码符合其余规则时，改为输入校验码
						invoiceInputMoneyText.setText("校验码");
						// matches() must cover the whole text, so the ungrouped alternation
						// accepts ten digits with the eighth being 3 or 6 and the last 0 (e.g.
						// "1234567310"), or twelve digits starting with 0 and ending 04, 05 or 07;
						// the third pattern takes twelve digits ending 11 or 12.
						invoiceInputMoneyET.setHint("校验码后六位");
						invoiceInputMoneyET.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else {
						// Any other code, empty included, leaves the fourth field's label and
						// input type as they were.
						Toast.makeText(InvoiceInputActivity.this, "发票代码有误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InvoiceInputActivity.this.finish();
			}
		});

		Button invoiceInputBtn = (Button) findViewById(fakeR.getId("id", "invoiceInputBtn"));
		invoiceInputBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 检验输入是否可以提交查验
				if (checkData()) {
					// 存储请求真实数据的数据
					JSONObject obj = new JSONObject();
					// 拼装请求数据
					try {
						// The fourth field serves as amount or check code, so its text is sent
						// under both checkCode and Amount.
						obj.put("type", bundle.getString("type"));
						obj.put("invoCode", invoiceInputNumET.getText().toString());
						obj.put("invoNo", invoiceInputNoET.getText().toString());
						obj.put("inDate", invoiceInputDateET.getText().toString());
						obj.put("checkCode", invoiceInputMoneyET.getText().toString());
						obj.put("Amount", invoiceInputMoneyET.getText().toString());
						obj.put("companyNo", bundle.getString("enterpriseNo"));
						obj.put("taxNo", bundle.getString("taxno"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 打开等待进度条并向后台请求数据
					progressDialog = ProgressDialog.show(InvoiceInputActivity.this, null, "加载中", true, false);
					// The dialog above is indeterminate and not cancelable, so it blocks the
					// screen until MyHandler dismisses it.
					RequestUtil.getTrueResult("http://invoice-sync.example:8088/InvoBillApi/GetTrueResult", myHandler, obj);
				}
			}
		});

	}
	// 检查输入数据是否符合提交要求
	private boolean checkData() {
		// Checks run in order and stop at the first failure with its own toast; the code patterns
		// match those in the focus listener.
		if (!(checkPattern(invoiceInputNumET.getText().toString(), "^\\d{7}1\\d{1}0$")
				|| checkPattern(invoiceInputNumET.getText().toString(), "^(\\d{7}(3|6)\\d{1}0)|(0\\d{9}0(4|5|7))")
				|| checkPattern(invoiceInputNumET.getText().toString(), "^\\d{10}1(1|2)"))) {
			Toast.makeText(this, "发票代码格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!checkPattern(invoiceInputNoET.getText().toString(), "^\\d{8}$")) {
			Toast.makeText(this, "发票号码格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Accepts yyyyMMdd for years 1900 to 2099, with an optional zero before month or day; 31
		// only in long months, February up to 28, and 29 only in leap years. E.g. "20240229"
		// passes through the leap branch, while "20230229" fails.
		if (!checkPattern(invoiceInputDateET.getText().toString(),
				"^((((19|20)\\d{2})(0?(1|[3-9])|1[012])(0?[1-9]|[12]\\d|30))|(((19|20)\\d{2})(0?[13578]|1[02])31)|(((19|20)\\d{2})0?2(0?[1-9]|1\\d|2[0-8]))|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))0?229))$")) {
			Toast.makeText(this, "开票日期格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Only emptiness is checked here; the value's format is not.
		if ("".equals(invoiceInputMoneyET.getText().toString())) {
			Toast.makeText(this, "请先输入专票金额", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
	// 检验字符串是否可以匹配正则表达式
	private boolean checkPattern(String str, String patternStr) {
		Pattern pattern = Pattern.compile(patternStr);
		return pattern.matcher(str).matches();
	}

	/**
	 * Created in onCreate, the handler runs on the main thread, so it may touch views and the
	 * dialog.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String operation = data.getString("operation");
			// 当后台的返回完成后，关闭等待界面
			progressDialog.dismiss();

			// The dialog is dismissed before branching so it closes on both outcomes. On success
			// the values are added to bundle, which still holds the earlier screen's type,
			// enterpriseNo and taxno. This screen is not finished, so going back returns here.
			if ("success".equals(operation)) {
				bundle.putString("invoiceCode", invoiceInputNumET.getText().toString());
				bundle.putString("invoNo", invoiceInputNoET.getText().toString());
				bundle.putString("inDate", invoiceInputDateET.getText().toString());
				bundle.putString("checkCode", invoiceInputMoneyET.getText().toString());
				bundle.putString("Amount", invoiceInputMoneyET.getText().toString());
				bundle.putString("invoiceData", data.getString("invoiceData"));
				bundle.putString("dataSource", "trueSource");

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(InvoiceInputActivity.this, CheckActivity.class);
				startActivity(intent);
			} else {
				// Any operation other than "success", absent included, shows the returned message.
				Toast.makeText(InvoiceInputActivity.this, data.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
