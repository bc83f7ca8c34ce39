/*
 * Shows messages either as a short Toast (ShowSuperToast) or as a modal alert with OK and Cancel
 * buttons (ShowToast); the resource-id overloads resolve the string and delegate.
 */
package org.selroria.tms.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import org.selroria.tms.R;

public class ToastUtil {
	public static void Clear(){
	}
	public static void ShowSuperToast(Context ctx,int resId) {
		ShowSuperToast(ctx,ctx.getString(resId));
	}
	public static void ShowToast(Context ctx,int resId) {
		ShowToast(ctx,ctx.getString(resId));
	}
	
	public static void ShowToast(Context ctx,int resId,IDialogDo dialogDo) {
		ShowToast(ctx,ctx.getString(resId),dialogDo);
	}

	public static void ShowSuperToast(Context ctx,CharSequence str) {
        Toast.makeText(ctx,str ,Toast.LENGTH_SHORT).show();
	}
	public static void ShowToast(Context ctx,CharSequence str) {
		ShowToast(ctx,str,null);
	}
	public static void ShowToast(Context ctx,CharSequence str,final IDialogDo dialogDo) {
	    // A null message shows nothing, and onOk is not called.
	    if(str==null){
	    	return;
	    }
	    // Because the dialog is not cancelable, back or an outside touch does not close it; one of
	    // the buttons must be pressed.
	    AlertDialog.Builder bd=new AlertDialog.Builder(ctx)
		.setTitle(ctx.getString(R.string.str_attention))
		.setCancelable(false)
		.setIcon(R.drawable.passwarn)
		.setMessage(str)
		.setPositiveButton(R.string.str_btn_sure, new DialogInterface.OnClickListener() {
			// OK runs the optional callback; Cancel only dismisses the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogDo!=null){
					dialogDo.onOk();
				}

			}
		})
		.setNegativeButton(R.string.str_cancel, null ) ;
	    // An Activity can own the dialog directly. Other contexts need a system-level window type,
	    // and on Android O and later that is the overlay type, which falls back to a Toast when
	    // overlay permission is not granted.
	    if (ctx instanceof Activity){
	    	bd.show();
	    }else{
	    	AlertDialog alertDialog = bd.create();
	    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
	    		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
	    		if (!Settings.canDrawOverlays(ctx)){
					Toast.makeText(ctx,str,Toast.LENGTH_SHORT).show();
				}else{
					alertDialog.show();
				}
		    }else{
		    	alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		    	alertDialog.show();
		    }
	    }
	}
	
	public interface IDialogDo{
		public void onOk();
	}
}
