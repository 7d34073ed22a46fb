/*
 * Test client for the service's framing: each message is a Content-Length header, a blank line,
 * then that many bytes of UTF-8 JSON over a Unix domain socket. request numbers outgoing calls,
 * next reads one framed message, and answer reads onward past notifications until the reply with a
 * given id turns up. send frames a body, while sendRaw writes bytes as given so tests can break
 * the framing.
 */
package com.valsafen.sidecar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;

/** A test client speaking the service's framing ({@code Content-Length} headers) over a Unix domain socket. */
final class WireClient implements AutoCloseable {

    private final SocketChannel channel;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Starts at 0, so the first request gets id 1; it is not shared between threads.
     */
    private int nextId;

    WireClient(final Path socket) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(socket));
        in = new BufferedInputStream(Channels.newInputStream(channel));
        // Writes go straight to the channel, and sendRaw still flushes after each message.
        out = Channels.newOutputStream(channel);
    }

    void sendRaw(final String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void send(final String json) throws IOException {
        // The length counts UTF-8 bytes, not characters, so "héllo" adds 6 bytes for its 5
        // letters.
        sendRaw("Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + json);
    }

    /** Sends a request and answers its id. */
    int request(final String method, final JSONObject params) throws IOException {
        final int id = ++nextId;
        send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString());
        return id;
    }

    /** The next message, or null once the service has closed the connection. */
    JSONObject next() throws IOException {
        // -1 means no Content-Length header has been read for this message yet.
        int length = -1;
        for (String line = line(); line != null; line = line()) {
            // A blank line ends the headers, and exactly length bytes are then read as the body.
            if (line.isEmpty()) return new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8));
            // 15 is the length of "Content-Length:", so the rest is the number.
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        return null;
    }

    /** The answer to the request with this id, passing over notifications. */
    JSONObject answer(final int id) throws IOException {
        // Messages without this id, such as progress notifications, are thrown away; if the stream
        // ends first, this fails with an IOException.
        for (JSONObject m = next(); m != null; m = next()) if (m.has("id") && m.optInt("id", -1) == id) return m;
        throw new IOException("The connection closed before the answer to " + id);
    }

    JSONObject call(final String method, final JSONObject params) throws IOException {
        return answer(request(method, params));
    }

    static int code(final JSONObject answer) {
        return answer.getJSONObject("error").getInt("code");
    }

    private String line() throws IOException {
        final StringBuilder b = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            // Lines end at LF, and strip drops the CR before it, so CRLF headers read cleanly;
            // each byte becomes one char, which suits ASCII headers.
            if (c == '\n') return b.toString().strip();
            b.append((char) c);
        }
        // End of stream before a newline gives null, which next passes on as a closed connection.
        return null;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
