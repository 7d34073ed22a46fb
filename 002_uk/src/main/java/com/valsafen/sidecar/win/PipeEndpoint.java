/*
 * Serves a Windows named pipe whose DACL admits only the account that owns the current process,
 * and which rejects remote clients. start() builds the security descriptor, creates the first pipe
 * instance and starts a daemon acceptor thread. That thread waits on an overlapped
 * ConnectNamedPipe and, for each client, creates a fresh instance before wrapping the connected
 * handle in a Connection for onClient. close() sets the shared volatile flag and joins the
 * acceptor, which then frees the listening instance, its event and the descriptor. Each Connection
 * does overlapped reads and writes through native buffers, and a read-write lock lets close cancel
 * pending I/O before the handle is released.
 */
package com.valsafen.sidecar.win;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.valsafen.sidecar.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

/**
 * A named pipe, on Windows: open to the user running the service only, and to no remote client. Accepted
 * clients are handed to {@code onClient}.
 */
public final class PipeEndpoint implements Endpoint {

    private static final Kernel32 K = Kernel32.INSTANCE;
    private static final Win32.Kernel32Ex X = Win32.Kernel32Ex.INSTANCE;

    private final String name;
    private final Consumer<Client> onClient;
    private volatile boolean closed;
    private Thread acceptor;
    /**
     * Every instance created shares this structure; its descriptor is freed by the acceptor thread
     * when it ends.
     */
    private final WinBase.SECURITY_ATTRIBUTES security = new WinBase.SECURITY_ATTRIBUTES();

    /** @param name the pipe's name, {@code \\.\pipe\...} */
    public PipeEndpoint(final String name, final Consumer<Client> onClient) {
        this.name = name;
        this.onClient = onClient;
    }

    @Override
    public String path() {
        return name;
    }

