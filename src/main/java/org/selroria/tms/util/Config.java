/*
 * Keeps process-wide static state: the application context, the settings and user records stored
 * as JSON in private files, the language, the push flag and a map of server parameter codes. Init
 * must run first. It sets APP_CONTEXT, which the setters and ApplyLanguage use, and it loads both
 * records. Each setter changes the in-memory Settings and then rewrites the whole settings file,
 * so the next Init reads the new values.
 */
package org.selroria.tms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.selroria.libs.Updater;

public class Config {
    /**
     * The application context is kept so this static field does not pin a single Activity; it is
     * null until Init runs.
     */
    public static Context APP_CONTEXT=null;
    public static int message_count = 0;
    public static String APP_VERSION="";
    public static final String DOMAIN_NAME="portal.example";
    public static final String SERVER_URL="http://" + DOMAIN_NAME + ":8086/sasapi0/";
    public static final String WECHATAPPID="YOUR_WECHAT_APP_ID";
	public static String DEVICE_MODEL=android.os.Build.MODEL;
	public static String OS_VERSION=Integer.toString(Build.VERSION.SDK_INT);
    public static final String CODE_HEALTHFORM_ENABLE = "1204";
    public static final String CODE_HEALTHFORM_JUMP = "1202";
    public static final String CODE_BODYT_ENABLE = "1203";
    public static final String CODE_BODYT_JUMP = "1201";
	
	public static String DEVICE_ID="";
	public static String TYPE="T";
    public static String LANGUAGE;
    public static int paramsLoadTs=0;
	public static int bodytNotCheckedJump = 0;
	private static Map<String,String> paramsMap = new HashMap<String,String>();
    /**
     * Language is set after the settings load because a saved "lang" value takes precedence over
     * the device locale; the version name stays "" if the package lookup throws.
     */
    public static void Init(Context ctx){
		APP_CONTEXT = ctx.getApplicationContext();
        Updater.UPDATE_SERVERURL=SERVER_URL+"update";
    	try {
    		 APP_VERSION=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionName;
    	 }
    	 catch(Exception e){
    		
    	 }
		loadDeviceInfo(ctx);
		Settings=LoadInfo(ctx,settingfile);
		User=LoadInfo(ctx,userfile);
		String lang_t=null;
		if (Settings!=null)
			lang_t=Settings.optString("lang",null);
		// A missing settings file counts as push enabled; nothing in this method pauses push.
		enablePush = Settings==null?1:Settings.optInt("push",1);
		if (enablePush==1)
			JPushInterface.resumePush(ctx);
		if (lang_t!=null) {
            LANGUAGE=lang_t;
            LocaleManager.setNewLocale(APP_CONTEXT,lang_t);
		}else {
            // With no saved choice, a device locale of en_US gives "en" here.
            Resources r=APP_CONTEXT.getResources();
            Configuration c=r.getConfiguration();
            LANGUAGE=c.locale.getLanguage();
            LocaleManager.setNewLocale(APP_CONTEXT,LANGUAGE);
        }
	
	
    }
    public static void loadDeviceInfo(Context ctx){
        DEVICE_ID = "";
    }

    /**
     * Reads the user file the same way as LoadInfo but does not assign User; it returns null when
     * the file is missing or is not valid JSON.
     */
    public static JSONObject Load(Context ctx){

        try {
	        FileInputStream fi =ctx.openFileInput(userfile);
	        byte[] buffer =new byte[fi.available()];
	        fi.read(buffer);
	        fi.close();
	        return new JSONObject(new String(buffer,"UTF-8"));
        }catch (Exception ee)   {
        	
        }
        return null;
    }
	public static void setParamsMap(Map<String,String> map) {
        // The map is kept by reference, so later changes to the caller's map are seen by the
        // checks; a null map makes every check return false.
        paramsMap = map;
    }
	/**
	 * Returns true only when the key exists and its trimmed value is exactly "1": " 1 " gives
	 * true, while "01", "true" or a missing key give false. The three checks below apply the same
	 * rule to their own keys.
	 */
	public static boolean isBodytEnable() {
        if (paramsMap == null || paramsMap.size() == 0)
            return false;
        boolean enable = false;
        if (paramsMap.containsKey(Config.CODE_BODYT_ENABLE)) {
            String paramEnable = paramsMap.get(Config.CODE_BODYT_ENABLE);
            if(paramEnable != null && paramEnable.trim().equals("1")) {
                enable = true;
            } else {
                enable = false;
            }
        }
        return enable;
    }
	public static boolean isBodytJump() {
        if (paramsMap == null || paramsMap.size() == 0)
            return false;
        boolean enable = false;
        if (paramsMap.containsKey(Config.CODE_BODYT_JUMP)) {
            String paramEnable = paramsMap.get(Config.CODE_BODYT_JUMP);
            if(paramEnable != null && paramEnable.trim().equals("1")) {
                enable = true;
            } else {
                enable = false;
            }
        }
        return enable;
    }
    
