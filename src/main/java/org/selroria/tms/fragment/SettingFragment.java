/*
 * Builds the settings screen: one clickable row per student from Api.getStudentArray, a language
 * picker, entries that each open another activity, an update check, logout and a push-notification
 * switch. Choosing a language writes both Config and LocaleManager, then restarts the host
 * activity with its own intent so the new strings load. The push switch starts from JPush's
 * stopped state and, when toggled, updates JPush and records the choice through Config.SetPush.
 * Logout runs Config.Exit, stops push and returns to LoginActivity.
 */
package org.selroria.tms.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selroria.libs.Updater;
import org.selroria.tms.BusChangeActivity;
import org.selroria.tms.ContactsActivity;
import org.selroria.tms.FeedbackActivity;
import org.selroria.tms.HealthformstaffActivity;
import org.selroria.tms.LoginActivity;
import org.selroria.tms.PickupPassActivity;
import org.selroria.tms.R;
import org.selroria.tms.ResetPasswordActivity;
import org.selroria.tms.RidersFeedbackActivity;
import org.selroria.tms.StudentActivity;
import org.selroria.tms.util.Api;
import org.selroria.tms.util.Config;
import org.selroria.tms.util.LocaleManager;

public class SettingFragment extends Fragment {
    /**
     * Kept as a field so its click listener can read the checked state after the user toggles it.
     */
    private ToggleButton checkbutton;

