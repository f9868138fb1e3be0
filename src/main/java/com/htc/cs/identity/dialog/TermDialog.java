package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.cs.identity.R;

/**
 * Shows a legal page (terms of use, privacy policy, data usage) in a web view, with a title and
 * a close button. Links in the page open in the same view.
 */
public class TermDialog extends HtcStyleDialogFragment {

    /**
     * @param titleId The dialog title, e.g. R.string.dialog_title_term_of_service.
     * @param url     The address of the page.
     */
    public static TermDialog newInstance(int titleId, String url) {
        TermDialog dialog = new TermDialog();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String url = args.getString("url");
        mLogger.debugS("url: ", url);

        WebView webView = new WebView(getActivity());
        // Keeps the pages in this view instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("titleId"))
                .setView(webView)
                .setPositiveButton(R.string.va_close, null)
                .create();
    }
}
