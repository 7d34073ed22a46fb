package com.valsafen.sidecar;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

/**
 * A Unix domain socket at a path, on Linux and macOS, open to its owner only.
 *
 * <p>It is served through the C library rather than the JDK's channels because the client's process id is
 * read from the socket (SO_PEERCRED on Linux, LOCAL_PEERPID on macOS), which the JDK does not give. Any
 * Unix socket client connects to it. Accepted clients are handed to {@code onClient}.</p>
 */
final class SocketEndpoint implements Endpoint {

    /** The C library calls it makes. */
    interface C extends Library {
        /**
         * Loaded once per class.
         */
        C LIB = Native.load("c", C.class);
        int socket(int domain, int type, int protocol);
        int bind(int fd, byte[] address, int length);
        int listen(int fd, int backlog);
        int accept(int fd, Pointer address, Pointer length);
        int poll(byte[] fds, NativeLong count, int timeoutMs);
        int getsockopt(int fd, int level, int name, byte[] value, IntByReference length);
        NativeLong read(int fd, Pointer buffer, NativeLong count);
        NativeLong write(int fd, Pointer buffer, NativeLong count);
        int shutdown(int fd, int how);
        int close(int fd);
    }

    private static final boolean MAC = System.getProperty("os.name", "").startsWith("Mac");
    /**
     * AF_UNIX, SOCK_STREAM, SHUT_RDWR and EINTR have these values on both Linux and macOS.
     */
    private static final int AF_UNIX = 1, SOCK_STREAM = 1, SHUT_RDWR = 2, EINTR = 4;

    private final Path path;
    private final Consumer<Client> onClient;
    private volatile boolean closed;
    private Thread acceptor;
    private int fd = -1;

    SocketEndpoint(final Path path, final Consumer<Client> onClient) {
        this.path = path;
        this.onClient = onClient;
    }

    @Override
    public String path() {
        return path.toString();
    }

    @Override
    public void start() throws IOException {
        // struct sockaddr_un: the family (after a length byte on macOS), then the path, NUL-terminated.
        final byte[] name = path.toString().getBytes(StandardCharsets.UTF_8);
        // sizeof(struct sockaddr_un). On macOS it is 106: a length byte, a family byte and 104
        // path bytes. On Linux it is 110: a 2-byte family and 108 path bytes.
        final byte[] address = new byte[MAC ? 106 : 110];
        // Leaves room for the NUL. A Linux path may be at most 107 bytes, and a macOS path at most
        // 103.
        if (name.length >= address.length - 2) throw new IOException("The socket path is too long: " + path);
        if (MAC) {
            address[0] = (byte) address.length;
            address[1] = AF_UNIX;
        } else {
            // On Linux sa_family_t is 16 bits. AF_UNIX goes in its low byte, which comes first on
            // little-endian machines.
            address[ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 0 : 1] = AF_UNIX;
        }
        System.arraycopy(name, 0, address, 2, name.length);
        // One left by a service that died; the home's lock says no other listens.
        Files.deleteIfExists(path);
        fd = C.LIB.socket(AF_UNIX, SOCK_STREAM, 0);
        if (fd < 0 || C.LIB.bind(fd, address, address.length) != 0 || C.LIB.listen(fd, 16) != 0) {
            // errno is taken before close(), which could overwrite it.
            final int errno = Native.getLastError();
            if (fd >= 0) C.LIB.close(fd);
            throw new IOException("Cannot listen at " + path + " (errno " + errno + ")");
        }
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        // From here the acceptor thread owns fd. It closes the listening socket and removes the
        // path when it ends.
        acceptor = new Thread(this::accept, "sidecar-endpoint");
        // Daemon, so an endpoint that is never closed does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        // struct pollfd: the fd, the events (POLLIN) and the events seen.
        final byte[] pollFd = new byte[8];
        // 8 bytes: int fd, short events (POLLIN is 1), then short revents, left at 0.
        ByteBuffer.wrap(pollFd).order(ByteOrder.nativeOrder()).putInt(fd).putShort((short) 1);
        try {
            while (!closed) {
                // A quarter second at a time, so close() is seen.
                final int ready = C.LIB.poll(pollFd, new NativeLong(1), 250);
                // Any poll error other than a signal interruption stops accepting. The finally
                // block then closes the socket.
                if (ready < 0 && Native.getLastError() != EINTR) break;
                if (ready <= 0 || closed) continue;
                final int client = C.LIB.accept(fd, null, null);
                // onClient runs on this thread, so it must hand the client off before blocking, or
                // no other client is accepted. A failed accept is skipped.
                if (client >= 0) onClient.accept(new Connection(client, peerPid(client)));
            }
        } finally {
            C.LIB.close(fd);
            try {
                Files.deleteIfExists(path);
            } catch (final IOException ignored) {
                // Removed by the next service.
            }
        }
    }

