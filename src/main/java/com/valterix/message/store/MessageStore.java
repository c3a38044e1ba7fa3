package com.valterix.message.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valterix.crash.CrashReporter;
import com.valterix.message.net.MessageClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * All state is static and shared. Constructing an instance resets it and loads it, and the static
 * methods need a constructor to have run first because db is null until then.
 */
public class MessageStore {

	private static MessageDatabase db;
	private static Context c;
	public static MessageClient fetcher;
	private static ArrayList<MessageGroup> groups;
	private static String dbName;
	private static String userName;
	private static int applicationId;
	public static boolean messagesFetched = false;
	public static boolean tableEmpty = true;
	private static long maxServerMessageId;
	private static long lastMessageId;
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;

	/**
	 * Steps run in order: fetch and insert, purge expired rows only if the table holds data,
	 * reload groups, then raise the saved lastMessID. Any Throwable leaves messagesFetched false
	 * and tableEmpty true.
	 */
	public MessageStore(Context context, int appId,
			String defaultUser, long defaultLastMessageId, int runCount) {
		try {
			messagesFetched = false;
			c = context;
			prefs = PreferenceManager.getDefaultSharedPreferences(c);
			prefsEditor = prefs.edit();
			applicationId = appId;
			// A stored user name wins over defaultUser; writing it back keeps the first default
			// from then on.
			userName = prefs.getString("userName", defaultUser);
			lastMessageId = prefs.getLong("lastMessID", defaultLastMessageId);
			// One database file per application id, e.g. id 42 gives "42.db".
			dbName = applicationId + ".db";
			prefsEditor.putInt("applicationID_new", applicationId);
			prefsEditor.putString("userName", userName);
			prefsEditor.commit();

			// Must follow the dbName assignment: DatabaseHelper reads the static dbName when it is
			// built.
			db = new MessageDatabase(context);
			fetchMessages(runCount);
			// Removes the expired messages from the database
			if (!tableEmpty)
				deleteExpiredMessages();

			loadMessages();
			logDebug("LIST TAB after Read -" + groups);
			logDebug("Last Saved Mess=" + lastMessageId);
			logDebug("max Number From Server=" + maxServerMessageId);
			// maxServerMessageId now holds the highest messid loaded from the local table. The
			// saved value is only raised, never lowered: saved 120 with 135 loaded stores 135,
			// with 110 loaded stays 120.
			if (lastMessageId < maxServerMessageId) {
				prefsEditor.putLong("lastMessID", maxServerMessageId);
				prefsEditor.commit();
				logDebug("NEW max Number=" + maxServerMessageId);
			}

			prefsEditor.commit();
		} catch (Throwable e) {
			messagesFetched = false;
			tableEmpty = true;
		}

	}

	/**
	 * @return the table of Messages in the database
	 */
	public static ArrayList<MessageGroup> getGroups() {
		loadMessages();
		return groups;
	}

	/**
	 * Fetches the messages from the message server and stores them in the DB.
	 */
	void fetchMessages(int runCount) {
		// The database stays open for the whole fetch and insert and is closed at the end.
		db.open();
		fetcher = new MessageClient();
		fetcher.fetchMessages(c, runCount);
		int status = fetcher.getStatus();
		// Only status 3 leads to parsing; any other status just refreshes tableEmpty.
		if (status == 3) {
			try {
				// Set before parsing, so it stays true even when parsing fails below.
				messagesFetched = true;
				InputStream iStream = null;
				// This local list shadows the static groups field, which this method leaves
				// untouched.
				ArrayList<MessageGroup> groups = null;

				iStream = new ByteArrayInputStream(fetcher.getResponse()
						.getBytes("UTF-8"));

				XmlMessageParser parser = new XmlMessageParser(iStream);
				groups = parser.getGroups();

				if (groups != null && groups.size() != 0) {
					Iterator<MessageGroup> it = groups.iterator();
					while (it.hasNext()) {
						MessageGroup g = it.next();
						ArrayList<FeedbackItem> items = g.getMessages();
						for (FeedbackItem fbi : items) {

							// A rejected insert, such as a repeated messid hitting the primary
							// key, returns -1 and the loop carries on.
							db.insertMessage(fbi);
							// One flag per type, e.g. type "poll" sets "poll_newMess". It is set
							// even when the insert was rejected.
							String newMessageKey = fbi.getType().concat("_newMess");
							prefsEditor.putBoolean(newMessageKey, true);

						}

					}
					prefsEditor.commit();

				}
			} catch (Throwable e) {
				// The report carries the user name, application id and the full raw response.
				StringBuilder message = new StringBuilder();
				message.append("[UserName=");
				message.append(userName);
				message.append("]");
				message.append("\n");
				message.append("[ApplicationID=");
				message.append(applicationId);
				message.append("]");
				message.append("\n");
				message.append("[XML RECEIVED=");
				message.append(fetcher.getResponse());
				message.append("]");
				message.append("\n");
				logDebug(message.toString());

				tableEmpty = db.isEmpty();
				CrashReporter.recordException(new RuntimeException(message
						.toString(), e));
			}
		}
		tableEmpty = db.isEmpty();
		db.close();
	}

