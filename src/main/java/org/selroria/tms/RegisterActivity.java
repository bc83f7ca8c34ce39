/*
 * Registers a user account in two steps: onGetPinClick sends the roll number and mobile number to
 * Api.GetPin, and onRegisterClick sends the roll number, password and pin to Api.Register. Each
 * handler checks its fields first and stops at the first bad one with a toast. It then shows a
 * progress dialog stored in prgDialog, which the asynchronous Api listener dismisses. Only a
 * successful registration closes the screen; after a pin request the form stays open.
 */
package org.selroria.tms;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.selroria.tms.util.Api;

/*******************************************************************************
 * 
 * User Register Activity
 * 
 ******************************************************************************/
public class RegisterActivity extends BaseActivity {
    /**
     * Dialog opened by the latest request and dismissed by that request's listener; it is shown as
     * not cancelable, so it stays up until the reply arrives.
     */
    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // After the layout is inflated, both password fields are reset to Typeface.DEFAULT. A
        // password input type can switch an EditText to a monospace face, so without this they
        // would look unlike the other fields.
        setContentView(R.layout.activity_register);

        ((EditText) findViewById(R.id.input_pass)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.input_againpass))
                .setTypeface(Typeface.DEFAULT);

        findViewById(R.id.btnBack)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    /**
     * Checks the mobile number before the roll number, the reverse of onRegisterClick's order, so
     * with both empty the phone error is shown here.
     */
    public void onGetPinClick(View v) {
        String rollno = ((EditText) findViewById(R.id.input_rollno))
                .getEditableText().toString();
        String mobile = ((EditText) findViewById(R.id.input_mobile))
                .getEditableText().toString();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, getString(R.string.txt_error_phone),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(rollno)) {
            Toast.makeText(this, getString(R.string.txt_error_rollno),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The arguments true, false make the dialog indeterminate and not cancelable.
        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);

        // On failure the server message is appended to the generic request-error text. On success
        // the activity stays open so the pin can be typed in.
        Api.GetPin(rollno, mobile, new Api.IListener() {
            @Override
            public void onResult(boolean success, String msg, Object data) {
                prgDialog.dismiss();
                if (success) {
                    Toast.makeText(RegisterActivity.this,
                            getString(R.string.str_succ_getpin),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity.this,
                            getString(R.string.txt_error_request) + msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks roll number, mobile, password, repeat password and pin in that order and stops at the
     * first empty one. It then requires the two passwords to match exactly. The mobile number is
     * only checked for presence; it is not passed to Api.Register.
     */
    public void onRegisterClick(View v) {
        String rollno = ((EditText) findViewById(R.id.input_rollno))
                .getEditableText().toString();
        String mobile = ((EditText) findViewById(R.id.input_mobile))
                .getEditableText().toString();
        String pass = ((EditText) findViewById(R.id.input_pass))
                .getEditableText().toString();
        String againpass = ((EditText) findViewById(R.id.input_againpass))
                .getEditableText().toString();
        String pin = ((EditText) findViewById(R.id.input_pin))
                .getEditableText().toString();

        if (TextUtils.isEmpty(rollno)) {
            Toast.makeText(this, getString(R.string.txt_error_rollno),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, getString(R.string.txt_error_phone),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(pass)) {
            Toast.makeText(this, getString(R.string.txt_error_pwd),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(againpass)) {
            Toast.makeText(this, getString(R.string.txt_error_agpwd),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(pin)) {
            Toast.makeText(this, getString(R.string.txt_error_pin),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison is case-sensitive and untrimmed, so pass "abc1" with againpass "abc2"
        // fails. Only the repeat field is then cleared, and nothing is sent.
        if (!pass.equals(againpass)) {
            Toast.makeText(this, getString(R.string.txt_error_agpwdp),
                    Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.input_againpass)).setText("");
            return;
        }

        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);
        // On success the toast is shown and the activity finishes. On failure every field keeps
        // its text so the user can retry.
        Api.Register(rollno, pass, pin, new Api.IListener() {

            @Override
            public void onResult(boolean success, String msg, Object data) {
                prgDialog.dismiss();
                if (success) {
                    Toast.makeText(RegisterActivity.this,
                            getString(R.string.str_succ_regis),
                            Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    Toast.makeText(RegisterActivity.this,
                            getString(R.string.txt_error_request) + msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
