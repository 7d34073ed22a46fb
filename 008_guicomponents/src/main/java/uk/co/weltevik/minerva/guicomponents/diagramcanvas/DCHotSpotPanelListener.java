/*
 * Marker listener type for hot-spot panel events; it declares no methods.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.util.EventListener;

public interface DCHotSpotPanelListener extends EventListener {
}
