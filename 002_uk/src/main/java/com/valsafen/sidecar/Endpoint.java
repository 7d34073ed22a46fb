package com.valsafen.sidecar;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the service listens.
 */
public interface Endpoint extends Closeable {

    /** The address a client connects to. */
    String path();

    /** Creates the endpoint. */
    void start() throws IOException;

    @Override
    void close();

    /** One accepted connection: a read/write byte stream and the client's process id. */
    interface Client extends Closeable {
        /**
         * The stream of bytes the client sends.
         */
        InputStream input();
        /**
         * The stream of bytes sent back to the client.
         */
        OutputStream output();

        /** The client's process id. */
        int clientProcessId();

        @Override
        void close();
    }
}
