/*
 * Keeps page navigation inside the WebView and shows a cancelable loading dialog from page start
 * until the page finishes, also dismissing it on a load error. The only state is prDialog: null
 * means no dialog is up, which onPageStarted checks and onPageFinished restores.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

class PageWebViewClient extends WebViewClient {
        final MenuViewActivity activity;
        ProgressDialog prDialog = null;
        PageWebViewClient(@NonNull MenuViewActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Loads every link in the same view; returning true tells the WebView the URL was
            // handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Logger logger =new Logger("MVA","onPageStarted");
            // One dialog a page: a second start before the page has finished is a duplicate.
            if (this.prDialog == null) {
                prDialog = ProgressDialog.show(view.getContext(),
                        null, this.activity.getString(R.string.loading));
                prDialog.setCancelable(true);
                prDialog.setCanceledOnTouchOutside(true);
                super.onPageStarted(view, url, favicon);
            } else {
                logger.warn("Duplicate call");
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Logger logger =new Logger("MVA","onPageFinished");
            prDialog.hide();
            prDialog.dismiss();
            // Clearing the field lets the next page start open a fresh dialog.
            prDialog = null;
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            Logger logger = new Logger("MVA", "onReceivedError");
            logger.warn("Called");
            // The field is left set here; only onPageFinished clears it.
            prDialog.dismiss();
        }
    }