    public SettingFragment() {
        super();
    }
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.main_setting, container, false);
        LinearLayout layout = rootView.findViewById(R.id.l_content);

        // Final so the language dialog can reach it; each student row captures its own object
        // below.
        final JSONArray arr = Api.getStudentArray();
        for(int i=0;i<arr.length();i++) {
            // Final per iteration so each row's listener opens the student of that row, not the
            // last one.
            final JSONObject obj = arr.optJSONObject(i);
            // Inflated with no parent; its layout params come from addView below, which is why
            // InflateParams is suppressed on this method.
            View l_stu = inflater.inflate(R.layout.list_student_item, null);
            l_stu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), StudentActivity.class);
                    intent.putExtra(StudentActivity.TAG_STUDENT_ID, obj.optInt("id"));
                    startActivity(intent);
                }
            });
            // Makes the whole row respond to taps and receive focus, not only its child views.
            l_stu.setClickable(true);
            l_stu.setFocusable(true);

            // Photo URL built from rollNo and photoSig and cached on disk, the same way as on the
            // record list.
            Glide.with(getActivity())
                    .load(Api.GetPhotoUrl(obj.optString("rollNo"), obj.optString("photoSig")))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into((ImageView) l_stu.findViewById(R.id.img_photo));
            // Only the two known codes set an icon; any other value hides it but keeps its space.
            if(obj.optString("sex").equals("1001")){
                ((ImageView) l_stu.findViewById(R.id.iv_sex)).setImageResource(R.drawable.ic_boy);
            }else if(obj.optString("sex").equals("1002")){
                ((ImageView) l_stu.findViewById(R.id.iv_sex)).setImageResource(R.drawable.ic_girl);
            }else{
                l_stu.findViewById(R.id.iv_sex).setVisibility(View.INVISIBLE);
            }

            ((TextView) l_stu.findViewById(R.id.tv_name)).setText(obj.optString("name"));
            ((TextView) l_stu.findViewById(R.id.tv_address)).setText(getString(R.string.setting_rollno, obj.optString("rollNo")));
            // After addView the row carries LinearLayout.LayoutParams, so the cast on the next
            // line is valid; the one-pixel bottom margin separates the rows.
            layout.addView(l_stu);
            ((LinearLayout.LayoutParams)l_stu.getLayoutParams()).bottomMargin = 1;
        }

        ((TextView) rootView.findViewById(R.id.tv_lang)).setText(getLanguageName(Config.LANGUAGE));
        ((TextView) rootView.findViewById(R.id.tv_version)).setText(Config.APP_VERSION);
        rootView.findViewById(R.id.l_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shows arr_lang and the chosen index is used in arr_lang_code, so both
                // arrays must list languages in the same order and count.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.title_lang).setItems(R.array.arr_lang, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String[] arr = getResources().getStringArray(R.array.arr_lang_code);
                        // The locale is written to Config and to LocaleManager, so the new
                        // language holds both in app settings and on the context.
                        Config.SetLanguage(new Locale(arr[i]));
                        LocaleManager.setNewLocale(getContext(), arr[i]);

                        ((TextView) rootView.findViewById(R.id.tv_lang)).setText(getLanguageName(Config.LANGUAGE));
                        Toast.makeText(getActivity(), R.string.tip_lang_restart, Toast.LENGTH_SHORT).show();

                        // Finishing and then starting the same intent recreates the activity, so
                        // its views are rebuilt with the new locale's resources.
                        getActivity().finish();
                        getActivity().startActivity(getActivity().getIntent());
                    }
                }).show();
            }
        });

        rootView.findViewById(R.id.ly_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts an update check through Updater using the current language setting.
                new Updater(getActivity(), null, false, Config.LANGUAGE).checkUpdateWithPermission();
            }
        });
        //密码重置
        rootView.findViewById(R.id.ly_resetpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });

        rootView.findViewById(R.id.l_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //乘客问题反馈
        rootView.findViewById(R.id.ly_ridersfeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RidersFeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //一日调整
        rootView.findViewById(R.id.ly_onedaychange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BusChangeActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //电子班车卡
        rootView.findViewById(R.id.ly_epass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PickupPassActivity.class);
                startActivity(intent);
            }
        });
        //投诉
        rootView.findViewById(R.id.ly_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //教职工健康信息
        rootView.findViewById(R.id.ly_staff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HealthformstaffActivity.class);
                getActivity().startActivity(intent);
            }
        });


        Button btnlogout = rootView.findViewById(R.id.btnlogout);

        // Order matters: the session is cleared and push stopped before LoginActivity opens and
        // this activity finishes. A thrown exception silently skips the remaining steps, leaving
        // the user on this screen.
        btnlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Config.Exit(getActivity());
                    JPushInterface.stopPush(getActivity().getApplicationContext());
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }catch (Exception ex){

                }
            }
        });
        //按推送状态初始化开关
        checkbutton = rootView.findViewById(R.id.tBtn_receive);
        // The initial state mirrors JPush's own stopped flag, not the value saved with
        // Config.SetPush.
        if (JPushInterface.isPushStopped(getActivity().getApplicationContext())) {
            checkbutton.setChecked(false);
        } else {
            checkbutton.setChecked(true);
        }
        // A click listener runs after the toggle has flipped, so isChecked gives the state the
        // user just chose.
        checkbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkbutton.isChecked()) {
                    JPushInterface.resumePush(getActivity());
                    //保存确认接收信息
                    Config.SetPush(1);
                } else {
                    JPushInterface.stopPush(getActivity());
                    //保存确认不接收信息
                    Config.SetPush(0);
                }

            }
        });

        // Hidden with GONE so it takes no space; its listener opens the same PickupPassActivity as
        // the epass row.
        Button viewpass = rootView.findViewById(R.id.viewpass);
        //隐藏班车卡按钮
        viewpass.setVisibility(View.GONE);
        viewpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PickupPassActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Matches by prefix, so a stored code such as "en_US" matches an entry "en". The first
     * matching entry wins, and with no match the first language name is returned.
     */
    public String getLanguageName(String langcode){
        String[] arr = getResources().getStringArray(R.array.arr_lang_code);
        int index = 0;
        for(int i=0; i<arr.length; i++){
            if(langcode.startsWith(arr[i])){
                index = i;
                break;
            }
        }
        return getResources().getStringArray(R.array.arr_lang)[index];
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only passes the result on to the superclass; this fragment does no handling of its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
