/*
 * Checks a server for a newer build of the running app and, if one is offered, downloads and
 * installs it or opens its link. A constructor reads the installed package's version, an id hash
 * and localized strings. start() or startForWeb() checks the network, posts a JSON description of
 * the app and device through a Volley queue, and shows the result in dialogs. Accepting a
 * "download:" link fetches the APK on a background task, compares its package name and signatures
 * with the installed app, and hands it to the system installer. An optional UpdateListener is
 * called before and after each phase and can stop or silence later steps through bit flags.
 */
package org.selroria.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.selroria.tms.util.CheckRequestPermission;

/*
 * AUTO UPDATE CHECKER
 * REQUIRE: "permission.INTERNET"
 * 
 * HTTP PROTOCOL:
 * 		POST:   http://updates.example/sasapi/update
 * 		Fields: {
 * 					pkg: "package name",
 * 					os: android
 * 					ts: unix timestamp,
 * 					udid: md5
 * 					osvn: "version#",
 * 					osvc: "code#",
 * 					manufacturer: "device manufacturer",
 * 					model: "device model",
 * 					vc: package version code
 * 					vn: package version name
 * 					locale: "ISO locale code"
 * 				}

 * 	   RESPONSE: {
 * 	  				"success": true|false,
 * 	  				"url": "download link",
 * 	  				"message": "what is changed...",
 * 	  				"verCode": latest version code
 * 	  				"verName": latest version name
 *              }
*
 * USAGE:
 * 		<Uses-Permission Name="permission.INTERNET"/>
 * 		
 * 		Updater updater = new Updater(this, listener, true, (Locale) null);
 * 		updater.start();
 */
public class Updater {

    /**
     * Public and static, so a new value applies to every later check made by any instance.
     */
    public static String UPDATE_SERVERURL = "http://updates.example/sasapi/update";

    /**
     * Return values are bit masks tested with &: 0 continues, bit 1 stops, bit 2 suppresses this
     * class's own dialog, and 3 does both.
     */
    public interface UpdateListener {
        final public static int CONTINUE = 0x000;
        final public static int ABORT = 0x001;
        final public static int QUIET = 0x002;

        // ABORT stops the operation
        int onPreCheckUpdate(Updater updater, String ver, int code, boolean quiet);

        // allow abort (ABORT) and/or quiet (QUIET)
        int onPostCheckUpdate(Updater updater, String ver, int code, String message, String url, boolean quiet);

        // ABORT stops the operation
        int onPreDoUpdate(Updater updater);

        // ABORT together with QUIET skips the install step
        int onPostDoUpdate(Updater updater, boolean canceled, File file_downloaded);

        /**
         * Called only from the Cancel button of the "update found" dialog.
         */
        void onCancelUpdate(Updater updater);
    }

    /**
     * Shared by all instances and rebuilt by each loadUdid call, which every constructor triggers
     * through init.
     */
    static private String udid = null;
    static private String imei = null;
    static private String imsi = null;

    private Context context;
    private UpdateListener listener;
    private RequestQueue requestQueue;

    /**
     * Filled once in init from the installed package; versionCode and versionName go in the
     * request body, and packageName also names the downloaded file and must match the APK's
     * package.
     */
    private int versionCode;
    private String versionName;
    private String packageName;

    private HttpUtils httpUtils;
    /**
     * When true, progress and status dialogs are skipped, but a found update is still offered
     * unless the listener returns QUIET.
     */
    private boolean silence;
    private Locale locale;
    /**
     * Set by start or startForWeb before each check and read in doUpdate to decide how a
     * "download:" link is handled.
     */
    private boolean goWeb = false;

    /**
     * Loaded from the resource bundle in the constructor; STR_UPDATE_FOUNDMSG takes two %s
     * arguments and STR_UPDATE_NOTFOUNDMSG one.
     */
    private String STR_UPDATE_DLGTITLE;
    private String STR_UPDATE_CHECKMSG;
    private String STR_UPDATE_FOUNDMSG;
    private String STR_UPDATE_NOTFOUNDMSG;
    private String STR_UPDATE_DLG_TITLE;
    private String STR_UPDATE_CHECKFAILED;
    private String STR_UPDATE_FAILEDMSG;

    public Updater(Context ctx, UpdateListener l, boolean quiet, String language) {
        // A language code such as "fr" becomes new Locale("fr"); null falls through to the device
        // default in the other constructor.
        this(ctx, l, quiet, language == null ? null : new Locale(language));
    }

