/*
 * Checks a download server for a newer installer build and fetches the patch notes that apply to a
 * product between two revisions. InstallerResource works out the platform, bitness and file
 * extension and builds the update and check file names from them. findLatestRevision asks for the
 * check file and reads the revision number from the filename in its Content-Disposition header.
 * findUpdateIfAvailable creates a resource, calls that lookup and returns the resource only when
 * the server revision is above a fixed current revision. findApplicableChanges downloads a JSON
 * list of changes and keeps the note of each change that matches the product and falls inside the
 * revision window.
 */
package uk.co.weltevik.minerva.util.helpers;

import com.sun.jna.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

import uk.co.weltevik.minerva.util.Environment;

public class UpdateHelper {
    
    /**
     * getRevisionAvailable returns 0 until findLatestRevision has run on this instance.
     */
    public static class InstallerResource {
        
        public static final String LOCATION_REQUEST = "https://resources.vendor.example/download/";
        
        private final String filenameUpdate;
        private final String filenameCheck;
        private final String downloadURL;
        
        private final String platform;
        private final String arch;
        private final String extension;
        
        private int revisionAvailable = 0;
        
        public InstallerResource() {
                                    
            // The OS and bitness come from JNA's Platform. Any OS other than Mac, Linux or Windows
            // leaves the platform as "unknown" and the extension as "unk", and the file names are
            // still built from these.
            arch = Platform.is64Bit() ? "64" : "32";
            String platform = "unknown";
            String ext = "unk";
            
            switch( Platform.getOSType() ) {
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
            
            // Both names share a prefix and differ only in the U or C marker, followed by, for
            // example, "64bit_linux.sh". The download URL always points at the U file.
            filenameUpdate = "ValsaFen_10_Desktop_Rev_U_"+arch+"bit_"+this.platform.toLowerCase()+"."+this.extension;
            filenameCheck  = "ValsaFen_10_Desktop_Rev_C_"+arch+"bit_"+this.platform.toLowerCase()+"."+this.extension;
            downloadURL = LOCATION_REQUEST + filenameUpdate;
        }
        
        /**
         * Each failure mode throws MalformedResourceException: no headers, no Content-Disposition
         * header, or not exactly one value in that header.
         */
        private int findLatestRevision() throws IOException, MalformedResourceException {
                        
            String URLRequest = LOCATION_REQUEST + filenameCheck;
            
            Map<String, Object> map = NetworkHelper.describeConnection( URLRequest );
            
            if( Environment.DEBUG ) Environment.out().println( map );
            
            if( !map.containsKey( "headers" ) ) throw new MalformedResourceException( "Headers missing" );
            Map<String, List<String>> headers = (Map<String, List<String>>) map.get( "headers" );
            
            if( !headers.containsKey( "Content-Disposition" ) ) throw new MalformedResourceException( "Content-Disposition missing" );
            List <String> contentDownloadable = headers.get( "Content-Disposition" );
            if( contentDownloadable.size() != 1 ) throw new MalformedResourceException( "No downloadable content" );
            String cd = contentDownloadable.get( 0 );
            
            // Groups 2 and 3 both capture the same revision digits.
            String ps = "filename=\"(AgenaRisk_10_Desktop_Rev_(([0-9]+))_[0-9]+bit_[a-zA-Z]+.[a-zA-Z]+)\"";
            
            Pattern pattern = Pattern.compile( ps );
            Matcher matcher = pattern.matcher( cd );
            List <String> matches = new ArrayList<String>();
            
            if( matcher.find() ) {
                // The loop collects groups 0 up to groupCount-1, so with three groups it keeps the
                // whole match, the filename and the revision. A header whose quoted filename
                // carries revision 6001 gives the revision string "6001".
                for( int i=0; i<matcher.groupCount(); i++ ) matches.add( matcher.group( i ) );
            }
            // No match leaves the list empty, and that is reported as an invalid installer.
            if( matches.size() < 3 ) throw new MalformedResourceException( "Downloadable content not valid installer" );
            
            String filename       = matches.get( 1 );
            String revServerString= matches.get( 2 );
            int revServer = 0;
            // The pattern only admits digits here, so parsing fails only on a number too large for
            // an int. In that case the revision stays 0, is stored as available, and
            // findUpdateIfAvailable then treats it as no update.
            try {
            revServer = Integer.parseInt( revServerString );
            } catch( NumberFormatException ex ) {
                if( Environment.DEBUG ) ex.printStackTrace( Environment.err() );
            }
            
            this.revisionAvailable = revServer;
            return revServer;
        }
        
        public String getFilenameUpdate() {
            return filenameUpdate;
        }

        public String getFilenameCheck() {
            return filenameCheck;
        }
        public String getDownloadURL() {
            return downloadURL;
        }

        public String getPlatform() {
            return platform;
        }

        public String getArch() {
            return arch;
        }

        public String getExtension() {
            return extension;
        }
        
        public int getRevisionAvailable() {
            return revisionAvailable;
        }
        
        public static class MalformedResourceException extends Exception {
            public MalformedResourceException () {}
            public MalformedResourceException ( String message ) { super( message ); }
            public MalformedResourceException ( String message, Throwable cause ) { super( message, cause ); }
            public MalformedResourceException ( Throwable cause ) { super( cause ); }
        }
        
    }
    
