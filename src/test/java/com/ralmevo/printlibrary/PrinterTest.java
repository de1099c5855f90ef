/*
 * Tests Printer. TomPrint loads a page into a WebView and hands it to the print service as a named
 * job. OpenManageSubscriptions starts a view intent for the store's subscriptions page only when
 * some app resolves it.
 */
package com.ralmevo.printlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.ralmevo.stubs.PageRenderer;
import com.ralmevo.stubs.PrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tomPrintLoadsThePageThenPrintsIt()
    {
        // PrintService.jobs is static and collects jobs across tests, so it is cleared first for
        // the size check to count only this call.
        PrintService.jobs.clear();
        new Printer().TomPrint(activity, "file:///sdcard/ralmevo/", "invoice.html", "Invoice 42", "<p>42</p>");
        // Loading and printing are posted to the main looper; idling lets the page finish loading
        // and the job reach the service.
        ShadowLooper.idleMainLooper();

        assertEquals(1, PrintService.jobs.size());
        PrintService.Job job = PrintService.jobs.get(0);
        assertEquals("Invoice 42", job.name);
        WebView webView = ((PageRenderer.PageAdapter) job.adapter).webView;
        // The URL is the base path joined with the file name, which is why the base ends in a
        // slash; file access must be on for the WebView to read that file.
        assertEquals("file:///sdcard/ralmevo/invoice.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getAllowFileAccess());
    }

    @Test
    public void openManageSubscriptionsStartsTheStorePageOnlyWhenAnAppHandlesIt()
    {
        Printer printer = new Printer();
        printer.OpenManageSubscriptions(activity);
        // No activity handles the intent yet, so nothing starts and startActivity is never reached
        // with an unresolvable intent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An implicit activity intent only resolves to filters that include CATEGORY_DEFAULT, so
        // the filter needs it along with the view action and https scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Subscriptions");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        printer.OpenManageSubscriptions(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", started.getDataString());
    }
}
