package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.model.Variable;

/**
 * Generates ExtendedNodeEvent objects and sends them to all listeners.
 */
public class ExtendedNodeEventGenerator {

    // =========================================================================//
    // PROPERTIES
    private final ExtendedNode node;

    // =========================================================================//
    // CONSTRUCTOR
    /**
     * Creates a Generator that produces events for the given node.
     */
    ExtendedNodeEventGenerator(ExtendedNode node) {
        this.node = node;
    }

    // =========================================================================//
    // METHODS
    ArrayList extendedNodeListeners = new ArrayList();

    /**
     * Add a listener.
     */
    synchronized void addExtendedNodeListener(ExtendedNodeListener enl) {
        // Listeners are kept at most once, judged by equals, so adding the same listener twice
        // does not make it receive each event twice.
        if (extendedNodeListeners.contains(enl)) {
            return;
        }
        extendedNodeListeners.add(enl);
    } // method: addExtendedNodeListener

    /**
     * Remove a listener.
     */
    synchronized void removeExtendedNodeListener(ExtendedNodeListener enl) {
        // Removing a listener that was never added leaves the list unchanged.
        extendedNodeListeners.remove(enl);
    }

    /**
     * Fire a ExtendedNodeEvent carrying the given event type and parameters to
     * every listener of the node.
     */
    void fireNodeChanged(ExtendedNode en, int eventType, List eventParameters) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            // Listeners are called on this copy outside the lock. A listener may therefore add or
            // remove listeners from inside its callback without a ConcurrentModificationException,
            // and no listener code runs while this generator's lock is held. A listener removed
            // during dispatch still gets the current event; one added during dispatch waits for
            // the next event.
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        // With no listeners, no event object is built.
        if (size == 0) {
            return;
        }
        // One event object is handed to every listener in turn, so any change a listener makes to
        // it is seen by the listeners after it.
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en, eventType, eventParameters);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            // An exception from a listener ends this loop. Later listeners do not see the event,
            // and the exception reaches the caller unwrapped.
            listener.nodeChanged(ene);
        }

    }// method fireNodeChanged

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. The change of
     * visibillity of the nodes are passed
     */
    void fireExtendedNodeVisibleAttributeChanged(ExtendedNode en, boolean visibility) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        // The event is built from the node alone; the new visibility reaches listeners as a
        // separate argument.
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            listener.extendedNodeVisibleAttributeChanged(ene, visibility);
        }

    }// method fireExtendedNodeVisibleAttributeChanged

    /**
     * Fire a ExtendedNodeEvent carrying the node's marginals to every listener
     * of the node.
     *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    void fireExtendedNodeMarginalsChanged(ExtendedNode en) throws ExtendedBNException {

        // Everything below, including the copy, getMarginals and every listener call, is wrapped.
        // Any exception, checked or runtime, reaches the caller as an ExtendedBNException, and
        // listeners after a failing one are not called.
        try {
            ArrayList copyExtendedNodeListeners;
            // lock while we copy, to prevent other threads disturbing us
            synchronized (this) {
                copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
            }
            int size = copyExtendedNodeListeners.size();

            if (size == 0) {
                return;
            }
            // getMarginals is called only when there is at least one listener, so a node with no
            // listeners never computes them here.
            ExtendedNodeEvent ene = new ExtendedNodeEvent(en, en.getMarginals());

            for (int i = 0; i < size; i++) {
                ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
                // This method always passes false as the second argument.
                listener.extendedNodeMarginalsChanged(ene, false);
            }
        }
        catch (Exception e) {
            throw new ExtendedBNException(e);
        }

    } // method: fireExtendedNodeMarginalsChanged

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when the
     * node's states have been replaced.
     */
    void fireExtendedNodeStatesReplaced(ExtendedNode en) throws ExtendedBNException {

        // As in fireExtendedNodeMarginalsChanged, any failure becomes an ExtendedBNException and
        // stops the remaining listeners.
        try {
            ArrayList copyExtendedNodeListeners;
            // lock while we copy, to prevent other threads disturbing us
            synchronized (this) {
                copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
            }
            int size = copyExtendedNodeListeners.size();

            if (size == 0) {
                return;
            }
            ExtendedNodeEvent ene = new ExtendedNodeEvent(en);

            for (int i = 0; i < size; i++) {
                ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
                listener.extendedNodeStatesReplaced(ene);
            }
        }
        catch (Exception e) {
            throw new ExtendedBNException(e);
        }

    } // method: fireExtendedNodeStatesReplaced

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Counts on the
     * errorText containing a comprehensible message.
     */
    void fireExtendedNodeInconsistentEvidenceEntered(ExtendedNode en, String errorText) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        // errorText goes into the event as given; nothing here checks it, so a null or empty
        // message is passed on unchanged.
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en, errorText);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            listener.extendedNodeInconsistentEvidenceEntered(ene);
        }

    } // method: fireExtendedNodeInconsistentEvidenceEntered

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when the
     * node's connected BN cannot be found.
     *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    void fireExtendedNodeConnBNNotFound(ExtendedNode en) throws ExtendedBNException {

        try {
            ArrayList copyExtendedNodeListeners;
            // lock while we copy, to prevent other threads disturbing us
            synchronized (this) {
                copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
            }
            int size = copyExtendedNodeListeners.size();

            if (size == 0) {
                return;
            }
            ExtendedNodeEvent ene = new ExtendedNodeEvent(en);

            for (int i = 0; i < size; i++) {
                ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
                listener.extendedNodeConnBNNotFound(ene);
            }
        }
        catch (Exception e) {
            throw new ExtendedBNException(e);
        }

    } // method: fireExtendedNodeConnBNNotFound

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when a
     * state has been added to the node
     *
     * @param en
     * @param addedState
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    void fireExtendedStateAdded(ExtendedNode en, ExtendedState addedState) throws ExtendedBNException {

        try {
            ArrayList copyExtendedNodeListeners;
            // lock while we copy, to prevent other threads disturbing us
            synchronized (this) {
                copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
            }
            int size = copyExtendedNodeListeners.size();

            if (size == 0) {
                return;
            }
            ExtendedNodeEvent ene = new ExtendedNodeEvent(en, addedState);
            // The type is set after construction, so it is EXTENDED_STATE_ADDED whatever the
            // constructor assigned.
            ene.setEventType(ExtendedNodeEvent.EXTENDED_STATE_ADDED);

            for (int i = 0; i < size; i++) {
                ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
                listener.extendedStateAdded(ene);
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    } // method: fireExtendedStateAdded

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when a
     * state has been removed from a node
     *
     * @param en
     * @param indexOfStateRemoved
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    void fireExtendedStateRemoved(ExtendedNode en, int indexOfStateRemoved) throws ExtendedBNException {

        try {
            ArrayList copyExtendedNodeListeners;
            // lock while we copy, to prevent other threads disturbing us
            synchronized (this) {
                copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
            }
            int size = copyExtendedNodeListeners.size();

            if (size == 0) {
                return;
            }
            ExtendedNodeEvent ene = new ExtendedNodeEvent(en);
            // The event is built from the node alone; the removed index reaches listeners only as
            // an argument.
            ene.setEventType(ExtendedNodeEvent.EXTENDED_STATE_REMOVED);

            for (int i = 0; i < size; i++) {
                ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
                listener.extendedStateRemoved(ene, indexOfStateRemoved);
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    } // method: fireExtendedStateRemoved

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when the
     * name of one of the node's states has changed
     *
     * @param en
     * @param es
     */
    void fireExtendedNodeStateNameChanged(ExtendedNode en, ExtendedState es) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            // The renamed state is passed beside the event, which is built from the node alone.
            listener.extendedNodeStateNameChanged(ene, es);
        }

    } // method: fireExtendedNodeStateNameChanged

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when an
     * ExtendedNode's connNodeID is changed.
     *
     * @param en
     * @param oldConnNodeId
     * @param newConnNodeId
     */
    void fireExtendedNodeConnNodeIdChanged(ExtendedNode en, String oldConnNodeId, String newConnNodeId) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        // Both the old and new ids go into the event unchecked, so a null id is passed on as it
        // is.
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en, oldConnNodeId, newConnNodeId);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            listener.extendedNodeConnNodeIdChanged(ene);
        }

    } // method: fireExtendedNodeConnNodeIdChanged

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when an
     * attribute of the ExtendedNode has been changed.
     *
     * @param en
     * @param attribute
     */
    void fireExtendedNodeAttributeChanged(ExtendedNode en, int attribute) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en);
        // The attribute code is stored on the event and also passed as an argument, so listeners
        // may read it from either.
        ene.setAttributeChanaged(attribute);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            listener.extendedNodeAttributeChanged(ene, attribute);
        }

    } // method: fireExtendedNodeAttributeChanged

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when a
     * variable has been added to the ExtendedNode.
     *
     * @param addedVarible
     */
    void fireExtendedNodeVariableAdded(ExtendedNode en, Variable addedVarible) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en, addedVarible);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            // The variable is both put in the event and passed directly; the same holds for
            // removal below.
            listener.extendedNodeVariableAdded(ene, addedVarible);
        }

    } // method: fireExtendedNodeVariableAdded

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Called when a
     * variable has been removed from the ExtendedNode.
     *
     * @param removedVarible
     */
    void fireExtendedNodeVariableRemoved(ExtendedNode en, Variable removedVarible) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en, removedVarible);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            listener.extendedNodeVariableRemoved(ene, removedVarible);
        }

    } // method: fireExtendedNodeVariableRemoved

    /**
     * Fire a ExtendedNodeEvent to every listener of the node. Counts on the
     * msg containing a comprehensible message.
     */
    public void fireExtendedNodeParentCountReached(ExtendedNode en, String msg) {

        ArrayList copyExtendedNodeListeners;
        // lock while we copy, to prevent other threads disturbing us
        synchronized (this) {
            copyExtendedNodeListeners = (ArrayList) extendedNodeListeners.clone();
        }
        int size = copyExtendedNodeListeners.size();

        if (size == 0) {
            return;
        }
        // Unlike the other fire methods, this one is public, so code outside the package can raise
        // it.
        ExtendedNodeEvent ene = new ExtendedNodeEvent(en, msg);

        for (int i = 0; i < size; i++) {
            ExtendedNodeListener listener = (ExtendedNodeListener) copyExtendedNodeListeners.get(i);
            listener.extendedNodeParentCountReached(ene);
        }

    } // method: fireExtendedNodeParentCountReached
} // class: ExtendedNodeEventGenerator
