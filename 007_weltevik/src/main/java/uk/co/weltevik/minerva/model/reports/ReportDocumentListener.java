package uk.co.weltevik.minerva.model.reports;

import java.util.EventListener;

/**
 * Defines an interface for classes to listen for report changes.
 */
public interface ReportDocumentListener extends EventListener {

    /**
     * Called with the new report as a string whenever the report changes.
     */
    public void reportChanged(String newReport);
}