    /**
     * Returns null when the lookup fails for network or header reasons, or when the server
     * revision is not above the current one. Otherwise it returns the resource with its available
     * revision filled in.
     */
    public static InstallerResource findUpdateIfAvailable() {
        
        if( Environment.DEBUG ) Environment.out().println( "Checking for updates..." );
        
        InstallerResource installerResource = new InstallerResource();
        
        int revServer = 0;
        try {
        revServer = installerResource.findLatestRevision();
        } catch( IOException | InstallerResource.MalformedResourceException ex ) {
            if( Environment.DEBUG ) ex.printStackTrace( Environment.err() );
            return null;
        }
        
        // A fixed revision number in the code that the server's revision must exceed.
        int revCurrent = 5993;
        
        if( revServer <= revCurrent ) {
            if( Environment.DEBUG ) Environment.out().println( "Server revision "+revServer+" <= than current revision "+revCurrent );
            return null;
        }
        
        if( Environment.DEBUG ) Environment.out().println( "Update available: "+revServer );
        
        return installerResource;
        
    }
    
    /**
     * Returns an empty list when the notes cannot be fetched or parsed. Otherwise each matching
     * change adds its note once, in the order the JSON lists the changes.
     */
    public static List <String> findApplicableChanges ( int revFrom, int revTo, ProductInstance.Product product ) {
        
        Environment.logIfDebug( "Getting patch notes..." );
        
        String urlString = "https://resources.vendor.example/download/patch_notes.json";
        
        JSONArray jsonChanges;
        try {
            String jsonString = NetworkHelper.getURLContents( urlString );
            JSONObject json = new JSONObject( jsonString );
            jsonChanges = json.getJSONArray( "changes" );
        } catch( IOException | JSONException ex ) {
            Environment.printThrowableIfDebug( ex );
            return new ArrayList<String>();
        }
        
        List <String> changes = new ArrayList<String>();
        
        for( int i=0; i<jsonChanges.length(); i++ ) {
               
            JSONObject change = jsonChanges.optJSONObject( i );
            
            JSONArray revs = change.optJSONArray( "revs" );
            JSONArray affectedProducts = change.optJSONArray( "affects" );
            
            boolean affected = false;
            
            for( int j=0; j<affectedProducts.length(); j++ ) {
                String affectedProduct = affectedProducts.optString( j );
                // Product codes are compared without regard to case. The Test product matches any
                // entry, so it counts as affected whenever the affects array has at least one
                // element.
                boolean thisAffected = ( product.equals( ProductInstance.Product.Desktop ) && "Desk".equalsIgnoreCase( affectedProduct ) )
                        || ( product.equals( ProductInstance.Product.Developer ) && "Dev".equalsIgnoreCase( affectedProduct ) )
                        || ( product.equals( ProductInstance.Product.Enterprise ) && "Ent".equalsIgnoreCase( affectedProduct ) )
                        || product.equals( ProductInstance.Product.Test );
                if( thisAffected ) affected = true;
            }
            
            // check for any revisions between (revFrom,revTo]
            
            if( affected ) {
                for( int j=0; j<revs.length(); j++ ) {
                    int rev = revs.optInt( j );
                    // The lower bound is exclusive and the upper bound inclusive. With revFrom 100
                    // and revTo 105, a change listed only at 100 is skipped and one at 105 is
                    // kept.
                    if( (revFrom < rev) && (rev <= revTo) ) {
                        changes.add( change.optString( "note" ) );
                        // Stops at the first matching revision, so a change listed at several
                        // revisions in the window is added once.
                        break;
                    }
                }
            }
            
        }
        
        return changes;
        
    }
   
}
