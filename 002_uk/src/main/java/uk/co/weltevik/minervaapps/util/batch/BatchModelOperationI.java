package uk.co.weltevik.minervaapps.util.batch;

/**
 * An operation that BatchModelProcessor runs on each model file it finds.
 */
public interface BatchModelOperationI {

    /** Whether the file at modelPath is a model this operation handles. */
    boolean acceptModelPath(String modelPath);

    /** Processes one model: below 0 failed, 0 nothing to do, above 0 processed. */
    int processModel(String modelPath);
}
