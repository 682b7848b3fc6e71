/*
 * Stores and reads per-account data in the three tables defined by DBHelper, where every row is
 * keyed by the custom and username pair. Each method opens the database, runs its statements with
 * bound arguments, and closes its cursors and the database before returning, so no connection
 * outlives a call. User info is kept as one JSON text, which queryUserinfo parses before adding
 * the current access token. Config pairs come back as a JSONObject, and message rows become
 * MessageModel objects whose icon getIcon resolves from the module id.
 */
package com.talvoria.mi8.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.MessageModel;
import com.talvoria.mi8.server.Server;
import com.talvoria.mi8.utils.DateUtil;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把返回对象中的userinfo和message转换为字符串，进行数据库操作。
 */
public class DAO {
	/**
	 * Opens the database, creating or upgrading it first if needed, each time a method calls
	 * getWritableDatabase.
	 */
	private DBHelper dbHelper;

	public DAO(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 用户信息添加到数据库中
	 * 
	 * @param custom
	 * @param username
	 * @param userinfo
	 */
	public void addToUserinfo(String custom, String username, String userinfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Inserts without checking for an existing row, so calling it twice for the same pair
		// leaves two rows. isUserinfoExisted tells whether this method or updateToUserinfo
		// applies.
		db.execSQL("insert into " + DBHelper.TABLE_USERINFO
				+ " (custom, username, userinfo) values (?,?,?)", new Object[] {
				custom, username, userinfo });
		db.close();
	}

	/**
	 * 删除用户信息
	 * 
	 * @param custom
	 * @param username
	 */
	public void deleteFromUserinfo(String custom, String username) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row for the pair, however many there are.
		db.execSQL("delete from " + DBHelper.TABLE_USERINFO
				+ " where custom=? and username=?", new Object[] { custom,
				username });
		db.close();
	}

	/**
	 * 更新用户信息
	 * 
	 * @param custom
	 * @param username
	 * @param userinfo
	 */
	public void updateToUserinfo(String custom, String username, String userinfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Changes every row for the pair; if no row exists, nothing is written and no error is
		// raised.
		db.execSQL("update " + DBHelper.TABLE_USERINFO
				+ " set userinfo=? where custom=? and username=?", new Object[] {
				userinfo, custom, username });
		db.close();
	}

