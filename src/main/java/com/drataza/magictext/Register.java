/*
 * Collects an e-mail, a password and two options, checks them on the main thread, then posts the
 * registration to the web server on a worker thread and acts on the answer in a Handler. The
 * register listener saves the e-mail in strEmail before it starts the thread, and the handler
 * reads it back when the answer arrives. Ticking radAccount hides the password fields, and a valid
 * e-mail then goes straight to login(). A success code stores the account and leads on to
 * AccountInfo. An already-registered code offers the login, and any other answer, including an
 * unreadable one, shows an error toast.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registers a new account with the web server. Ticking the existing-account box signs in
 * through AccountLogin instead. Success stores the account and opens AccountInfo.
 */
public class Register extends Activity {

	/** Server answers to API_REGISTER. */
	public static final int REG_SUCCESS = 100, REG_EMAIL_REGISTERED = 201;

	/**
	 * radAccount is a CheckBox despite its prefix; checked means the user already has an account.
	 */
	private CheckBox radAccount, chbAgreement, chbReceiveNews;
	private EditText txtbAccount, txtbPwd, txtbConfirmPwd;
	/**
	 * The block holding the fields that only a new registration needs; the check listener hides or
	 * shows it.
	 */
	private View viewAccountSecond;
	private ProgressDialog dialog;
	/**
	 * The e-mail of the registration in progress. It is set just before the worker starts and read
	 * by the handler afterwards, and it stays empty until the first valid submit.
	 */
	private String strEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		radAccount = (CheckBox) findViewById(R.id.rad_reg_account);
		txtbAccount = (EditText) findViewById(R.id.txtb_reg_account);
		txtbPwd = (EditText) findViewById(R.id.txtb_reg_pwd);
		txtbConfirmPwd = (EditText) findViewById(R.id.txtb_reg_confirmpwd);
		chbAgreement = (CheckBox) findViewById(R.id.chb_reg_agreement);
		chbReceiveNews = (CheckBox) findViewById(R.id.chb_reg_receivenews);
		viewAccountSecond = findViewById(R.id.view_account_second);

		// With an existing account only the e-mail is asked for.
		radAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				viewAccountSecond.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		((Button) findViewById(R.id.btn_reg_register)).setOnClickListener(registerOnClick);
		((Button) findViewById(R.id.btn_reg_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// One dialog is built here and reused for every submit; the listener shows it and the
		// handler dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.str_reg_inprocess));
		dialog.setMessage(getString(R.string.str_reg_inprocess_msg));
	}

	View.OnClickListener registerOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the e-mail is trimmed; the password is sent exactly as typed, so spaces count
			// toward its length.
			final String email = txtbAccount.getText().toString().trim();
			final String password = txtbPwd.getText().toString();
			// Both modes use the same e-mail check, but show different messages: a dialog for an
			// existing account, a toast for a new one.
			if (!isEmail(email)) {
				if (radAccount.isChecked()) {
					msgbox(R.string.str_reg_w_noaccount_title, R.string.str_reg_w_noaccount, null);
				} else {
					warn(R.string.str_reg_w_noemail);
				}
				txtbAccount.requestFocus();
				return;
			}
			if (radAccount.isChecked()) {
				login(email);
				return;
			}
			if (password.length() == 0) {
				warn(R.string.str_reg_w_password);
				txtbPwd.requestFocus();
			} else if (password.length() < 6 || password.contains(";")) {
				warn(R.string.str_reg_w_invalidpwd);
				txtbPwd.requestFocus();
			} else if (!password.equals(txtbConfirmPwd.getText().toString())) {
				warn(R.string.str_reg_w_repassword);
				txtbConfirmPwd.requestFocus();
			} else if (!chbAgreement.isChecked()) {
				warn(R.string.str_reg_w_disagreement);
			} else {
				// Stored before the thread starts, so the handler has the address whatever the
				// answer turns out to be.
				strEmail = email;
				dialog.show();
				// The checkbox is read here on the main thread, and the worker uses the captured
				// value.
				final String news = chbReceiveNews.isChecked() ? GeneralSettings.SK_KEY_TRUE_VALUE : GeneralSettings.SK_KEY_FALSE_VALUE;
				// The network post runs off the main thread, and the result goes back through the
				// handler.
				new Thread(new Runnable() {
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("IDENTITY", GeneralSettings.KEY_POSTER_WEB));
						params.add(new BasicNameValuePair("EMAIL", email));
						params.add(new BasicNameValuePair("PASSWORD", password));
						params.add(new BasicNameValuePair("NEWS", news));
						String result = new Poster().doPost(Poster.API_REGISTER, params);
						// Stays -10 when the first field of the answer is not an integer, so the
						// handler takes the error branch.
						int resultCode = -10;
						try {
							resultCode = Integer.parseInt(Poster.getPostResult(result, 0));
						} catch (Exception e) {
						}
						// arg1 carries the result code and obj carries the raw answer.
						handler.sendMessage(Message.obtain(handler, 0, resultCode, 0, result));
					}
				}).start();
			}
		}
	};

	/**
	 * Created in a field initializer while the activity is constructed, so the handler belongs to
	 * the main thread's looper and handleMessage may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog is closed before any branch runs, so it never stays up after an
			// answer.
			if (dialog.isShowing()) dialog.dismiss();
			if (msg.arg1 == REG_SUCCESS) {
				// The account is saved before the dialog appears, so it is kept even if OK is
				// never tapped; only the OK button moves on to AccountInfo.
				GeneralSettings.account(getApplicationContext(), strEmail);
				msgbox(R.string.str_reg_inprocess, R.string.str_reg_inprocess_registration_succ, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						startActivity(new Intent(Register.this, AccountInfo.class));
						finish();
					}
				});
			} else if (msg.arg1 == REG_EMAIL_REGISTERED) {
				// When the e-mail is already registered, OK sends it to the login screen with the
				// address filled in.
				msgbox(R.string.str_reg_inprocess, R.string.str_reg_inprocess_email_is_registered, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						login(strEmail);
					}
				});
			} else {
				warn(R.string.str_reg_inprocess_registration_error);
			}
		}
	};

	/** Signs in to an existing account through AccountLogin. */
	private void login(String email) {
		// Passes the e-mail as an extra and finishes this activity, so Back does not return to the
		// form.
		Intent intent = new Intent(this, AccountLogin.class);
		intent.putExtra(AccountLogin.KEY_EMAIL, email);
		startActivity(intent);
		finish();
	}

	/** AccountInfo and Auth take an account shorter than 13 characters for none. */
	private static boolean isEmail(String email) {
		return email.length() >= 13 && Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}

	private void warn(int message) {
		// Every validation warning uses a long toast.
		Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
	}

	/**
	 * Every dialog from this screen uses str_reg_ok as its button label, and okListener is passed
	 * through unchanged.
	 */
	private void msgbox(int title, int message, DialogInterface.OnClickListener okListener) {
		PublicFunctions.msgbox(this, getString(title), getString(message), getString(R.string.str_reg_ok), okListener);
	}
}
