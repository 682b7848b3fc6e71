/*
 * Bridges actions requested from a displayed push message to the Android activity hosting it, such
 * as opening links, starting intents, showing toasts, reporting results and closing the screen.
 * Each handler holds the activity only through a weak reference and the message entity it was
 * built with, and every action first checks that the activity still exists. A static initializer
 * builds the string table that log texts, preference keys and intent extra names are read from.
 */
package cn.jpush.android.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.api.ApiUtils;
import cn.jpush.android.data.IntentMessage;
import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.data.PageMessage;
import cn.jpush.android.helpers.ActionResultHelper;
import cn.jpush.android.helpers.DebugHelper;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.ui.PopWinActivity;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtil;

import java.lang.ref.WeakReference;

public final class ActionHandler {
	// Decodes the obfuscated string table
	static {
		// Fills the twenty table slots one string per pass: each pass transforms the characters of
		// the current input, interns the result, and the switch stores it at the current index,
		// then advances index and state so slots fill from 0 up to 19, after which the table is
		// published to the static field.
		String[] table = new String[20];
		String encoded = "";
		int state = -1;
		int index = 0;
		decode: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int pending;
			if (length <= 1) {
				pos = 0;
				pending = 0;
			} else {
				pos = 0;
				pending = 0;
			}
			while (true) {
				if (pending != 0) {
					int step = pos;
					while (true) {
						char ch = chars[pos];
						int keyIndex = step % 5;
						// Each character is XORed with one of five key values, chosen by its
						// running position modulo 5, so the key cycles along the string.
						chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 25 : 61 : 36 : 122 : 107));
						step++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					pos = step;
					pending = 0;
					continue;
				}
				if (length <= pos) {
					String decoded = new String(chars).intern();
					switch (state) {
						case 0:
							table[index] = decoded;
							encoded = "";
							index = 2;
							state = 1;
							break;
						case 1:
							table[index] = decoded;
							encoded = "";
							index = 3;
							state = 2;
							break;
						case 2:
							table[index] = decoded;
							encoded = "";
							index = 4;
							state = 3;
							break;
						case 3:
							table[index] = decoded;
							encoded = "";
							state = 4;
							index = 5;
							break;
						case 4:
							table[index] = decoded;
							encoded = "";
							index = 6;
							state = 5;
							break;
						case 5:
							table[index] = decoded;
							encoded = "";
							index = 7;
							state = 6;
							break;
						case 6:
							table[index] = decoded;
							encoded = "";
							index = 8;
							state = 7;
							break;
						case 7:
							table[index] = decoded;
							encoded = "";
							index = 9;
							state = 8;
							break;
						case 8:
							table[index] = decoded;
							encoded = "";
							index = 10;
							state = 9;
							break;
						case 9:
							table[index] = decoded;
							encoded = "";
							index = 11;
							state = 10;
							break;
						case 10:
							table[index] = decoded;
							encoded = "";
							state = 11;
							index = 12;
							break;
						case 11:
							table[index] = decoded;
							encoded = "";
							state = 12;
							index = 13;
							break;
						case 12:
							table[index] = decoded;
							encoded = "";
							state = 13;
							index = 14;
							break;
						case 13:
							table[index] = decoded;
							index = 15;
							encoded = "";
							state = 14;
							break;
						case 14:
							table[index] = decoded;
							index = 16;
							state = 15;
							encoded = "";
							break;
						case 15:
							table[index] = decoded;
							index = 17;
							state = 16;
							encoded = "";
							break;
						case 16:
							table[index] = decoded;
							index = 18;
							state = 17;
							encoded = "";
							break;
						case 17:
							table[index] = decoded;
							index = 19;
							state = 18;
							encoded = "";
							break;
						case 18:
							table[index] = decoded;
							strings = table;
							break decode;
						default:
							table[index] = decoded;
							encoded = "";
							state = 0;
							index = 1;
							break;
					}
					break;
				}
				pending = 1;
			}
		}
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException; the weak reference
	 * lets the activity be collected while this handler is still reachable.
	 */
	public ActionHandler(Context context, MessageEntity entity) {
		activityRef = new WeakReference<>((Activity) context);
		message = entity;
	}

	public final void closeActivity() {
		if (activityRef.get() != null) {
			Logger.debug();
			activityRef.get().finish();
		}
	}

	/**
	 * Parses the id as an int result code for the message; any parse failure, including null, is
	 * logged and replaced by 1100 before the result is reported against the current activity.
	 */
	private void dismissNotification(String notificationId) {
		int code;
		try {
			code = Integer.parseInt(notificationId);
		} catch (Exception e) {
			new StringBuilder(strings[15]).append(notificationId);
			Logger.error();
			code = 1100;
		}
		ActionResultHelper.reportResult(message.messageId, code, activityRef.get());
	}

	public final void finishPushActivity() {
		if (activityRef.get() != null
				&& activityRef.get() instanceof PushActivity) {
			((PushActivity) activityRef.get()).dismiss();
		}
	}

	/**
	 * The result is reported before the flags are read, so it is sent even when neither flag is
	 * set.
	 */
	public final void handleDismissFlags(String notificationId, String closeFlag, String reportFlag) {
		if (activityRef.get() != null) {
			new StringBuilder(strings[9]).append(notificationId).append(strings[11]).append(closeFlag)
					.append(strings[10]).append(reportFlag);
			Logger.debug();
			dismissNotification(notificationId);
			boolean shouldReport = false;
			boolean shouldClose = false;
			try {
				// Boolean.parseBoolean never throws and is true only for "true" in any case, so
				// null or other text leaves both flags false.
				shouldClose = Boolean.parseBoolean(closeFlag);
				shouldReport = Boolean.parseBoolean(reportFlag);
			} catch (Exception exception) {
			}
			if (shouldReport) {
				ApiUtils.reportMessageStatus(activityRef.get(), message, 0);
			}
			if (shouldClose) {
				activityRef.get().finish();
			}
		}
	}

	/**
	 * Order matters: the result is reported and the URL opened while the activity is alive, the
	 * message status is reported, and only then is the activity finished.
	 */
	public final void openAndReport(String notificationId, String url) {
		if (activityRef.get() != null) {
			dismissNotification(notificationId);
			processOpenRequest(url);
			ApiUtils.reportMessageStatus(activityRef.get(), message, 0);
			activityRef.get().finish();
		}
	}

	public final void openLinkAndClose(String url) {
		Activity activity = activityRef.get();
		if (activity != null) {
			try {
				AppUtils.openUrl(activity, url);
				// Finishing happens only when opening the URL did not throw, so a failed open
				// leaves the screen in place.
				activity.finish();
			} catch (Exception exception) {
				Logger.errorWithTag(strings[7], strings[8]);
			}
		}
	}

	/**
	 * Routes by message kind; page and intent messages take the URL as their target only when they
	 * have none, and this changes the shared message entity.
	 */
	public final void processOpenRequest(String url) {
		Activity activity = activityRef.get();
		if (activity != null) {
			new StringBuilder(strings[0]).append(url);
			Logger.debug();
			MessageEntity entity = message;
			if (entity.isPageMessage()) {
				PageMessage pageMessage = (PageMessage) entity;
				if (TextUtils.isEmpty(pageMessage.targetUrl)) {
					pageMessage.targetUrl = url;
				}
				// A page message with a resource path launches that path and reports status 0 then
				// 1, returning without the generic display below.
				if (!TextUtils.isEmpty(pageMessage.resourcePath)) {
					AppUtils.launchTarget(activity, pageMessage.resourcePath);
					ApiUtils.reportMessageStatus(activity, pageMessage, 0);
					ApiUtils.reportMessageStatus(activity, pageMessage, 1);
					return;
				}
			} else if (entity.isIntentMessage()) {
				IntentMessage intentMessage = (IntentMessage) entity;
				if (TextUtils.isEmpty(intentMessage.targetUrl)) {
					intentMessage.targetUrl = url;
				}
				// An intent message with an intent URI starts the built intent directly and skips
				// the generic display.
				if (!TextUtils.isEmpty(intentMessage.intentUri)) {
					activity.startActivity(AppUtils.buildIntent(activity, entity, false));
					return;
				}
			} else {
				// Any other message type is only logged as a warning; nothing is shown.
				new StringBuilder(strings[1]).append(entity.messageType);
				Logger.warn();
				return;
			}
			// Reached only by page or intent messages that lacked their resource path or intent
			// URI.
			ServiceInterface.showMessage(activity, entity);
		}
	}

	/**
	 * Does nothing unless debugging is enabled in the configuration.
	 */
	public final void showDebugMessage(String text) {
		if (JPushConfig.debugEnabled) {
			new StringBuilder(strings[17]).append(text);
			Logger.debug();
			if (activityRef.get() == null) {
				return;
			} else {
				DebugHelper.show(activityRef.get(), text);
			}
		}
	}

	/**
	 * Only stores the value under a fixed preference key for the activity; nothing is displayed
	 * here.
	 */
	public final void showInAppMessage(String value) {
		Activity activity = activityRef.get();
		if (activity == null) {
			return;
		} else {
			AppUtils.saveValue(activity, strings[16], value);
			return;
		}
	}

	public final void showNotification(String title, String content, String typeCode) {
		int type = 0;
		try {
			// A missing or non-numeric type code leaves the type at 0 before it is converted and
			// passed on.
			type = Integer.parseInt(typeCode);
		} catch (Exception exception) {
			new StringBuilder(strings[12]).append(typeCode);
			Logger.debug();
		}
		if (activityRef.get() == null) {
			return;
		} else {
			new StringBuilder(strings[14]).append(title).append(strings[13]).append(content);
			Logger.debug();
			AppUtils.performAction(activityRef.get(), title, content, ApiUtils.convertValue(type));
			return;
		}
	}

	public final void showToast(String text) {
		if (activityRef.get() != null) {
			new StringBuilder(strings[2]).append(text);
			Logger.debug();
			Toast.makeText(activityRef.get(), text, Toast.LENGTH_SHORT).show();
		}
	}

	public final void startActionIntent(String action, String extra) {
		Activity activity = activityRef.get();
		if (activity != null) {
			try {
				// The category is the app's own package name and FLAG_ACTIVITY_NEW_TASK is set; a
				// failure to start, such as no matching activity, is caught and logged with the
				// action name.
				Intent intent = new Intent(action);
				intent.addCategory(activity.getPackageName());
				intent.putExtra(strings[19], extra);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (Exception exception) {
				Logger.errorWithTag(strings[7],
						new StringBuilder(strings[18]).append(action).toString());
			}
		}
	}

	public final void startActivityByName(String className, String extra) {
		new StringBuilder(strings[4]).append(className);
		Logger.debug();
		// An empty class name is logged as an error but does not return; Class.forName then fails
		// and is logged, so no activity starts.
		if (StringUtil.isEmpty(className)) {
			Logger.errorWithTag(strings[7], strings[3]);
		}
		Activity activity = activityRef.get();
		if (activity != null) {
			Class<?> targetClass = null;
			try {
				targetClass = Class.forName(className);
			} catch (Exception exception) {
				Logger.errorWithTag(strings[7], strings[5]);
			}
			// Stays null when the class could not be loaded, which skips the launch.
			if (targetClass != null) {
				Intent intent = new Intent(activity, targetClass);
				intent.putExtra(strings[6], extra);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}
	}

	public final void updatePopWin(String content) {
		// Only a PopWinActivity can take new content; any other host activity ignores the call.
		if (activityRef.get() != null
				&& activityRef.get() instanceof PopWinActivity) {
			((PopWinActivity) activityRef.get()).updateContent(content);
		}
	}

	/**
	 * Written once by the static initializer and read-only afterwards; indexes 0 to 19 are all
	 * filled before any instance method runs.
	 */
	private static String[] strings;
	private final WeakReference<Activity> activityRef;
	/**
	 * Shared by all actions of this handler; processOpenRequest may set its target URL in place.
	 */
	private final MessageEntity message;
}
