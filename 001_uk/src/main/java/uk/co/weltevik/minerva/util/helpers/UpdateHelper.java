/*
 * Checks a download server for a newer installer and collects the matching patch notes.
 * findUpdateIfAvailable builds an InstallerResource for the current OS and word size, requests its
 * check file, and reads the revision from the filename in the Content-Disposition response header.
 * Only a revision above the compiled REVISION returns the resource, which then carries that
 * revision and the download URL. findApplicableChanges separately fetches a JSON list of changes
 * and keeps the notes for the given product and revision range. Network or format problems give
 * null or an empty list instead of an exception.
 */
package uk.co.weltevik.minerva.util.helpers;

import com.sun.jna.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.ProductVersionAndRevision;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductInfo;

public class UpdateHelper {
    
    
    /**
     * True unless minerva.properties sets MinervaProperties.DISABLE_AUTO_UPDATE_CHECK to true.
     */
    public static boolean isAutoUpdateCheckEnabled() {
        // A missing property defaults to "false". Any value other than true, in any letter case,
        // leaves checking on.
        return !Boolean.parseBoolean(MinervaProperties.getProperty(MinervaProperties.DISABLE_AUTO_UPDATE_CHECK, "false"));
    }

    /**
     * Returns null when the lookup fails or the server revision is not higher. Example: with
     * REVISION 6016, a server revision of 6020 returns the resource, while 6016 returns null.
     */
    public static InstallerResource findUpdateIfAvailable() {
        
        if(Environment.DEBUG) {
            Environment.out().println("Checking for updates...");
        }

        InstallerResource installerResource = new InstallerResource();
        int revServer;
        try {
            revServer = installerResource.findLatestRevision();
        } catch (IOException | InstallerResource.MalformedResourceException ex) {
            if(Environment.DEBUG) ex.printStackTrace(Environment.err());
            return null;
        }

        int revCurrent = ProductVersionAndRevision.REVISION;
        
        if(revServer <= revCurrent) {
            if(Environment.DEBUG) {
                Environment.out().println("Server revision "+revServer+" <= than current revision "+revCurrent);
            }
            return null;
        }
        
        if(Environment.DEBUG) {
            Environment.out().println("Update available: "+revServer);
        }
        
        return installerResource;
    }
    
    
    
    
    
    public static class InstallerResource {
        
        
        public static final String LOCATION_REQUEST = "https://resources.vendor.example/download/";
        
        private final String filenameUpdate;
        private final String filenameCheck;
        private final String downloadURL;
        private final String platform;
        private final String arch;
        private final String extension;
        /**
         * Stays 0 until findLatestRevision succeeds.
         */
        private int revisionAvailable = 0;


        public InstallerResource() {
            
            arch = Platform.is64Bit() ? "64" : "32";
            
            String platform = "unknown";
            String ext = "unk";
            
            // Any other OS keeps "unknown" and "unk", and the filenames are still built from them.
            switch(Platform.getOSType()) {
                case Platform.MAC:
                    platform = "macOS";
                    ext = "dmg";
                    break;
                case Platform.LINUX:
                    platform = "Linux";
                    ext = "sh";
                    break;
                case Platform.WINDOWS:
                    platform = "Windows";
                    ext = "exe";
                    break;
            }
            
            this.platform = platform;
            this.extension = ext;
            
            // e.g. 64-bit Windows gives "ValsaFen_10_Desktop_Rev_U_64bit_windows.exe"; the "C"
            // variant is used only to ask the server which revision is current.
            this.filenameUpdate = "ValsaFen_10_Desktop_Rev_U_"+this.arch+"bit_"+this.platform.toLowerCase()+"."+this.extension;
            this.filenameCheck = "ValsaFen_10_Desktop_Rev_C_"+this.arch+"bit_"+this.platform.toLowerCase()+"."+this.extension;
            // Downloads always use the update variant, never the check file.
            this.downloadURL = LOCATION_REQUEST+this.filenameUpdate;
        }



        /**
         * Throws MalformedResourceException when the headers, the Content-Disposition header, a
         * single value of it, or a matching filename is missing. IOException passes through from
         * describeConnection.
         */
        private int findLatestRevision() throws IOException, MalformedResourceException {

            String URLRequest = LOCATION_REQUEST + this.filenameCheck;

            Map<String, Object> map = NetworkHelper.describeConnection(URLRequest);

            if(Environment.DEBUG) Environment.out().println(map);

            if(!map.containsKey("headers")) {
                throw new MalformedResourceException("Headers missing");
            }

            Map<String, List<String>> headers = (Map<String, List<String>>)map.get("headers");

            if(!headers.containsKey("Content-Disposition")) {
                throw new MalformedResourceException("Content-Disposition missing");
            }

            List<String> contentDownloadable = headers.get("Content-Disposition");

            // Exactly one header value is required; no value and several values are both rejected.
            if(contentDownloadable.size()!=1) {
                throw new MalformedResourceException("No downloadable content");
            }

            String contentDisposition = contentDownloadable.get(0);

            // Group 1 captures the whole filename. Groups 2 and 3 both capture the revision
            // digits, because one group is nested in the other.
            String regex = "filename=\"(AgenaRisk_10_Desktop_Rev_(([0-9]+))_[0-9]+bit_[a-zA-Z]+.[a-zA-Z]+)\"";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentDisposition);