	/**
	 * Load the current store of message groups into a class variable.
	 */
	public static void loadMessages() {
		// groups is replaced before reading, so after any failure it ends up empty rather than
		// null.
		groups = new ArrayList<MessageGroup>();
		// Stays 0 unless every group is built, so an empty table or a failure gives
		// maxServerMessageId 0.
		long messIdMax = 0;
		Cursor c = null;
		try {
			db.open();

			c = db.queryAll();

			if (c != null && c.getCount() != 0) {
				// need to read the data into an ArrayList first...
				ArrayList<FeedbackItem> messages = new ArrayList<FeedbackItem>();
				ArrayList<String> types = new ArrayList<String>();
				long readMax = 0;
				if (c.moveToFirst()) {
					do {
						long messid_DB = c.getLong(c
								.getColumnIndex(MessageDatabase.KEY_MESSID));
						String type_DB = c.getString(c
								.getColumnIndex(MessageDatabase.KEY_TYPE));
						String date_DB = c.getString(c
								.getColumnIndex(MessageDatabase.KEY_DATE));
						long expired_DB = c
								.getLong(c
										.getColumnIndex(MessageDatabase.KEY_EXPIRED));
						String sender_DB = c
								.getString(c
										.getColumnIndex(MessageDatabase.KEY_SENDER));
						String body_DB = c
								.getString(c
										.getColumnIndex(MessageDatabase.KEY_BODY));
						String html_DB = c
								.getString(c
										.getColumnIndex(MessageDatabase.KEY_HTML));

						String multichoice_DB = c
								.getString(c
										.getColumnIndex(MessageDatabase.KEY_MULTYCHOICE));
						String dropdown_DB = c
								.getString(c
										.getColumnIndex(MessageDatabase.KEY_DROPDOWN));

						FeedbackItem item = new FeedbackItem(messid_DB,
								type_DB, date_DB, expired_DB, sender_DB,
								body_DB, html_DB, multichoice_DB,
								dropdown_DB);
						messages.add(item);
						// Types keep first-seen order, so groups follow the row order of the
						// query, and messages inside a group keep it too.
						if (!types.contains(type_DB)) {
							types.add(type_DB);
						}

						// e.g. rows with messid 5, 9, 7 give readMax 9.
						if (messid_DB > readMax)
							readMax = messid_DB;

					} while (c.moveToNext());
				}
				c.close();
				// now construct the groups based on the types that have
				// been set
				for (String type : types) {
					ArrayList<FeedbackItem> msgs = new ArrayList<FeedbackItem>();
					for (FeedbackItem item : messages) {
						// A row with a null type throws here, and the catch then leaves groups
						// empty.
						if (item.type.equals(type)) {
							msgs.add(item);
						}
					}
					MessageGroup group = new MessageGroup(type, msgs);
					groups.add(group);
				}
				// the highest id only counts once all groups are built
				messIdMax = readMax;
			}

		} catch (Throwable e) {
			StringBuilder errorToLog = new StringBuilder();
			StackTraceElement[] trace = e.getStackTrace();

			for (int f = 0; f < trace.length; f++) {
				errorToLog.append(trace[f].toString());
				errorToLog.append("\n");
			}
			errorToLog.append("[UserName=");
			errorToLog.append(userName);
			errorToLog.append("]");
			errorToLog.append("\n");
			errorToLog.append("[ApplicationID=");
			errorToLog.append(applicationId);
			errorToLog.append("]");
			errorToLog.append("\n");
			errorToLog.append("\n");
			errorToLog.append("\n");
			logDebug(errorToLog.toString());
			CrashReporter.recordException(new RuntimeException(errorToLog
					.toString(), e));
			if (groups != null) {
				groups.clear();
			}

		} finally {
			// Close errors are ignored so db.close() below still runs.
			if (c != null && !c.isClosed()) {
				try {
					c.close();
				} catch (Throwable t) {

				}
			}
			try {
				db.close();
			} catch (Throwable e2) {

			}
		}

		// Assigned after the finally block, so a failed load also resets it to 0.
		maxServerMessageId = messIdMax;

	}

