/*
 * Asks a download server whether a newer desktop installer exists for this machine.
 * findUpdateIfAvailable builds a request file name from the JNA-reported word size and operating
 * system, and passes the URL to NetworkHelper.describeConnection. It then reads a revision number
 * from the single Content-Disposition header in the returned map. Any failure along the way ends
 * in null rather than an exception. Only a strictly newer revision yields an InstallerResource,
 * which keeps the file name the server reported.
 */
package uk.co.weltevik.minerva.util.helpers;

import com.sun.jna.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.util.Environment;

public class UpdateHelper {
	


	/**
	 * Check if an update is available by:
	 * 1. Fetching the target file's Internet resource
	 * 2. Determining the revision value from the Content-Disposition header returned by the server
	 * @return
	 * - <code>InstallerResource</code>: if an update is available, null otherwise
	 */
	public static InstallerResource findUpdateIfAvailable() {
		
		if(Environment.DEBUG) Environment.out().println("Checking for updates...");
		
		String arch     = Platform.is64Bit() ? "64" : "32";
		String platform = "unknown";
		String ext      = "unk";
		// An OS type outside the three cases leaves "unknown" and "unk", and the request still
		// goes out with them; for example, 64-bit macOS gives a name ending "_64bit_macos.dmg".
		switch(Platform.getOSType()) {
		case Platform.MAC:
			platform = "macOS";
			ext      = "dmg";
			break;
		case Platform.LINUX:
			platform = "Linux";
			ext      = "sh";
			break;
		case Platform.WINDOWS:
			platform = "Windows";
			ext      = "exe";
			break;
		}
		
		// Define things for the request
		String filenameRequest = "ValsaFen_10_Desktop_Rev_L_"+arch+"bit_"+platform.toLowerCase()+"."+ext;
		String locationRequest = "https://resources.vendor.example/download/";
		String URLRequest      = locationRequest + filenameRequest;
		
		Map<String,Object> map;
		try {
			
			map = NetworkHelper.describeConnection(URLRequest);
			
		} catch (IOException e) {
			
			if(Environment.DEBUG) e.printStackTrace(Environment.err());
			
			return null;
			
		}
		
		if(Environment.DEBUG) Environment.out().println(map);
		
		if(!map.containsKey("headers")) return null;
		
		Map<String,List<String>> headers = (Map<String,List<String>>) map.get("headers");
		
		// "Content-Disposition": [ "attachment; filename="AgenaRisk_10_Desktop_Rev_5252_64bit_macOS.dmg"" ]
		if(!headers.containsKey("Content-Disposition")) return null;
		
		List<String> cdl = headers.get("Content-Disposition");
		// Exactly one header value is required; zero or several give null.
		if(cdl.size() != 1) return null;
		
		String cd = cdl.get(0);
		
		String ps = "filename=\"(AgenaRisk_10_Desktop_Rev_(([0-9]+))_[0-9]+bit_[a-zA-Z]+.[a-zA-Z]+)\"";
		
		Pattern pattern = Pattern.compile(ps);
		
		Matcher matcher = pattern.matcher(cd);
		
		List<String> matches = new ArrayList<>();
		
		if(matcher.find()) {
			
			// Groups 0 up to groupCount()-1 are collected, so index 1 is the quoted file name and
			// index 2 the digits after "Rev_"; a failed find leaves the list empty, and the size
			// check returns null.
			for(int i = 0; i < matcher.groupCount(); i++) {
				
				matches.add(matcher.group(i));
				
			}
			
		}
		
		if(matches.size() < 3) return null;
		
		String filename = matches.get(1);
		String revs = matches.get(2);
		
		int revCurrent = 5240;
		int revServer = 0;
		try {
			revServer = Integer.parseInt(revs);
		} catch(NumberFormatException ex) {
			return null;
		}
		
		// Only a strictly greater revision counts: 5252 against 5240 returns a resource, while
		// 5240 itself returns null.
		if(revServer > revCurrent) {
			return new InstallerResource(filename, revServer, platform, arch);
		}
		
		return null;
		
	}
	
	/**
	 * Holds data describing a Desktop Engine installer.
	 */
	public static class InstallerResource {
		
		public final String filename;
		public final int    revision;
		public final String platform; // Windows, macOS, Linux
		public final String arch; // 32, 64...
		
		public final String url;
		
		/**
		 * 
		 * @param filename
		 * @param revision
		 * @param platform Windows, macOS, Linux
		 * @param arch 32, 64...
		 */
		public InstallerResource(String filename, int revision, String platform, String arch) {
			this.filename = filename;
			this.revision = revision;
			this.platform = platform;
			this.arch     = arch;
			
			// The URL uses the file name taken from the server's header, not the name that was
			// requested.
			this.url = "https://resources.vendor.example/download/"+filename;
		}
		
	}

	
}