    /** The process id at the other end, or -1. */
    private static int peerPid(final int fd) {
        // 12 bytes fits Linux's struct ucred (pid, uid, gid, 32 bits each). LOCAL_PEERPID fills
        // only the first 4 bytes.
        final byte[] value = new byte[12];
        final IntByReference length = new IntByReference(value.length);
        // macOS: SOL_LOCAL, LOCAL_PEERPID; Linux: SOL_SOCKET, SO_PEERCRED, a struct ucred that starts with the pid.
        final int rc = MAC ? C.LIB.getsockopt(fd, 0, 2, value, length) : C.LIB.getsockopt(fd, 1, 17, value, length);
        // On both systems the pid is the value's first native int.
        return rc == 0 ? ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getInt() : -1;
    }

    /** Stops listening and removes the socket; connected clients stay. */
    @Override
    public void close() {
        // The acceptor sees this within one 250 ms poll, so close() can wait about a quarter
        // second.
        closed = true;
        final Thread t = acceptor;
        // Never started, so there is no socket to close.
        if (t == null) return;
        try {
            // Waits for the acceptor, so once close() returns the socket file is gone and the path
            // can be bound again.
            t.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One accepted client. Its fd is closed only once, by close().
     */
    private static final class Connection implements Client {

        private final int fd;
        private final int pid;
        private volatile boolean closed;

        /** Calls on fd hold the read lock; closing takes the write lock, so fd is never reused under a call. */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        private final InputStream input = new InputStream() {
            private final Memory buffer = new Memory(65536);

            @Override
            public int read() throws IOException {
                final byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                if (len == 0) return 0;
                // At most 64 KiB per call, so short reads are normal.
                final long n = transfer(false, buffer, Math.min(len, (int) buffer.size()));
                // An error reads as the end of the stream.
                if (n <= 0) return -1;
                buffer.read(0, b, off, (int) n);
                return (int) n;
            }
        };

        private final OutputStream output = new OutputStream() {
            private final Memory buffer = new Memory(65536);

            @Override
            public void write(final int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(final byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    final int n = Math.min(len, (int) buffer.size());
                    buffer.write(0, b, off, n);
                    for (int done = 0; done < n; ) {
                        // share(done) starts past the bytes already sent, so a partial write
                        // resumes where it stopped.
                        final long w = transfer(true, buffer.share(done), n - done);
                        if (w <= 0) throw new IOException("The client has gone");
                        done += (int) w;
                    }
                    off += n;
                    len -= n;
                }
            }
        };

        Connection(final int fd, final int pid) {
            this.fd = fd;
            this.pid = pid;
        }

        /** One read or write, retried when interrupted by a signal; -1 once closed or on an error. */
        private long transfer(final boolean write, final Pointer buffer, final int n) {
            lock.readLock().lock();
            try {
                // closed is checked under the read lock. Once close() holds the write lock, no
                // call starts on the old fd.
                while (!closed) {
                    final long r = (write ? C.LIB.write(fd, buffer, new NativeLong(n)) : C.LIB.read(fd, buffer, new NativeLong(n))).longValue();
                    // With EINTR nothing was transferred, so the same call is repeated.
                    if (r >= 0 || Native.getLastError() != EINTR) return r;
                }
                return -1;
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
            // Idempotent. A second close() must not close an fd number the process may have reused
            // since.
            if (closed) return;
            closed = true;
            // Wakes a read or write under way; what was written still reaches the client.
            C.LIB.shutdown(fd, SHUT_RDWR);
            lock.writeLock().lock();
            try {
                C.LIB.close(fd);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