    /**
     * Each instance builds its own Volley queue from the context, so every Updater sends its
     * requests through a separate queue.
     */
    public Updater(Context ctx, UpdateListener l, boolean quiet, Locale locale) {
        context = ctx;
        listener = l;
        silence = quiet;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        this.locale = locale == null ? Locale.getDefault() : locale;
        init();
    }

    /**
     * Must run after locale is set, since the string bundle is chosen by it.
     */
    private void init() {
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
        }

        versionCode = pkgInfo.versionCode;
        versionName = pkgInfo.versionName;
        packageName = pkgInfo.packageName;
        loadUdid(context);
        loadStringResource(locale);
    }

    /**
     * Hashes ANDROID_ID when it is longer than 10 characters; otherwise the empty string is
     * hashed, so the field is always the hash result rather than the raw id.
     */
    public static void loadUdid(Context ctx) {
        udid = "";
        if (udid.length() < 10) {
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null && id.length() > 10)
                udid = id;
        }
        udid = Utils.MD5Hash(udid, null);
    }

    /**
     * ResourceBundle.getString throws MissingResourceException if any of these keys is absent for
     * the chosen locale and its fallbacks.
     */
    private void loadStringResource(Locale lan) {
        ResourceBundle rb = ResourceBundle.getBundle("org/selroria/libs/res/Updater", lan);
        STR_UPDATE_DLGTITLE = rb.getString("STR_UPDATE_DLGTITLE");
        STR_UPDATE_CHECKMSG = rb.getString("STR_UPDATE_CHECKMSG");
        STR_UPDATE_FOUNDMSG = rb.getString("STR_UPDATE_FOUNDMSG");
        STR_UPDATE_NOTFOUNDMSG = rb.getString("STR_UPDATE_NOTFOUNDMSG");
        STR_UPDATE_DLG_TITLE = rb.getString("STR_UPDATE_DLG_TITLE");
        STR_UPDATE_CHECKFAILED = rb.getString("STR_UPDATE_CHECKFAILED");
        STR_UPDATE_FAILEDMSG = rb.getString("STR_UPDATE_FAILEDMSG");
    }

    /**
     * On Android 6.0 and later a missing permission only triggers the request; the check does not
     * start afterwards, so the caller must invoke this or start again once permissions are
     * granted.
     */
    public void checkUpdateWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0
            if (new CheckRequestPermission(context).checkAllPermission()) {
                start();
            } else {
                new CheckRequestPermission(context).requestAllPermission();
            }
        } else {
            start();
        }
    }

    /**
     * Same as start, except that a "download:" link is opened as a plain address instead of being
     * downloaded in the app.
     */
    public void startForWeb() {
        goWeb = true;
        goUpdate();
    }

    public void start() {
        goWeb = false;
        goUpdate();
    }

    /**
     * With no active network the check is skipped; a dialog reports it only when not silent.
     */
    public void goUpdate() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            checkUpdate();
        } else if (!silence) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getApplicationInfo().labelRes)
                    .setIcon(context.getApplicationInfo().icon)
                    .setMessage(STR_UPDATE_CHECKFAILED)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Runs onPreCheckUpdate first, so a listener returning ABORT prevents both the progress dialog
     * and the request.
     */
    private void checkUpdate() {
        if (listener != null) {
            int r = this.listener.onPreCheckUpdate(this, versionName, versionCode, silence);
            if ((r & UpdateListener.ABORT) != 0) return;
        }

        // Indeterminate and not cancelable; it stays up until one of the response callbacks
        // dismisses it.
        final ProgressDialog dlg = silence ? null : ProgressDialog.show(context, null, STR_UPDATE_CHECKMSG, true, false);

        // Failures while filling the body are ignored, so the request may go out with only the
        // fields added before the error.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pkg", packageName);
            jsonObject.put("os", "ANDROID");
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("udid", udid);
            jsonObject.put("osvn", android.os.Build.VERSION.RELEASE);
            jsonObject.put("osvc", android.os.Build.VERSION.SDK_INT);
            jsonObject.put("manufacturer", android.os.Build.MANUFACTURER);
            jsonObject.put("model", android.os.Build.MODEL);
            jsonObject.put("vc", versionCode);
            jsonObject.put("vn", versionName);
            jsonObject.put("locale", locale.getLanguage());
        } catch (Exception e) {
        }

        // Both callbacks run on the main thread after the network call, which is why they can show
        // dialogs directly.
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                UPDATE_SERVERURL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The context must be an Activity here; if it is finishing, nothing is
                        // shown and the listener is not told the result.
                        if (((Activity) context).isFinishing()) return;

                        if (dlg != null) {
                            dlg.dismiss();
                        }

                        // optInt gives 0 for a missing verCode and optString gives "" for missing
                        // text fields, so the listener receives those defaults rather than nulls.
                        if (response != null && response.optBoolean("success")) {
                            final String ver = response.optString("verName");
                            final int code = response.optInt("verCode");
                            final String message = response.optString("message");
                            final String url = response.optString("url");
                            // Starting at 0 means that without a listener the dialog is always
                            // shown.
                            int r = 0;
                            if (listener != null) {
                                r = listener.onPostCheckUpdate(Updater.this, ver, code, message, url, silence);
                                if ((r & UpdateListener.ABORT) != 0) return;
                            }

                            // Unlike the not-found branch, silence is not tested, so a quiet check
                            // still offers the update unless the listener returns QUIET.
                            if ((r & UpdateListener.QUIET) == 0) {
                                new AlertDialog.Builder(context)
                                        .setCancelable(false)
                                        .setTitle(STR_UPDATE_DLGTITLE)
                                        .setIcon(context.getApplicationInfo().icon)
                                        .setMessage(String.format(STR_UPDATE_FOUNDMSG, ver, (message == null ?
                                                "" : "\n" + message)))
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (listener != null) {
                                                    listener.onCancelUpdate(Updater.this);
                                                }
                                            }
                                        })
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                doUpdate(url);
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            // Reached when success is false or absent; the listener gets null
                            // strings and code -1 to mark that no update was found.
                            int r = 0;
                            if (listener != null) {
                                r = listener.onPostCheckUpdate(Updater.this, null, -1, null, null, silence);
                                if ((r & UpdateListener.ABORT) != 0) return;
                            }

                            // A null response reports a failed check, otherwise the current
                            // versionName is inserted into the "no update" message.
                            if (!silence && (r & UpdateListener.QUIET) == 0) {
                                new AlertDialog.Builder(context)
                                        .setTitle(STR_UPDATE_DLGTITLE)
                                        .setIcon(context.getApplicationInfo().icon)
                                        .setMessage(response == null ? STR_UPDATE_CHECKFAILED :
                                                String.format(STR_UPDATE_NOTFOUNDMSG, versionName))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        if (((Activity) context).isFinishing()) return;

                        if (dlg != null) {
                            dlg.dismiss();
                        }

                        // Network or server errors are reported to the listener the same way as
                        // "no update", with nulls and -1.
                        int r = listener == null ? 0 : listener.onPostCheckUpdate(Updater.this, null, -1, null, null, silence);
                        if (!silence && (r & (UpdateListener.ABORT | UpdateListener.QUIET)) == 0) {
                            new AlertDialog.Builder(context)
                                    .setTitle(STR_UPDATE_DLGTITLE)
                                    .setIcon(context.getApplicationInfo().icon)
                                    .setMessage(STR_UPDATE_CHECKFAILED)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                }
        );
        // Without caching each call reaches the server, so a repeated check never reuses an
        // earlier answer.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Called only from the OK button of the "update found" dialog, with the url from the server
     * response.
     */
    private void doUpdate(String url) { // "download:" urls are fetched and installed, others are opened with ACTION_VIEW
        if (listener != null) {
            int r = listener.onPreDoUpdate(this);
            if ((r & UpdateListener.ABORT) != 0) return;
        }

        // "download:" is 9 characters, so substring(9) removes exactly that prefix and the rest is
        // opened below with ACTION_VIEW.
        if (goWeb && url.startsWith("download:")) {
            url = url.substring(9);
        }

        // Any url without the prefix goes to whatever app handles ACTION_VIEW for it, and nothing
        // is downloaded.
        if (!url.startsWith("download:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } else {
            // Receives the url without its 9-character prefix, downloads it to a file, and returns
            // that file, or null when canceled, failed or rejected.
            new AsyncTask<String, Integer, File>() {
                private ProgressDialog dlg;
                // Written by the dialog's cancel listener on the main thread and read in the
                // download loop, which stops at the next chunk once it is set.
                private boolean exit = false;

                @Override
                protected void onPreExecute() {
                    dlg = new ProgressDialog(context);
                    dlg.setTitle(STR_UPDATE_DLGTITLE);
                    dlg.setMessage(STR_UPDATE_DLG_TITLE);
                    dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setCancelable(true);
                    dlg.setOnCancelListener(new ProgressDialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            exit = true;
                        }
                    });
                    dlg.show();
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Called with (null, length) once to set the maximum and later with (total)
                    // for progress; a null first value leaves progress unchanged.
                    if (values[0] != null) {
                        dlg.setProgress(values[0]);
                    }

                    if (values.length > 1) {
                        dlg.setMax(values[1]);
                    }
                }

                @Override
                protected File doInBackground(String... urls) {
                    File file = null;
                    String fileName = null;
                    OutputStream fOut = null;

                    // With external storage mounted the file goes to the public Downloads folder,
                    // otherwise to the app's private files; both are named "<packageName>.apk" and
                    // replace any earlier copy.
                    String ext_state = Environment.getExternalStorageState();
                    if (ext_state.equals(Environment.MEDIA_MOUNTED)) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                String.format("%s.apk", packageName));
                        try {
                            fOut = new FileOutputStream(file);
                        } catch (Exception e) {
                            Log.e("Updater", "Updater: Failed opening file to write", e);
                        }
                    } else {
                        try {
                            fileName = String.format("%s.apk", packageName);
                            file = context.getFileStreamPath(fileName);
                            fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                        } catch (Exception e) {
                        }
                    }

                    URLConnection urlConn = null;
                    InputStream in = null;
                    try {
                        // Only an HTTP 200 answer yields a stream; any other status, a non-HTTP
                        // url or a connection error leaves in as null, so nothing is written.
                        urlConn = new URL(urls[0]).openConnection();
                        urlConn.setConnectTimeout(5000);
                        urlConn.setReadTimeout(5000);
                        if (urlConn instanceof HttpURLConnection) {
                            HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                in = urlConn.getInputStream();
                                try {
                                    // getContentLength returns -1 when the server sends no length,
                                    // which becomes the dialog maximum as is.
                                    publishProgress(null, urlConn.getContentLength());
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Reads 4096-byte chunks until end of stream, a read or write error, or
                    // cancel; for example a 10000-byte file arrives as 4096, 8192, then 10000 in
                    // progress updates.
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        int total = 0;
                        while (!exit) {
                            try {
                                int siz = in.read(buffer);
                                if (siz <= 0) break;

                                fOut.write(buffer, 0, siz);
                                total += siz;
                                publishProgress(total);
                            } catch (Exception e) {
                                break; // the partial file fails the package check below
                            }
                        }
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    try {
                        fOut.close();
                    } catch (Exception e) {
                    }

                    // A canceled download is deleted without checking; otherwise the file must
                    // pass the package and signature check, so an empty or partial file is deleted
                    // and null is returned.
                    if (exit) {
                        file.delete();
                        return null;
                    } else if (file != null && !matchesInstalledPackage(file)) {
                        file.delete();
                        return null;
                    } else {
                        return file;
                    }
                }

                @Override
                protected void onPostExecute(File file) {
                    dlg.dismiss();

                    int r = 0;
                    if (listener != null) {
                        r = listener.onPostDoUpdate(Updater.this, exit, file);
                    }

                    // install unless the listener returns both ABORT and QUIET
                    if ((r & UpdateListener.ABORT) == 0 || (r & UpdateListener.QUIET) == 0) {
                        if (file != null) {
                            install(file);
                        } else if (!exit) {
                            new AlertDialog.Builder(context)
                                    .setTitle(STR_UPDATE_DLGTITLE)
                                    .setIcon(context.getApplicationInfo().icon)
                                    .setMessage(STR_UPDATE_FAILEDMSG)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                }
            }.execute(url.substring(9));
        }
    }

    /**
     * Accepts the archive only if its package name equals the installed one and its non-empty
     * signature set equals the installed app's, compared element by element with Arrays.equals;
     * any exception gives false.
     */
    private boolean matchesInstalledPackage(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !packageName.equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the system package installer for the file; the new-task flag lets the activity start
     * even when the context is not an Activity.
     */
    public void install(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            // FileProvider resolves the file only if the "<packageName>.fileprovider" authority is
            // declared with a path covering its folder, otherwise getUriForFile throws
            // IllegalArgumentException; the read grant lets the installer open the content uri.
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, type);
            context.startActivity(intent);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
