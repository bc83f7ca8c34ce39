package org.selroria.tms;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import org.selroria.tms.util.Config;
import org.selroria.tms.util.LocaleManager;

/**
 * Base of the app's screens: shows each one in the language chosen in Config.LANGUAGE.
 */
public class BaseActivity extends FragmentActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Config.LANGUAGE == null ? base : LocaleManager.setNewLocale(base, Config.LANGUAGE));
    }
}
