// Stand-in for the page renderer behind Android's WebView: every loadUrl finishes the page and
// calls the WebViewClient's page callbacks, as a page that loaded would, and a print adapter stands
// for the loaded page. Nothing is drawn.
package com.ralmevo.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageRenderer extends ShadowWebView
{
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url)
    {
        // The callbacks run inside loadUrl, before it returns, where a real WebView calls them
        // later, as its own loading goes on.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName)
    {
        return new PageAdapter(webView, documentName);
    }

    /** The page of one WebView as a print document: its layout is one document, its pages are never drawn. */
    public static class PageAdapter extends PrintDocumentAdapter
    {
        public final WebView webView;
        public final String documentName;

        PageAdapter(WebView webView, String documentName)
        {
            this.webView = webView;
            this.documentName = documentName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
        {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback)
        {
            // Every write fails, where WebView's adapter writes the pages as a PDF.
            callback.onWriteFailed("the stand-in renderer draws no pages");
        }
    }
}
