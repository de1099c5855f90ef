/*
 * Prints a local or remote page through the Android print framework. TomPrint stores its arguments
 * in fields and posts work to the main thread. That work loads BaseUrl + Filename into an
 * off-screen WebView. When the page finishes, the client creates a print job named DocName. The
 * posted task and the callback read these shared fields later, so a second TomPrint before the
 * first page finishes overwrites them for both. OpenManageSubscriptions separately opens the
 * store's subscriptions page when some app can handle it.
 */
package com.ralmevo.printlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Printer
{
    /**
     * Created on the main thread and cleared once the print job has been created.
     */
    private WebView mWebView;
    private Activity CurrentActivity;
    private String BaseUrl;
    private String Filename;
    private String DocName;
    private String HtmlToPrint;

    public void TomPrint(final Activity ca, String baseUrl, String filename, String docName, String htmlToPrint)
    {
        CurrentActivity = ca;
        BaseUrl = baseUrl;
        Filename = filename;
        DocName = docName;
        HtmlToPrint = htmlToPrint;
        // Logs the calling thread, because the WebView work below must run on the main thread.
        Log.i("RalmevoPrinter", "Thread? " + Thread.currentThread());
        Log.i("RalmevoPrinter","baseURL=" + baseUrl);
        Log.i("RalmevoPrinter","filename=" + filename);
        Log.i("RalmevoPrinter","docName=" + docName);
        Log.i("RalmevoPrinter","htmlToPrint=" + htmlToPrint);

        // WebView must be created and driven on the UI thread, so the setup is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("RalmevoPrinter", "Handler: Thread? " + Thread.currentThread());

                mWebView = new WebView(CurrentActivity);

                Log.i("RalmevoPrinter", "Setting WebView access rights");
                // These settings let a page loaded from a file URL reach the files and content
                // URIs it references.
                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                mWebView.getSettings().setAllowContentAccess(true);

                mWebView.setWebViewClient(new SimpleWebViewClient());

                String url = BaseUrl + Filename;
                Log.i("RalmevoPrinter", "Loading url: " + url);
                mWebView.loadUrl(url);
            }
        });
    }

    class SimpleWebViewClient extends WebViewClient
    {
        /**
         * Each TomPrint call creates a new client, so each call prints at most once.
         */
        private boolean printed;

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.i("RalmevoPrinter", "Page finished loading " + url);
            // The callback comes again when the page redirects or navigates; it prints only once.
            if (printed) return;
            // Set before printing so that a later finish event cannot start a second job.
            printed = true;
            createWebPrintJob(view);
            mWebView = null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning false lets the WebView follow navigations itself instead of handing them
            // to another app.
            return false;
        }
    }

    private void createWebPrintJob(WebView webView)
    {
        PrintManager printManager = (PrintManager) CurrentActivity.getSystemService(Context.PRINT_SERVICE);
        // The adapter renders the page as the WebView holds it at this moment.
        PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter(DocName);

        Log.i("RalmevoPrinter", "Executing printing");
        // Create a print job with name and adapter instance
        // Default attributes leave page size and similar options to the print dialog.
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Opens the system print dialog.
        PrintJob printJob = printManager.print(DocName, printDocumentAdapter, builder.build());
    }

    public void OpenManageSubscriptions(Activity activity)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
        // resolveActivity returns null when no app handles the intent; checking first avoids
        // ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null)
        {
            activity.startActivity(intent);
        }
        else
        {
            Log.i("RalmevoPrinter", "Can not resolve intent.");
        }
    }
}
