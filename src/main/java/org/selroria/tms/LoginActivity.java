/*
 * Decides between a stored session and the login form, then signs in through Api.Login. On success
 * it stores the answer with Config.Save, sets the push alias and hands over to MainActivity. A
 * blocking progress dialog covers the wait. The register and rider-feedback buttons open their own
 * screens on top.
 */
package org.selroria.tms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;
import org.selroria.tms.util.ToastUtil;

/**
 * Launcher: a saved user goes straight on to MainActivity, otherwise the login form. The extras
 * it was started with (e.g. "push" from the push receivers) are handed on to MainActivity.
 */
public class LoginActivity extends BaseActivity {
    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Config is initialised before Config.User is checked.
        Config.Init(this);
        if (Config.User != null) {
            startMain();
            // The return skips setContentView, because this activity is already finishing.
            return;
        }
        setContentView(R.layout.activity_login);
    }

    private void startMain() {
        // Copying this intent's extras lets MainActivity see "push". finish() drops the login
        // screen, so Back from the main screen does not come back here.
        startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
        finish();
    }

    public void onLoginClick(View v) {
        String account = ((EditText) findViewById(R.id.input_account)).getEditableText().toString();
        String password = ((EditText) findViewById(R.id.input_password)).getEditableText().toString();
        // Empty fields are rejected locally with a toast, and nothing is sent.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.ShowToast(this, R.string.txt_error_account);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.ShowToast(this, R.string.txt_error_pwd);
            return;
        }

        // Indeterminate and not cancelable (the last argument is false), so the form cannot be
        // used again until the answer dismisses it.
        prgDialog = ProgressDialog.show(this, null, getString(R.string.msg_loading), true, false);
        Api.Login(account, password, new Api.IListener() {
            @Override
            public void onResult(boolean success, String msg, Object data) {
                prgDialog.dismiss();
                if (success) {
                    // On success, data is cast to JSONObject, so the login answer's data must be
                    // an object.
                    Config.Save(LoginActivity.this, (JSONObject) data);
                    // The push alias is the value Api.GetAid reads from the user object.
                    JPushInterface.setAlias(getApplicationContext(), 1, Api.GetAid());
                    startMain();
                } else {
                    // msg is either the server's "msg" or the text of a parse or network error
                    // from Api.post.
                    ToastUtil.ShowToast(LoginActivity.this, msg);
                }
            }
        });
    }

    public void onToRegisterClick(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onFeedbackClick(View v) {
        startActivity(new Intent(this, RidersFeedbackActivity.class));
    }
}
