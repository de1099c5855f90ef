// Stand-in for Android's print service: PrintManager.print keeps each job (name, adapter,
// attributes) instead of handing it to a printer, and returns no PrintJob.
package com.ralmevo.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintService
{
    public static final class Job
    {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes)
        {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    public static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
    {
        // The adapter is never called here, where Android's print system would run its onStart,
        // onLayout and onWrite.
        jobs.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }
}
