package org.selroria.tms.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

// Remembers the pet pages opened in a row, so Back can return to the one before.
public class MyWebViewClient extends WebViewClient {
    private List<String> petPages = new ArrayList<String>();

    public MyWebViewClient(Activity activity) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (url == null || !url.toLowerCase().contains("pet"))
            petPages.clear();
        else if (petPages.isEmpty() || !url.equals(petPages.get(petPages.size() - 1)))
            petPages.add(url);
    }

    // The pet page before the current one (loading it puts it back on top), or null.
    public String popPetLastPageUrl() {
        if (petPages.size() < 2)
            return null;
        petPages.remove(petPages.size() - 1);
        return petPages.remove(petPages.size() - 1);
    }
}