	/**
	 * 用户信息是否存在
	 * 
	 * @param custom
	 * @param username
	 */
	public boolean isUserinfoExisted(String custom, String username) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_USERINFO, null,
				"custom=? and username=?",
				new String[] { custom, username },
				null, null, null, null);
		// True when at least one row matches the pair.
		boolean isExisted = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return isExisted;
	}

	/**
	 * 查询用户信息
	 */
	public String queryUserinfo(String custom, String username) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_USERINFO, null,
				"custom=? and username=?",
				new String[] { custom, username },
				null, null, null, null);
		// Used when no row matches; with several rows, the loop keeps the last one read.
		String userinfo = "{}";
		while (cursor.moveToNext()) {
			userinfo = cursor.getString(cursor.getColumnIndex("userinfo"));
		}
		JSONObject userinfoObject = new JSONObject();
		try {
			// If the stored text is not valid JSON, the catch leaves the empty object and "{}" is
			// returned. If the text parses but has no "userInfo" object, the parsed data comes
			// back without the token. Example: stored {"userInfo":{}} returns userInfo with
			// Authorization set to Server.getAccesstoken().
			userinfoObject = new JSONObject(userinfo);
			userinfoObject.getJSONObject("userInfo").put("Authorization",
					Server.getAccesstoken());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		cursor.close();
		db.close();
		return userinfoObject.toString();
	}

	/**
	 * 综合消息添加到数据库中
	 * 
	 * @param custom
	 * @param username
	 * @param messageList
	 */
	public void addToMessage(String custom, String username,
			LinkedList<MessageModel> messageList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One insert per message, with no check for rows already stored for the same module.
		for (int i = 0; i < messageList.size(); i++) {
			MessageModel message = messageList.get(i);
			db.execSQL(
					"insert into "
							+ DBHelper.TABLE_MESSAGE
							+ " (custom, username, moduleId, icon, unread, title, content, latestDate) values (?,?,?,?,?,?,?,?)",
					new Object[] { custom, username, message.getModuleId(),
							message.getIcon(), message.getUnread(),
							message.getTitle(), message.getContent(),
							message.getLatestDate() });
		}
		db.close();
	}

	/**
	 * 新消息到达后，更新消息
	 * 
	 * @param custom
	 * @param username
	 * @param moduleId
	 * @param unread
	 * @param content
	 * @param latestDate
	 */
	public void updateMessage(String custom, String username, String moduleId,
			String unread, String content, long latestDate) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only the row for this module of this account changes; title and icon keep their stored
		// values.
		db.execSQL("update "
				+ DBHelper.TABLE_MESSAGE
				+ " set unread=?,content=?,latestDate=? where custom=? and username=? and moduleId=?",
				new Object[] { unread, content, latestDate, custom, username,
						moduleId });
		db.close();
	}

	/**
	 * 在数据库查询相关配置
	 * 
	 * @param custom
	 * @param username
	 * @param config
	 */
	public JSONObject queryConfig(String custom, String username,
			String[] config) {
		JSONObject configValue = new JSONObject();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One query per requested key. A key with no row is left out of the result, and if a key
		// has several rows, the last one read overwrites the earlier ones.
		for (int i = 0; i < config.length; i++) {
			Cursor cursor = db.query(DBHelper.TABLE_CONFIG, null,
					"custom=? and username=? and c_key=?",
					new String[] { custom, username, config[i] }, null, null,
					null, null);
			while (cursor.moveToNext()) {
				String value = cursor.getString(cursor.getColumnIndex("c_value"));
				try {
					configValue.put(config[i], value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		db.close();
		return configValue;
	}

	/**
	 * 在数据库中查询自定义的配置（相对于默认）
	 * 
	 * @param custom
	 * @param username
	 */
	public JSONObject queryAllConfig(String custom, String username) {
		JSONObject allConfig = new JSONObject();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns every stored key of the pair, not only a requested set; duplicate keys resolve
		// as in queryConfig.
		Cursor cursor = db.query(DBHelper.TABLE_CONFIG, null,
				"custom=? and username=?", new String[] { custom, username },
				null, null, null, null);
		while (cursor.moveToNext()) {
			String key = cursor.getString(cursor.getColumnIndex("c_key"));
			String value = cursor.getString(cursor.getColumnIndex("c_value"));
			try {
				allConfig.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		db.close();
		return allConfig;
	}

	/**
	 * 配置信息添加到数据库中
	 * 
	 * @param custom
	 * @param username
	 * @param keys
	 * @param values
	 */
	public void addToConfig(String custom, String username, String[] keys,
			String[] values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// values must be at least as long as keys. Each pair is inserted as a new row, so a key
		// that is already stored gets a second row.
		for (int i = 0; i < keys.length; i++) {
			db.execSQL("insert into " + DBHelper.TABLE_CONFIG
					+ " (custom, username, c_key, c_value) values (?,?,?,?)",
					new Object[] { custom, username, keys[i], values[i] });
		}
		db.close();
	}

	/** 查询消息 **/
	public LinkedList<MessageModel> queryMessage(String custom, String username) {
		LinkedList<MessageModel> list = new LinkedList<MessageModel>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_MESSAGE, null,
				"custom=? and username=?",
				new String[] { custom, username }, null, null, null, null);
		while (cursor.moveToNext()) {
			// A row that throws while being read or converted is printed and skipped, so the list
			// keeps the other rows.
			try {
				String moduleId = cursor.getString(cursor
						.getColumnIndex("moduleId"));
				int icon = cursor.getInt(cursor.getColumnIndex("icon"));
				String unread = cursor.getString(cursor
						.getColumnIndex("unread"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				long latestDate = cursor.getLong(cursor
						.getColumnIndex("latestDate"));

				// The stored icon is only a fallback; getIcon replaces it for known module ids.
				int realIcon = getIcon(moduleId, icon);
				MessageModel model = new MessageModel(moduleId, realIcon,
						unread, title, content,
						DateUtil.getFormatDate(latestDate), latestDate);
				list.add(model);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		db.close();
		return list;
	}

	/** 确定图标 **/
	public int getIcon(String moduleId, int origin) {
		// Works in two steps: the module id picks an index, then the index picks a drawable.
		// Example: "MWI" gives 1, then message_warning; an unknown id keeps -1, and origin is
		// returned unchanged. A null moduleId throws from the string switch, which queryMessage
		// catches.
		int moduleIndex = -1;
		switch (moduleId) {
		case "MMP":
			moduleIndex = 0;
			break;
		case "MWI":
			moduleIndex = 1;
			break;
		case "MEA":
			moduleIndex = 2;
			break;
		case "MNI":
			moduleIndex = 3;
			break;
		case "MAI":
			moduleIndex = 4;
			break;
		default:
			break;
		}

		int iconId = 0;
		switch (moduleIndex) {
		case 0:
			iconId = R.drawable.message_netcall;
			break;
		case 1:
			iconId = R.drawable.message_warning;
			break;
		case 2:
			iconId = R.drawable.message_appflow;
			break;
		case 3:
			iconId = R.drawable.message_news;
			break;
		case 4:
			iconId = R.drawable.message_notice;
			break;
		default:
			iconId = origin;
			break;
		}
		return iconId;
	}
}
