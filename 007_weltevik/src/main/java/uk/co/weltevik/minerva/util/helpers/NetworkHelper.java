/*
 * Fetches HTTP resources through HttpURLConnection in four ways: it reads a body as one string,
 * streams a resource into a local file (optionally keeping a newer local copy), reports a
 * response's status and headers, and tests whether a TCP port accepts a connection. The
 * credentialed overloads install a JVM-wide default Authenticator, call the plain overload and
 * then clear it, all while holding the Authenticator class lock, so two credentialed calls from
 * this class never overlap. Each fetch reads the response code first and reads the body only on
 * HTTP 200, so any other status yields an empty string or no file.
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

public class NetworkHelper {
	
	/**
	 * Chunk size for downloads: each read copies at most this many bytes into the output file.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Replaces the process-wide default Authenticator. The anonymous instance answers every
	 * challenge with the same pair, whatever host asks, so callers here always reset the default
	 * to null afterwards.
	 */
	private static void setAuthenticator(final String username, final String password){
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password.toCharArray());
			}
		});
	}
	
	public static String getURLContents(String address, String username, String password) throws MalformedURLException, IOException {
		String string = "";
		// The lock is held across set, fetch and reset, so a concurrent credentialed call in this
		// class cannot swap the default between the first two steps.
		synchronized (Authenticator.class) { 
			setAuthenticator(username, password);
			try {
				string = getURLContents(address);
			} finally {
				// Also reached when the fetch throws, so the credentials never stay installed.
				Authenticator.setDefault(null);
			}
		}
		return string;
	}
	
	/**
	 * Returns the body only for HTTP 200 and an empty string for any other status. readLine strips
	 * line terminators and the lines are appended with no separator, so a body "a\nb" comes back
	 * as "ab". The reader decodes with the platform default charset.
	 */
	public static String getURLContents(String address) throws MalformedURLException, IOException {
		String content = "";
		URL url = new URL(address);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// getResponseCode sends the request, and the status is checked before any body is read.
		int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
             try (BufferedReader in1 = in) {
               String inputLine;
               StringBuffer response = new StringBuffer();
               while ((inputLine = in1.readLine()) != null) {
                   response.append(inputLine);
               }
               content = response.toString();
            }
        } 
        // Runs after the try-with-resources block has closed the reader, on both the 200 path and
        // the other paths.
        connection.disconnect();
        return content;
	}
	
	/** 
	 * Downloads the resource at the given address to a local file.
	 * 
	 * @param address
	 * @param saveFilePath
	 * @param newerOnly checks lastModified date of local file - and skips the download if the local file is newer
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static void downloadFile(String address, String saveFilePath, boolean newerOnly) throws MalformedURLException, IOException {
		URL url = new URL(address); 
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		int responseCode = connection.getResponseCode();
		boolean download = true;
        if (responseCode == HttpURLConnection.HTTP_OK) {
        	if (newerOnly) {
	        	// getLastModified returns 0 when the header is absent, which becomes the epoch. In
	        	// that case an existing local file with any later timestamp is kept.
	        	ZonedDateTime urlLastModified = ZonedDateTime.ofInstant(
	    										Instant.ofEpochMilli(connection.getLastModified()), ZoneId.of("GMT"));
	        	File f = new File(saveFilePath);
	        	if (f.exists()) {
		        	ZonedDateTime fileLastModified = ZonedDateTime.ofInstant(
	        													Instant.ofEpochMilli(f.lastModified()), ZoneId.of("GMT"));
		        	// Both values are in the same zone, so this is a plain instant comparison.
		        	// Only a strictly newer local file skips the download, and equal timestamps
		        	// download again.
		        	int compare = fileLastModified.compareTo(urlLastModified);
		        	if (compare > 0) download = false;
	        	}
        	}
        	if (download) {
        	    // The old file is removed before streaming, and the boolean result of delete is
        	    // not checked. FileOutputStream then creates the file or truncates it.
        	    new File(saveFilePath).delete();
	            InputStream inputStream = connection.getInputStream();
	            // The nested resources close the output stream first and then the input stream,
	            // even when a read or write throws. Because the old file was already deleted, a
	            // failure partway leaves a partial file.
	            try (InputStream inputStream1 = inputStream) {
	            	try (FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
	                    int bytesRead = -1;
	                    byte[] buffer = new byte[BUFFER_SIZE];
	                    // read returns -1 at end of stream and may fill less than the whole
	                    // buffer, so only the first bytesRead bytes are written.
	                    while ((bytesRead = inputStream1.read(buffer)) != -1) {
	                        outputStream.write(buffer, 0, bytesRead);
	                    }
		            }
	            }
        	}
        }
        connection.disconnect();
	}
	
	/**
	 * Downloads the file regardless of its lastModified date.
	 * @param address
	 * @param saveFilePath
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static void downloadFile(String address, String saveFilePath) throws MalformedURLException, IOException {
		downloadFile(address, saveFilePath, false);
	}
	
	/**
	 * Uses the same lock, set and reset pattern as the credentialed getURLContents, around the
	 * plain three-argument download.
	 */
	public static void downloadFile(String address, String saveFilePath, boolean newerOnly, String username, String password) throws MalformedURLException, IOException {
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
		downloadFile(address, saveFilePath, false, username, password);
	}
	
	/**
	 * The first getResponseCode sends the request, so the getters that follow read the response
	 * already received, and the body is never read. lastModified is a millisecond value that is 0
	 * when the header is missing. The headers map from HttpURLConnection keys the status line
	 * under null.
	 */
	public static Map<String, Object> describeConnection(String address) throws IOException {
		URL url = new URL(address); 
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.getResponseCode();
		Map<String, Object> description = new HashMap<>();
		description.put("lastModified", connection.getLastModified());
		description.put("headers", connection.getHeaderFields());
		description.put("responseCode", connection.getResponseCode());
		description.put("responseMessage", connection.getResponseMessage());
		connection.disconnect();
        return description;
	}
	
	//checks whether a TCP connection to the address and port can be opened
	public static boolean isReachable(String address, int port, int timeOutMs) {
		// try-with-resources closes the socket whether or not connect succeeds. A timeout of 0
		// waits indefinitely. An unresolvable host raises an IOException during connect, so it
		// gives false. A port outside 0–65535 makes InetSocketAddress throw
		// IllegalArgumentException, which propagates to the caller.
		try (Socket soc = new Socket()) {
			soc.connect(new InetSocketAddress(address, port), timeOutMs);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
	
}
