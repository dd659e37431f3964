/*
 * Shows SMS and MMS messages whose text contains a keyword passed in the launching intent.
 * onCreate reads the keyword and calls search, which calls getResult; getResult runs one raw query
 * through getSMSItems and wraps the resulting cursor in an adapter. That adapter is attached to
 * the list only when the handler processes the finish message on the main looper. A tap opens the
 * message's thread, a long tap opens a details screen, and the adapter's cursor is closed in
 * onDestroy.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class SearchResult extends Activity {
	/**
	 * Message code shared by getResult, which posts it, and the handler, which checks it before
	 * showing the results.
	 */
	private int WHAT_FINISH_SEARCHING = 1;
	private String IN_KEYWORDS = "";
	private ListView lstvResultItems;
	private ProgressBar prgbLoading;
	private TextView txtvTitle;

	private SimpleCursorAdapter adptResultItems;

	public String strPackageName;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);

		strPackageName = GeneralSettings.PACKAGE_NAME;
		lstvResultItems = (ListView) findViewById(R.id.lst_searchresult_list);
		prgbLoading = (ProgressBar) findViewById(R.id.prgb_searchresult_loading);
		txtvTitle = (TextView) findViewById(R.id.txtv_searchresult_title);

		lstvResultItems.setOnItemLongClickListener(lstvResultOnItemLongClick);
		lstvResultItems.setOnItemClickListener(lstvResultOnItemClick);
		// The launching intent must carry extras holding a KEYWORDS string, because the extras
		// bundle is read without a null check.
		Bundle bundle = getIntent().getExtras();
		IN_KEYWORDS = bundle.getString("KEYWORDS");

		prgbLoading.setVisibility(View.VISIBLE);
		search();
	}

	protected void onDestroy() {
		super.onDestroy();
		// The adapter owns the query cursor, so it is closed here when the activity goes away; if
		// the search failed, adptResultItems is still null and nothing is closed.
		if (adptResultItems != null && adptResultItems.getCursor() != null) adptResultItems.getCursor().close();
	}

	/**
	 * This method will: - Run the search query - Set the results up to be
	 * displayed in a list - Notify the handler when done
	 */
	public void getResult(String[] projection, String selection) {
		Cursor cur = getSMSItems();
		if (cur != null) {
			// setup our adapters
			SimpleCursorAdapter adpt = new SearchResultListViewAdapter(this,
					R.layout.search_result_item, cur, new String[] { "_id" },
					new int[] { R.id.txtv_searchresult_body });
			adptResultItems = adpt;
			// Posting a message instead of setting the adapter here delays the list update until
			// the handler runs on the main looper, after the current call has returned.
			handler.sendEmptyMessage(WHAT_FINISH_SEARCHING);
		} else {
			// search() hides the spinner and shows this
			throw new IllegalStateException("The search query failed.");
		}
	}

	/**
	 * This method will: - Grab the sms results query set - Set them up to be
	 * displayed in a list - Setup the results data cursor
	 */
	private Cursor getSMSItems() {
		Cursor cursor = null;

		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse(SMSUris.SMS_URI_ALL);

		// Escape single quotes so the keywords stay inside the SQL literal
		String keywords = (IN_KEYWORDS == null) ? null : IN_KEYWORDS.replace("'", "''");

		// The whole query rides in the projection: it begins at the column list, and the trailing
		// -- makes SQLite treat anything appended after it as a comment. Both arms of the union
		// give nine columns in the order _id, thread_id, address, date, read, type, body,
		// protocol, status, and the long-click handler reads them by index 0 to 8. MMS rows fill
		// protocol and status with 1 and -1, and pdu.date is scaled by 1000 before the shared
		// ORDER BY date DESC. A null keyword is concatenated as the text null.
		String sql = "  _id, thread_id, address, date, read, type, body, protocol, status from sms where (body like '%"
				+ keywords
				+ "%') union select pdu._id as _id, pdu.thread_id, addr.address, (pdu.date * 1000) as date, pdu.read, pdu.msg_box, pdu.sub as body, '"
				+ "1"
				+ "' as protocol, '-1' as status from pdu, addr where (pdu._id = addr.msg_id) and (pdu.sub like '%"
				+ keywords + "%') and (addr.type='151')" + " order by date DESC; -- ";

		String[] projection = { sql };
		String selection = null;

		// Any exception from the query is swallowed and null is returned, which getResult turns
		// into an IllegalStateException.
		try {
			cursor = cr.query(uri, projection, selection, null, null);
		} catch (Exception e) {
		}

		return cursor;
	}

	/**
	 * Search result
	 */
	private void search() {
		prgbLoading.setVisibility(View.VISIBLE);

		try {
			// Any failure in getResult, including the null-cursor case, hides the spinner and
			// shows the exception text in a toast.
			getResult(null, null);
		} catch (Exception e) {
			prgbLoading.setVisibility(View.GONE);
			ShowToast(e.toString());
		}
	}

	/**
	 * Event triggered when an item in results's list is clicked
	 */
	AdapterView.OnItemClickListener lstvResultOnItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Next Activity SMS Threading
			Cursor cur = (Cursor) parent.getItemAtPosition(position);
			cur.moveToPosition(position);

			Bundle bundle = new Bundle();
			// Column 1 of the union is thread_id, which Threading receives under
			// SMS_THREAD_ID_KEY.
			bundle.putString(Threading.SMS_THREAD_ID_KEY, cur.getString(1));
			Intent smsIntent = new Intent(SearchResult.this, Threading.class);
			smsIntent.putExtras(bundle);
			startActivity(smsIntent);
		}
	};

	/**
	 * Event triggered when an item in results's list has long clicked
	 */
	AdapterView.OnItemLongClickListener lstvResultOnItemLongClick = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Details
			Cursor cur = (Cursor) parent.getItemAtPosition(position);
			cur.moveToPosition(position);

			String MSG_ID = cur.getString(0);
			String MSG_THREAD_ID = cur.getString(1);
			String MSG_ADDRESS = cur.getString(2);
			String MSG_DATE = cur.getString(3);
			String MSG_TYPE = cur.getString(5);
			String MSG_STATUS = cur.getString(8);
			String MSG_MSGTYPE = cur.getString(7);
			String MSG_BODY = cur.getString(6);

			// Null columns become empty strings so that the details screen receives a value for
			// every key; MSG_ID and MSG_THREAD_ID are passed on as read.
			MSG_ADDRESS = (MSG_ADDRESS == null) ? "" : MSG_ADDRESS;
			MSG_DATE = (MSG_DATE == null) ? "" : MSG_DATE;
			MSG_TYPE = (MSG_TYPE == null) ? "" : MSG_TYPE;
			MSG_STATUS = (MSG_STATUS == null) ? "" : MSG_STATUS;
			MSG_MSGTYPE = (MSG_MSGTYPE == null) ? "" : MSG_MSGTYPE;
			MSG_BODY = (MSG_BODY == null) ? "" : MSG_BODY;

			Bundle bundle = new Bundle();
			bundle.putString("MSG_ID", MSG_ID);
			bundle.putString("MSG_THREAD_ID", MSG_THREAD_ID);
			bundle.putString("MSG_ADDRESS", MSG_ADDRESS);
			bundle.putString("MSG_DATE", MSG_DATE);
			bundle.putString("MSG_TYPE", MSG_TYPE);
			bundle.putString("MSG_STATUS", MSG_STATUS);
			bundle.putString("MSG_MSGTYPE", MSG_MSGTYPE);
			bundle.putString("MSG_BODY", MSG_BODY);
			Intent smsIntent = new Intent(SearchResult.this,
					SMSActionsDetails.class);
			smsIntent.putExtras(bundle);
			startActivity(smsIntent);

			return true;
		}
	};

	/**
	 * Handler for the finished search
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == WHAT_FINISH_SEARCHING) {
				try {
					lstvResultItems.setAdapter(adptResultItems);
				} catch (Exception e) {
				}
				// $1 becomes the row count and $2 becomes the keywords in quotes; for 3 hits on
				// hello, the title gets 3 and a space followed by "hello".
				String title = getString(R.string.str_searchresult_title)
						.replace("$1", adptResultItems.getCount() + "")
						.replace("$2", " \"" + IN_KEYWORDS + "\"");
				txtvTitle.setText(title);
			}

			try {
				prgbLoading.setVisibility(View.GONE);
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Show a toast message
	 * 
	 * @param message
	 *            Message for the toast
	 */
	private void ShowToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
