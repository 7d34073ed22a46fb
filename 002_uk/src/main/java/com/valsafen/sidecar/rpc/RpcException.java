package com.valsafen.sidecar.rpc;

/**
 * A call answered with a JSON-RPC error: its code and message go back to the client as they are.
 */
public final class RpcException extends Exception {

    /**
     * JSON-RPC reserves -32768 to -32000 for protocol errors. Other codes are free for methods.
     */
    private final int code;

    public RpcException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    /** The JSON-RPC error code, such as -32602 for invalid params. */
    public int code() {
        return code;
    }
}