	/**
	 * Deletes all the expired message from the database. Keeps the last feedback
	 * and last poll sent to the user.
	 */
	void deleteExpiredMessages() {
		// Rules: expired 0 means no expiry, any other value below now is deleted. Of "feedback"
		// and "poll" rows (any case), only the last of each type in row order is kept, e.g.
		// feedback ids 3, 8, 12 delete 3 and 8. The kept row still falls to the expiry rule.
		long time_current = System.currentTimeMillis();
		ArrayList<Long> delIDs = new ArrayList<Long>();
		Cursor c = null;
		try {
			db.open();
			c = db.queryAll();
			long feedbackID = 0;
			long pollID = 0;
			if (c != null && c.moveToFirst()) {
				do {

					long expired_DB = c
							.getLong(c
									.getColumnIndex(MessageDatabase.KEY_EXPIRED));
					if (expired_DB != 0)

					{
						if (expired_DB < time_current) {
							delIDs.add(c.getLong(c
									.getColumnIndex(MessageDatabase.KEY_MESSID)));

						}
					}
					String type = c.getString(c
							.getColumnIndex(MessageDatabase.KEY_TYPE));
					if (type.equalsIgnoreCase("feedback")) {

						// 0 stands for "none seen yet", so a row whose messid is 0 is never queued
						// by this rule.
						if (feedbackID != 0)
							delIDs.add(feedbackID);

						feedbackID = c.getLong(c
								.getColumnIndex(MessageDatabase.KEY_MESSID));
					}

					if (type.equalsIgnoreCase("poll")) {

						if (pollID != 0)
							delIDs.add(pollID);

						pollID = c.getLong(c
								.getColumnIndex(MessageDatabase.KEY_MESSID));
					}

				} while (c.moveToNext());
				c.close();

			}

			logDebug("Delete Expired Message-" + delIDs.toString());
			// An id can be queued twice; the second delete matches nothing.
			for (long id : delIDs) {
				db.deleteById(id);
			}
		} catch (Throwable e2) {
			CrashReporter.recordException(e2);

		} finally {
			if (c != null && !c.isClosed()) {
				try {
					c.close();
				} catch (Throwable t) {

				}
			}
			// Runs before close because isEmpty() queries the open database. A failure above still
			// refreshes the flag.
			tableEmpty = db.isEmpty();
			try {
				db.close();
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * Deletes the given message by specified ID.
	 * 
	 * @param id
	 *            the message id
	 */
	public static void deleteMessage(long id) {

		db.open();
		db.deleteById(id);
		// Must come before close(); isEmpty() queries the open database.
		tableEmpty = db.isEmpty();
		db.close();
	}

	/**
	 * Deletes the given message by specified type.
	 * 
	 * @param type
	 *            the message type
	 */
	public static void deleteMessagesOfType(String type) {
		db.open();
		db.deleteByType(type);

		tableEmpty = db.isEmpty();
		db.close();

	}

	/**
	 * Debug logging hook; does nothing.
	 */
	static void logDebug(String message) {
	}

	/**
	 * Helper utility class which is used for the local database to store all
	 * messages
	 */
	static class MessageDatabase {

		/**
		 * Column names shared with the cursor reads in loadMessages and deleteExpiredMessages.
		 */
		public static final String KEY_MESSID = "messid";
		public static final String KEY_TYPE = "type";
		public static final String KEY_DATE = "date";
		public static final String KEY_EXPIRED = "expired";
		public static final String KEY_SENDER = "sender";
		public static final String KEY_BODY = "body";
		public static final String KEY_HTML = "html";
		public static final String KEY_MULTYCHOICE = "multichoice";
		public static final String KEY_DROPDOWN = "dropdown";

		private static final String TABLE_NAME = "messages";

		/**
		 * Raising this makes onUpgrade drop every stored message.
		 */
		private static final int DATABASE_VERSION = 1;

		private final Context context;

		private DatabaseHelper helper;
		private SQLiteDatabase database;
		/**
		 * Static and set by the constructor; onCreate only runs on the first
		 * getWritableDatabase(), which comes after it is set. Only messid has a declared type.
		 */
		private static String createTableSql;

		public MessageDatabase(Context ctx) {
			this.context = ctx;
			helper = new DatabaseHelper(context);

			createTableSql = "create table " + TABLE_NAME + " (" + KEY_MESSID
					+ " long primary key, " + KEY_TYPE + ", " + KEY_DATE + ", "
					+ KEY_EXPIRED + ", " + KEY_SENDER + ", " + KEY_BODY + ", "
					+ KEY_HTML + ", " + KEY_MULTYCHOICE + ", " + KEY_DROPDOWN
					+ ");";
		}

		/**
		 * SQL helper class. This class extends SQLiteOpenHelper to manage the
		 * database.
		 */
		private static class DatabaseHelper extends SQLiteOpenHelper {

			DatabaseHelper(Context context) {
				super(context, dbName, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(createTableSql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// We upgrade by dropping the table.
				Log.w("DBAdapter", "Upgrading database from version "
						+ oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
			}
		}

		/**
		 * Opens the database for reading and writing.
		 * 
		 * @return The MessageDatabase
		 */
		public MessageDatabase open() {
			database = helper.getWritableDatabase();
			return this;
		}

		/**
		 * Closes the database.
		 */
		public void close() {
			helper.close();
		}

		/**
		 * Insert a message into the database. Database needs to have already
		 * been opened by the caller using open().
		 * 
		 * @return the id of the item actually added
		 */
		public long insertMessage(FeedbackItem nextItem) {

			// Create a new row of values to insert.
			ContentValues newMessageValues = new ContentValues();
			// Assign values for each item.
			newMessageValues.put(KEY_MESSID, nextItem.getMessageId());
			newMessageValues.put(KEY_TYPE, nextItem.getType());
			newMessageValues.put(KEY_DATE, nextItem.getDate());
			newMessageValues.put(KEY_EXPIRED, nextItem.getExpired());
			newMessageValues.put(KEY_SENDER, nextItem.getSender());
			newMessageValues.put(KEY_BODY, nextItem.getBody());
			newMessageValues.put(KEY_HTML, nextItem.getHtml());
			newMessageValues.put(KEY_MULTYCHOICE, nextItem.getMultichoice());
			newMessageValues.put(KEY_DROPDOWN, nextItem.getDropdown());

			// Insert the row.
			try {
				return database.insertOrThrow(TABLE_NAME, null,
						newMessageValues);
			} catch (SQLException e) {
				return -1;
			}
		}

		/**
		 * Deletes the message with the given ID from the database. Database
		 * needs to have already been opened by the caller using open().
		 */
		public boolean deleteById(long messageId) {
			// messageId is a long, so the clause holds only digits and a sign, e.g. "messid=42".
			return database
					.delete(TABLE_NAME, KEY_MESSID + "=" + messageId, null) > 0;
		}

		/**
		 * Deletes all messages of the given type, in any letter case, from the database. Database
		 * needs to have already been opened by the caller using open().
		 */
		public boolean deleteByType(String type) {
			return database.delete(TABLE_NAME, KEY_TYPE + " =? COLLATE NOCASE",
					new String[] { String.valueOf(type) }) > 0;
		}

		/**
		 * Get a cursor over all messages in the database. Database needs to
		 * have already been opened by the caller using open().
		 * 
		 * @return Cursor over all messages, or null if the database is not open
		 */
		private Cursor queryAll() {
			// Returns null when not open; callers check for null.
			if (database != null && database.isOpen()) {
				return database.query(TABLE_NAME, null, null, null, null, null,
						null);
			} else {
				return null;
			}

		}

		/**
		 * Get an empty status of database
		 * 
		 */
		public boolean isEmpty() {
			/** Result */
			boolean value = false;
			/** Cursor over all messages */
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAME, null, null, null, null,
						null, null);
				// A failed query also counts as empty.
				if (cursor == null || cursor.getCount() == 0) {
					value = true;
				}
			} catch (Exception e) {
				value = true;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					try {
						cursor.close();
					} catch (Throwable t) {
					}
				}
			}
			return value;
		}
	}

}
