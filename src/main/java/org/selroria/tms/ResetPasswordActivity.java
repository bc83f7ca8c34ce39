/*
 * Changes the current user's password. onSubmitClicked reads the old, new and confirmation fields
 * and rejects empty or mismatched input with a long toast and a focus move. It then calls
 * Api.ResetPassword for the account from Api.GetUserAccount while a progress dialog is shown. The
 * listener dismisses the dialog, then either finishes the activity or shows the failure message.
 */
package org.selroria.tms;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.selroria.tms.util.Api;

/*******************************************************************************
 * 
 * App Configure Resetpassword
 * 
 ******************************************************************************/
public class ResetPasswordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_resetpassword);

        findViewById(R.id.btnBack)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    public void onSubmitClicked(View v) {
        String oldPwd = ((EditText) findViewById(R.id.input_oldpwd))
                .getEditableText().toString();
        String newPwd = ((EditText) findViewById(R.id.input_newpwd))
                .getEditableText().toString();
        String confirmPwd = ((EditText) findViewById(R.id.input_confirmpwd))
                .getEditableText().toString();

        // Whichever field is empty, focus goes to the old-password field, not necessarily to the
        // empty one.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
                || TextUtils.isEmpty(confirmPwd)) {
            Toast.makeText(ResetPasswordActivity.this,
                    getString(R.string.str_error_inputerror), Toast.LENGTH_LONG)
                    .show();
            findViewById(R.id.input_oldpwd).requestFocus();
            return;
        }

        // Equality is exact; a mismatch moves focus to the confirmation field and leaves all three
        // inputs as typed.
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(ResetPasswordActivity.this,
                    getString(R.string.str_error_comfirmerror),
                    Toast.LENGTH_LONG).show();
            findViewById(R.id.input_confirmpwd).requestFocus();
            return;
        }

        final ProgressDialog prgDlg = ProgressDialog.show(this, null,
                getString(R.string.server_submiting));

        // Argument order matters here: the new password is passed before the old one.
        Api.ResetPassword(Api.GetUserAccount(), newPwd, oldPwd,
                new Api.IListener() {

                    @Override
                    public void onResult(boolean success, String msg,
                            Object data) {
                        prgDlg.dismiss();
                        if (success) {
                            Toast.makeText(ResetPasswordActivity.this,
                                    R.string.str_resetpwd_sucess,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // A failure without a message falls back to the server_error text, so
                            // the toast is never given a null string.
                            if (msg == null)
                                msg = getString(R.string.server_error);
                            Toast.makeText(ResetPasswordActivity.this, msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