            List<String> matches = new ArrayList<>();

            if(matcher.find()) {
                // groupCount() is 3, so this collects groups 0 to 2: the whole match, the filename
                // and the revision.
                for(int i = 0; i < matcher.groupCount(); i++) {
                    matches.add(matcher.group(i));
                }
            }

            // The list is either empty, when nothing matched, or holds exactly 3 entries, so this
            // rejects only a failed match.
            if(matches.size() < 3) {
                throw new MalformedResourceException("Downloadable content not valid installer");
            }

            String filename = matches.get(1);
            String revServerString = matches.get(2);

            int revServer = 0;
            try {
                // The digits can still overflow int, for example with eleven of them. The revision
                // then stays 0, which findUpdateIfAvailable treats as no update.
                revServer = Integer.parseInt(revServerString);
            } catch (NumberFormatException ex) {
                if(Environment.DEBUG) ex.printStackTrace(Environment.err());
            }

            this.revisionAvailable = revServer;

            return revServer;

        }
        
        
        
        
        // GETTERS
        public String getFilenameUpdate() {
            return this.filenameUpdate;
        }

        public String getFilenameCheck() {
            return this.filenameCheck;
        }

        public String getDownloadURL() {
            return this.downloadURL;
        }

        public String getPlatform() {
            return this.platform;
        }

        public String getArch() {
            return this.arch;
        }

        public String getExtension() {
            return this.extension;
        }
        
        public int getRevisionAvailable() {
            return this.revisionAvailable;
        }
        
        
        
        
        /**
         * Checked exception for a server response that lacks the expected header or installer
         * filename.
         */
        public static class MalformedResourceException extends Exception {

            public MalformedResourceException() {
            }

            public MalformedResourceException(String message) {
                super(message);
            }

            public MalformedResourceException(String message, Throwable cause) {
                super(message, cause);
            }

            public MalformedResourceException(Throwable cause) {
                super(cause);
            }

        }
        
        
    }
    
    
    /**
     * Keeps the note of each change that affects the product and lists at least one revision in
     * (revFrom, revTo]. Example: from 6016 to 6020, a change with revs [6015, 6018] is kept, but
     * one with only [6016] is not.
     */
    public static List<String> findApplicableChanges(int revFrom, int revTo, ProductInfo.Product product) {
        
        Environment.logIfDebug("Getting patch notes...");
        
        String urlString = "https://resources.vendor.example/download/patch_notes.json";
        
        JSONArray jsonChanges;
        try {
            String jsonString = NetworkHelper.getURLContents(urlString);

            JSONObject json = new JSONObject(jsonString);

            // get array
            jsonChanges = json.getJSONArray("changes");
        } catch (IOException | JSONException ex) {
            Environment.printThrowableIfDebug(ex);
            return new ArrayList<>();
        }
        
        
        List<String> changes = new ArrayList<>();
        
        for(int i = 0; i < jsonChanges.length(); i++) {
            JSONObject change = jsonChanges.optJSONObject(i);
            
            // get array
            JSONArray revs = change.optJSONArray("revs");
            JSONArray affectedProducts = change.optJSONArray("affects");
            
            boolean affected = false;
            
            for(int j = 0; j < affectedProducts.length(); j++) {
                String affectedProduct = affectedProducts.optString(j);
                
                // "Desk", "Dev" and "Ent" match case-insensitively. A Test product is affected by
                // any change that names at least one product. A change with an empty affects list
                // is skipped for every product.
                boolean thisAffected = (product.equals(ProductInfo.Product.Desktop) && "Desk".equalsIgnoreCase(affectedProduct))
                        || (product.equals(ProductInfo.Product.Developer) && "Dev".equalsIgnoreCase(affectedProduct))
                        || (product.equals(ProductInfo.Product.Enterprise) && "Ent".equalsIgnoreCase(affectedProduct))
                        || product.equals(ProductInfo.Product.Test);
                
                if(thisAffected) affected = true;
            }
            
            if(!affected) {
                continue;
            }
            
            for(int j = 0; j < revs.length(); j++) {
                int rev = revs.optInt(j);
                
                if(revFrom < rev  && rev <= revTo) {
                    // optString gives an empty string when a change has no note.
                    changes.add(change.optString("note"));
                    // Adds each note at most once, even when several of its revisions fall in the
                    // range.
                    break;
                }
            }
            
        }
        
        return changes;
    }
    
}