    @Override
    public void start() throws IOException {
        // A protected DACL granting this user alone.
        final WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
        // The token is only needed to read the SID, so the finally block closes it whether or not
        // the lookup succeeds.
        if (!Advapi32.INSTANCE.OpenProcessToken(K.GetCurrentProcess(), WinNT.TOKEN_QUERY, token)) throw failure("OpenProcessToken");
        final String sid;
        try {
            sid = Advapi32Util.getTokenAccount(token.getValue()).sidString;
        } finally {
            K.CloseHandle(token.getValue());
        }
        final PointerByReference descriptor = new PointerByReference();
        // In the SDDL, D: starts the DACL and P protects it from inherited entries; the single ACE
        // allows GA (generic all) to the SID. The system allocates the descriptor, and accept
        // releases it with LocalFree.
        if (!Win32.Advapi32Ex.INSTANCE.ConvertStringSecurityDescriptorToSecurityDescriptor("D:P(A;;GA;;;" + sid + ")",
                Win32.SDDL_REVISION_1, descriptor, null)) throw failure("ConvertStringSecurityDescriptorToSecurityDescriptor");
        security.dwLength = new WinDef.DWORD(security.size());
        security.lpSecurityDescriptor = descriptor.getValue();
        // The first instance is created on the caller's thread, so a name already held by another
        // server makes start() throw rather than fail later inside the acceptor.
        final WinNT.HANDLE first = create(true);
        acceptor = new Thread(() -> accept(first), "sidecar-endpoint");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One more instance of the pipe; the first fails if another server already has the name. */
    private WinNT.HANDLE create(final boolean first) throws IOException {
        // Each instance gets 65536-byte pipe buffers, the same size as the Overlapped transfer
        // buffer.
        final WinNT.HANDLE pipe = K.CreateNamedPipe(name,
                Win32.PIPE_ACCESS_DUPLEX | Win32.FILE_FLAG_OVERLAPPED | (first ? Win32.FILE_FLAG_FIRST_PIPE_INSTANCE : 0),
                Win32.PIPE_TYPE_BYTE | Win32.PIPE_READMODE_BYTE | Win32.PIPE_WAIT | Win32.PIPE_REJECT_REMOTE_CLIENTS,
                Win32.PIPE_UNLIMITED_INSTANCES, 65536, 65536, 0, security);
        if (WinBase.INVALID_HANDLE_VALUE.equals(pipe)) throw failure("CreateNamedPipe " + name);
        return pipe;
    }

    private static IOException failure(final String call) {
        // The error code is read here, so this must be called straight after the failing Win32
        // call, before any other native call can overwrite it.
        return new IOException(call + " failed (error " + Native.getLastError() + ")");
    }

    private void accept(WinNT.HANDLE pipe) {
        final Overlapped connect = new Overlapped();
        try {
            while (!closed) {
                // A client that connected between CreateNamedPipe and this call gives
                // ERROR_PIPE_CONNECTED, which is accepted below as success; a pending wait gives
                // ERROR_IO_PENDING.
                boolean connected = X.ConnectNamedPipe(pipe, connect.memory);
                int error = connected ? 0 : Native.getLastError();
                if (error == Win32.ERROR_IO_PENDING) {
                    // A quarter second at a time, so close() is seen.
                    while (K.WaitForSingleObject(connect.event, 250) != Win32.WAIT_OBJECT_0)
                        if (closed) X.CancelIoEx(pipe, connect.memory);
                    // Reached when the event is signalled, either by a connection or by CancelIoEx
                    // after close(). A cancelled connect fails here, and the closed check that
                    // follows ends the loop.
                    connected = X.GetOverlappedResult(pipe, connect.memory, new IntByReference(), false);
                    error = connected ? 0 : Native.getLastError();
                }
                if (closed) break;
                if (!connected && error != Win32.ERROR_PIPE_CONNECTED) {
                    // A client that left before it was served: the instance waits for the next.
                    K.DisconnectNamedPipe(pipe);
                    continue;
                }
                // The Connection owns the connected handle from here on, and pipe always names the
                // instance still listening, which the finally block closes. If create fails, pipe
                // still holds the connected handle, so it is closed and handed to no Connection.
                final WinNT.HANDLE client = pipe;
                pipe = create(false);
                // onClient runs on the acceptor thread, so the next connect waits until it
                // returns.
                onClient.accept(new Connection(client));
            }
        } catch (final IOException e) {
            System.err.println("The engine service stopped listening: " + e.getMessage());
        } finally {
            // Runs once, when the loop ends through close() or an IOException.
            K.CloseHandle(pipe);
            connect.close();
            K.LocalFree(security.lpSecurityDescriptor);
        }
    }

    /** Stops listening; connected clients stay. */
    @Override
    public void close() {
        // The acceptor sees the flag within one 250 ms wait and cancels its pending connect. The
        // join then waits for that cleanup; if start never ran, acceptor is null and close returns
        // at once.
        closed = true;
        final Thread t = acceptor;
        if (t == null) return;
        try {
            t.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One overlapped operation at a time: its OVERLAPPED, event and buffer. */
    private static final class Overlapped {
        /**
         * A manual-reset event that starts unsignalled; the OVERLAPPED points to it so waits can
         * watch the operation.
         */
        final WinNT.HANDLE event = K.CreateEvent(null, true, false, null);
        final Memory memory = new Memory(Win32.OVERLAPPED_SIZE);
        final Memory buffer = new Memory(65536);

        Overlapped() {
            // The OVERLAPPED is zeroed except for its hEvent field, which holds the event handle.
            memory.clear();
            memory.setPointer(Win32.OVERLAPPED_EVENT_OFFSET, event.getPointer());
        }

        /** Waits for the operation just started ({@code started} being what its call returned): the bytes moved, or -1. */
        long complete(final WinNT.HANDLE pipe, final boolean started) {
            // Relies on the last error of the ReadFile or WriteFile call just made, so transfer
            // passes that call's result straight in.
            if (!started && Native.getLastError() != Win32.ERROR_IO_PENDING) return -1;
            final IntByReference n = new IntByReference();
            // Passing true blocks until the operation completes or is cancelled; a cancelled
            // operation returns false, which gives -1.
            return X.GetOverlappedResult(pipe, memory, n, true) ? n.getValue() : -1;
        }

        void close() {
            K.CloseHandle(event);
        }
    }

    private static final class Connection implements Client {

        private final WinNT.HANDLE pipe;
        private final int pid;
        /**
         * Each direction has its own OVERLAPPED and buffer, so one read and one write can be
         * pending at the same time.
         */
        private final Overlapped reading = new Overlapped(), writing = new Overlapped();
        private volatile boolean closed;

        /** Calls on the pipe hold the read lock; closing takes the write lock, so the handle is never reused under a call. */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        private final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                final byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                if (len == 0) return 0;
                long n;
                // A read never returns 0 for len > 0, so zero-byte results are retried. Each
                // request is capped at the buffer size: asking for 100000 bytes reads at most
                // 65536.
                do n = transfer(reading, false, Math.min(len, (int) reading.buffer.size())); while (n == 0);
                // A broken pipe or an error reads as the end of the stream.
                if (n < 0) return -1;
                reading.buffer.read(0, b, off, (int) n);
                return (int) n;
            }
        };

        private final OutputStream output = new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(final byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    // Large writes go out in buffer-sized chunks: 150000 bytes are sent as 65536,
                    // 65536 and 18928. Any short or failed chunk throws.
                    final int n = Math.min(len, (int) writing.buffer.size());
                    writing.buffer.write(0, b, off, n);
                    if (transfer(writing, true, n) != n) throw new IOException("The client has gone");
                    off += n;
                    len -= n;
                }
            }
        };

        Connection(final WinNT.HANDLE pipe) {
            this.pipe = pipe;
            final WinDef.ULONGByReference id = new WinDef.ULONGByReference();
            // pid stays -1 when the client's process id cannot be queried.
            pid = K.GetNamedPipeClientProcessId(pipe, id) ? id.getValue().intValue() : -1;
        }

        private long transfer(final Overlapped o, final boolean write, final int n) {
            lock.readLock().lock();
            try {
                // The flag is checked under the read lock, so once close() holds the write lock,
                // no later call reaches the closed handle.
                if (closed) return -1;
                final Pointer p = o.memory;
                return o.complete(pipe, write ? X.WriteFile(pipe, o.buffer, n, null, p) : X.ReadFile(pipe, o.buffer, n, null, p));
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public InputStream input() {
            return input;
        }

        @Override
        public OutputStream output() {
            return output;
        }

        @Override
        public int clientProcessId() {
            return pid;
        }

        @Override
        public synchronized void close() {
            // Together with synchronized, the flag makes repeated close calls return without doing
            // anything.
            if (closed) return;
            closed = true;
            // Cancels what is under way until no call is left on the handle.
            X.CancelIoEx(pipe, null);
            // tryLock fails while any transfer still holds the read lock, blocked in
            // GetOverlappedResult. Every 10 ms the cancel is repeated, so an operation started
            // after the previous cancel is stopped too.
            while (!lock.writeLock().tryLock()) {
                LockSupport.parkNanos(10_000_000);
                X.CancelIoEx(pipe, null);
            }
            try {
                K.CloseHandle(pipe);
                // The events are closed only while the write lock is held, after the handle, so no
                // transfer can be waiting on them.
                reading.close();
                writing.close();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