    public static boolean isHealthFormEnable() {
        if (paramsMap == null || paramsMap.size() == 0) {
        	return false;
        }
        boolean enable = false;
        if (paramsMap.containsKey(Config.CODE_HEALTHFORM_ENABLE)) {
        	String paramEnable = paramsMap.get(Config.CODE_HEALTHFORM_ENABLE);
        	if(paramEnable != null && paramEnable.trim().equals("1")) {
        		enable = true;
        	} else {
        		enable = false;
        	}
        }
        return enable;
    }
    
    public static boolean isHealthFormJump() {
        if (paramsMap == null || paramsMap.size() == 0) {
        	return false;
        }
        boolean enable = false;
        if (paramsMap.containsKey(Config.CODE_HEALTHFORM_JUMP)) {
        	String paramEnable = paramsMap.get(Config.CODE_HEALTHFORM_JUMP);
        	if(paramEnable != null && paramEnable.trim().equals("1")) {
        		enable = true;
        	} else {
        		enable = false;
        	}
        }
        return enable;
    }

    public static void Save(Context ctx,JSONObject json){
        try {
            // User is replaced before the write, so memory holds the new record even if writing
            // fails.
            User=json;
	        FileOutputStream fo = ctx.openFileOutput(userfile, Context.MODE_PRIVATE);
	        fo.write(json.toString().getBytes("UTF-8"));
	        fo.close();
        }
        catch(Exception ee){
        	
        }
    }
    public static JSONObject LoadInfo(Context ctx,String fileName){

        try {
	        FileInputStream fi =ctx.openFileInput(fileName);
	        byte[] buffer =new byte[fi.available()];
	        fi.read(buffer);
	        fi.close();
	        return new JSONObject(new String(buffer,"UTF-8"));
        }catch (Exception ee)   {
        	
        }
        return null;
    }
    public static void SaveInfo(Context ctx,JSONObject json,String fileName){
        try {
	        FileOutputStream fo = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
	        fo.write(json.toString().getBytes("UTF-8"));
	        fo.close();
        }
        catch(Exception ee){

        }
    }
    /**
     * Token, uid and the other Settings values stay on disk.
     */
    public static void Exit(Context ctx){
        ctx.deleteFile(userfile);
        User=null;
    }

    public static JSONObject Settings;
    public static JSONObject User;
    private static final String settingfile="setting.ason";
    private static final String userfile="user.ason";
    
    public static int enablePush=1;

    public static void ApplyLanguage(Locale l) {
        Resources r = APP_CONTEXT.getResources();
        Configuration c = r.getConfiguration();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Only the language parts are compared, so going from en_US to en_GB leaves the
        // configuration as it is; LANGUAGE is updated either way and nothing is saved.
        if (!l.getLanguage().equals(c.locale.getLanguage())) {
            c.locale = l;
            r.updateConfiguration(c, dm);
        }
        LANGUAGE = l.getLanguage();
    }
    public static String buildWechatTransaction(final String str){
        // A null prefix yields only the millisecond clock value.
        return str==null?String.valueOf(System.currentTimeMillis()):str+ System.currentTimeMillis();
    }

    /**
     * Unlike ApplyLanguage, this also saves the choice under "lang", so the next Init restores it.
     */
    public static void SetLanguage(Locale l) {
        LANGUAGE=l.getLanguage();
        LocaleManager.setNewLocale(APP_CONTEXT, LANGUAGE);
        try {
			if (Settings==null)
				Settings=new JSONObject();
			Settings.put("lang",l.getLanguage());
			SaveInfo(Config.APP_CONTEXT,Settings,settingfile);
		}
		catch(Exception ee){
			
		}
    }
	public static void SetTokenAndUid(String tk,String uid){
		try {
			if (Settings==null)
				Settings=new JSONObject();
			Settings.put("token",tk);
			Settings.put("uid",uid);
			SaveInfo(Config.APP_CONTEXT,Settings,settingfile);
		}
		catch(Exception ee){
			
		}
	}
	/**
	 * Push is not paused or resumed here; Init acts on a stored 1 at the next start.
	 */
	public static void SetPush(int flag){
		try {
			enablePush = flag;
			if (Settings==null)
				Settings=new JSONObject();
			Settings.put("push",flag);
			SaveInfo(Config.APP_CONTEXT,Settings,settingfile);
		}
		catch(Exception ee){
			
		}
	}
}
