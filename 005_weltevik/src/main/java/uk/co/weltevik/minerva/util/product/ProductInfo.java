/*
 * Holds the current license state in one eagerly created instance, from validity and mode through
 * key, expiry, trial id and floating-server details. Getters and is-predicates are public, while
 * every setter is protected, so only this package and subclasses can change the state; PhAdapter,
 * for example, sets validity and the key. The string setters for key, server address and port trim
 * their input, and setLicenseType(String) maps raw text onto the enum. Apart from getInstance, no
 * method synchronizes.
 */
package uk.co.weltevik.minerva.util.product;

import java.util.Arrays;
import java.util.Objects;

/**
 * Singleton class for holding the Product information.
 * @see ProductInfo#getInstance()
 */
public class ProductInfo {
    /**
     * Built when the class loads, so every getInstance call returns this same object.
     */
    private static final ProductInfo instance = new ProductInfo();

    /**
     * The is-predicates below test these values; this Product is separate from PhAdapter.Product.
     */
    public enum Product {Desktop, Developer, Enterprise, Test, Embedded, None};
    public enum LicenseType {Commercial, Academic};
    public enum LicenseMode {FreeTrial, TimedTrial, KeyActivation, KeyFloating, Floating, PhLicense};
    
    /**
     * PhAdapter reads this after its Desktop check to decide whether that route succeeded.
     */
    private boolean licenseValid;
    private Product product;
    private String licensedTo;
    private LicenseType licenseType;
    private LicenseMode licenseMode;
    private String licenseKey;
    private String licenseExpiry;
    private int daysLeft;
    private boolean fullLicenseExpired;
    private String trialId;
    private String floatServerAddress;
    private String floatServerPort;
    private boolean floatingKeyPoolEmpty;
    
    /**
     * The defaults describe an unlicensed free trial: invalid, product None, Commercial type,
     * FreeTrial mode, blank strings and zero days left.
     */
    private ProductInfo() {
        licenseValid = false;
        product = Product.None;
        licensedTo = "";
        licenseType = LicenseType.Commercial;
        licenseMode = LicenseMode.FreeTrial;
        // The key starts from the VALSAFEN_KEY environment variable and is null when that is
        // unset. getLicenseKey maps null to "".
        licenseKey = System.getenv("VALSAFEN_KEY");
        licenseExpiry = "";
        daysLeft = 0;
        fullLicenseExpired = false;
        trialId = "";
        floatServerAddress = "";
        floatServerPort = "";
        floatingKeyPoolEmpty = false;
    }

    /**
     * Returns the instance built at class load, so there is no lazy creation to guard.
     */
    public synchronized static ProductInfo getInstance() {
        return instance;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    protected void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    protected void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Matches the raw text against enum names exactly and case-sensitively, falling back to
     * Commercial. For example, Academic gives Academic, while academic or null gives Commercial.
     */
    protected void setLicenseType(String rawType) {
        LicenseType licenseType = Arrays.asList(LicenseType.values()).stream()
                .filter(el -> Objects.equals(el.toString(), rawType))
                .findFirst().orElseGet(() -> LicenseType.Commercial);
        setLicenseType(licenseType);
    }
    
    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    protected void setLicenseMode(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    public String getLicenseKey() {
        if (licenseKey == null) return "";
        else return licenseKey;
    }

    /**
     * Trims surrounding whitespace, so a pasted key with a trailing newline is stored without it.
     */
    protected void setLicenseKey(String licenseKey) {
        this.licenseKey = (licenseKey+"").trim();
    }

    public String getLicenseExpiry() {
        return licenseExpiry;
    }

    protected void setLicenseExpiry(String licenseExpiry) {
        this.licenseExpiry = licenseExpiry;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    protected void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public boolean isFullLicenseExpired() {
        return fullLicenseExpired;
    }

    protected void setFullLicenseExpired(boolean fullLicenseExpired) {
        this.fullLicenseExpired = fullLicenseExpired;
    }
    
    public String getTrialId() {
        return trialId;
    }

    protected void setTrialId(String trialId) {
        this.trialId = trialId;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    protected void setLicenseValid(boolean licenseValid) {
        this.licenseValid = licenseValid;
    }

    public Product getProduct() {
        return product;
    }

    protected void setProduct(Product product) {
        this.product = product;
    }

    public String getFloatServerAddress() {
        return floatServerAddress;
    }

    /**
     * Address and port are trimmed on the way in, as the key is.
     */
    protected void setFloatServerAddress(String floatServerAddress) {
        this.floatServerAddress = (floatServerAddress+"").trim();
    }

    public String getFloatServerPort() {
        return floatServerPort;
    }

    protected void setFloatServerPort(String floatServerPort) {
        this.floatServerPort = (floatServerPort+"").trim();
    }

    /**
     * Each predicate calls equals on the constant, so a null mode or product yields false.
     */
    public boolean isFloating() {
        return LicenseMode.Floating.equals(licenseMode);
    }
    
    public boolean isFreeTrial() {
        return LicenseMode.FreeTrial.equals(licenseMode);
    }
    
    public boolean isKeyActivation() {
        return LicenseMode.KeyActivation.equals(licenseMode);
    }
    
    public boolean isKeyFloating() {
        return LicenseMode.KeyFloating.equals(licenseMode);
    }
    
    /**
     * PhLicense mode counts as active for License.isActive.
     */
    public boolean isPhLicense() {
        return LicenseMode.PhLicense.equals(licenseMode);
    }
    
    public boolean isTimedTrial() {
        return LicenseMode.TimedTrial.equals(licenseMode);
    }
    
    public boolean isDeveloper() {
        return Product.Developer.equals(product);
    }
    
    public boolean isDesktop() {
        return Product.Desktop.equals(product);
    }
    
    public boolean isEnterprise() {
        return Product.Enterprise.equals(product);
    }
    
    public boolean isTest() {
        return Product.Test.equals(product);
    }
    
    public boolean isEmbedded() {
        return Product.Embedded.equals(product);
    }
        
    public boolean isAcademic() {
        return LicenseType.Academic.equals(licenseType);
    }
    
    public boolean isCommercial() {
        return LicenseType.Commercial.equals(licenseType);
    }
    
    public boolean isFloatingKeyPoolEmpty() {
        return floatingKeyPoolEmpty;
    }

    protected void setFloatingKeyPoolEmpty(boolean floatingKeyPoolEmpty) {
        this.floatingKeyPoolEmpty = floatingKeyPoolEmpty;
    }
    
}
