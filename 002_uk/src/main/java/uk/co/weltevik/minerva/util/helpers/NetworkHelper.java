/*
 * Fetches text or files over HTTP with HttpURLConnection, reports on a connection's response, and
 * tests whether a TCP port can be reached. The overloads that take credentials hold a lock on
 * Authenticator.class, install those credentials as the JVM-wide default Authenticator, call the
 * matching overload without credentials, and clear the default in a finally block. The default
 * authenticator is therefore global state shared with every other connection in the process. A
 * body is read only when the response code is 200; any other code gives an empty string or leaves
 * the file untouched.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Download a single file from the web
 * Provide also some additional utility methods related to network connection
 */
public class NetworkHelper {
    /**
     * Number of bytes copied per read when a download is streamed to disk.
     */
    private static final int BUFFER_SIZE = 4096;
    
    /**
     * Replaces the process-wide default Authenticator, so any connection in the JVM that receives
     * a credential challenge gets these values until the default is reset. The password is
     * converted only when a server asks for credentials, so a null password fails during the
     * request, not here.
     */
    private static void setAuthenticator(final String username, final String password) {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
    }
    
    public static String getURLContents(String address, String username, String password) throws MalformedURLException, IOException {
        //serialise use of the global default authenticator
        String string = "";
        // The lock on Authenticator.class keeps two credentialed calls from replacing each other's
        // credentials mid-request. The credentials are removed even if getURLContents throws.
        synchronized (Authenticator.class) {
            setAuthenticator(username, password);
            try {
                // The delegated call runs while these credentials are installed as the default.
                string = getURLContents(address);
            } finally {
                Authenticator.setDefault(null);
            }
        }
        return string;
    }
    
    public static String getURLContents(String address) throws MalformedURLException, IOException {
        String content = "";
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Calling getResponseCode sends the request; for any code other than 200, content stays
        // the empty string.
        int responseCode = connection.getResponseCode();
        //connection established
        if (responseCode == 200) {
            StringBuffer response;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                response = new StringBuffer();
                String inputLine;
                // readLine drops line terminators and nothing is put back, so a body of "a\nb" is
                // returned as "ab". The reader decodes with the platform default charset.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
            content = response.toString();
        }
        
        // disconnects
        connection.disconnect();
        
        return content;
    }
    
    public static void downloadFile(String address,  String saveFilePath, boolean newerOnly) throws MalformedURLException, IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // As in getURLContents, only a 200 response leads to the file being written.
        int responseCode = connection.getResponseCode();
        // always check HTTP response code first
        if (responseCode == 200) {
            //check if newer only
            boolean download=true;
            if (newerOnly) {
                // getLastModified returns 0 when the server sends no Last-Modified header, so the
                // URL time becomes the epoch and any existing local file counts as newer.
                ZonedDateTime urlLastModified = ZonedDateTime.ofInstant(Instant.ofEpochMilli(connection.getLastModified()), ZoneId.of("GMT"));
                File f = new File(saveFilePath);
                if (f.exists()) {
                    ZonedDateTime fileLastModified = ZonedDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.of("GMT"));
                    int compare = fileLastModified.compareTo(urlLastModified);
                    // Only a strictly newer local file is skipped, so equal timestamps download
                    // again. For example, a file at 10:00:01 against a header of 10:00:00 gives
                    // compare > 0, and no download happens.
                    if (compare>0) {
                        download=false;
                    }
                }
            }
            //try download
            if (download) {
                //delete
                new File(saveFilePath).delete();
                //save
                try (InputStream inputStream = connection.getInputStream()) {
                    // opens an output stream to save into file
                    try (FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
                        int bytesRead = -1;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // read returns -1 at end of stream, and only bytesRead bytes are written,
                        // so a short final read adds no stale bytes from the previous fill of the
                        // buffer.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }
        // disconnects
        connection.disconnect();
    }
    
    /**
     * Always downloads when the response is 200, whatever the local file's age.
     */
    public static void downloadFile(String address, String saveFilePath) throws MalformedURLException, IOException {
        downloadFile(address, saveFilePath, false);
    }
    
    public static void downloadFile(String address,  String saveFilePath, boolean newerOnly, String username, String password) throws MalformedURLException, IOException {
        // Same lock and reset as the credentialed getURLContents. The reset also happens on an
        // exception.
        synchronized (Authenticator.class) {
            setAuthenticator(username, password);
            try {
                downloadFile(address, saveFilePath, newerOnly);
            } finally {
                Authenticator.setDefault(null);
            }
        }
    }
    
    public static void downloadFile(String address, String saveFilePath, String username, String password) throws MalformedURLException, IOException {
        // Passes newerOnly as false, so the file is fetched unconditionally under the given
        // credentials.
        downloadFile(address, saveFilePath, false, username, password);
    }
    
    /**
     * Return summary of connection to given address
     * @param address
     * @return
     * @throws IOException
     */
    public static Map<String,Object> describeConnection(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Called first so the request is sent before any headers are read; lastModified is 0 if
        // the header is missing.
        connection.getResponseCode();
        Map<String,Object> description = new HashMap<>();
        description.put("lastModified", connection.getLastModified());
        // getHeaderFields maps the HTTP status line under a null key alongside the named headers.
        description.put("headers", connection.getHeaderFields());
        description.put("responseCode", connection.getResponseCode());
        description.put("responseMessage", connection.getResponseMessage());
        
        connection.disconnect();
        return description;
    }
    
    //checks whether a TCP connection to the address and port can be opened
    public static boolean isReachable(String address, int port, int timeOutMs) {
        try {
            try (Socket soc = new Socket()) {
                // A refused connection, an unresolved host or an expired timeout all throw
                // IOException and give false; a timeOutMs of 0 waits without limit.
                soc.connect(new InetSocketAddress(address, port), timeOutMs);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
}
