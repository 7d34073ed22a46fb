/*
 * Holds process-wide license state in one eagerly created singleton. Code in this package, such as
 * PhAdapter, writes it through protected setters, and the rest of the program reads it through
 * public getters and predicates. The defaults describe an invalid Commercial FreeTrial license
 * with product None, so everything reads as unlicensed until a setter changes it. Each
 * is-predicate compares one field with a single enum constant. The trimming setters for key and
 * float server concatenate with an empty string, so a null argument is stored as the text null.
 */
package uk.co.weltevik.minerva.util.product;

import java.util.Arrays;
import java.util.Objects;

public class ProductInfo {
    /**
     * Built during class initialisation, so getInstance always returns this same object.
     */
    private static final ProductInfo instance = new ProductInfo();

    /**
     * Distinct from PhAdapter.Product; the two Desktop constants belong to different enum types
     * and are never equal.
     */
    public enum Product {Desktop, Developer, Enterprise, Test, Embedded, None}

    public enum LicenseType {Commercial, Academic}

    public enum LicenseMode {FreeTrial, TimedTrial, KeyActivation, KeyFloating, Floating, PhLicense}

    /**
     * Read by PhAdapter to decide whether the home directory must also be searched.
     */
    private boolean licenseValid = false;
    private Product product = Product.None;
    private String licensedTo = "";
    private LicenseType licenseType = LicenseType.Commercial;
    private LicenseMode licenseMode = LicenseMode.FreeTrial;
    /**
     * Starts with the WELTEVIK_KEY environment variable, which may be null. The getter maps that null
     * to an empty string.
     */
    private String licenseKey = System.getenv("WELTEVIK_KEY");
    private String licenseExpiry = "";
    /**
     * Nothing here keeps this consistent with licenseExpiry; callers set each one separately.
     */
    private int daysLeft = 0;
    private boolean fullLicenseExpired = false;
    private String trialId = "";
    private String floatServerAddress = "";
    private String floatServerPort = "";
    private boolean floatingKeyPoolEmpty = false;

    private ProductInfo() {
    }

    public static synchronized ProductInfo getInstance() {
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

    protected void setLicenseType(String rawType) {
        // Compares rawType with each constant's name exactly, and Objects.equals tolerates null.
        // For example, "Academic" gives Academic, while "academic", null or any unknown text falls
        // back to Commercial.
        LicenseType licenseType = Arrays.asList(LicenseType.values()).stream().filter(el -> Objects.equals(el.toString(), rawType)).findFirst().orElseGet(() -> LicenseType.Commercial);
        setLicenseType(licenseType);
    }

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    protected void setLicenseMode(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    public String getLicenseKey() {
        // Return an empty String instead of null
        if (licenseKey == null) { return ""; }

        return licenseKey;
    }

    protected void setLicenseKey(String licenseKey) {
        // A null argument becomes the four-character string null. Other values are only stripped
        // of surrounding whitespace.
        this.licenseKey = (licenseKey + "").trim();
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

    protected void setFloatServerAddress(String floatServerAddress) {
        // Same null-to-text and trim rule as setLicenseKey.
        this.floatServerAddress = (floatServerAddress + "").trim();
    }

    public String getFloatServerPort() {
        return floatServerPort;
    }

    protected void setFloatServerPort(String floatServerPort) {
        // Same rule again; the port is kept as text and never parsed here.
        this.floatServerPort = (floatServerPort + "").trim();
    }

    /**
     * True only for Floating mode. KeyFloating has its own predicate below.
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

    public boolean isPhLicense() {
        return LicenseMode.PhLicense.equals(licenseMode);
    }
    public boolean isTimedTrial() {
        return LicenseMode.TimedTrial.equals(licenseMode);
    }
    /**
     * The product predicates below each test one Product constant, so with the default None they
     * all return false.
     */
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
    /**
     * Never both false, because licenseType starts as Commercial and the string setter never
     * stores null.
     */
    public boolean isAcademic() {
        return LicenseType.Academic.equals(licenseType);
    }
    public boolean isCommercial() {
        return LicenseType.Commercial.equals(licenseType);
    }

    public boolean isFloatingKeyPoolEmpty() {
        return floatingKeyPoolEmpty;
    }

    /**
     * Only stored here. Nothing in this class derives it from the other floating fields.
     */
    protected void setFloatingKeyPoolEmpty(boolean floatingKeyPoolEmpty) {
        this.floatingKeyPoolEmpty = floatingKeyPoolEmpty;
    }
}
