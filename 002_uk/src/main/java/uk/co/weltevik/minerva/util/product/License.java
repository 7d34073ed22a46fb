/*
 * Runs command-line license operations against one shared product instance: online key activation
 * and release, offline request generation, and offline activation and release. Each public
 * operation locks that instance and clears its message list. It then calls the matching instance
 * method, stores settings through saveSettings and prints a result. Most paths end the JVM with
 * System.exit, status 0 on success and 1 on failure; keyActivate instead returns when the product
 * is already active. getSummary builds the JSON license report printed after a successful
 * activation.
 */
package uk.co.weltevik.minerva.util.product;

import java.util.stream.Collectors;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;

public class License {

  /**
   * Fetched once when the class loads; every public operation synchronizes on this instance.
   */
  private final static ProductInstance pi = Environment.getProductInstance();

  /**
   * Treats any of four license states as active; callers already hold the lock, and Java monitors
   * are reentrant, so the nested lock is immediate.
   */
  private static boolean isActive() {
    synchronized (pi) {
      return pi.isFloating() || pi.isFloatingKey() || pi.isActivationKey() || pi.isPhLicense();
    }
  }

  public static void keyActivate(final String licenseKey) {
    synchronized (pi) {
      if (licenseKey == null) {
        Logger.out().println("License key not provided");
        System.exit(1);
      }
      // Messages are cleared first so that printErrors reports only errors from this operation.
      pi.getMessages().clear();
      if (isActive()) {
        Logger.out().println("Product already activated");
        return;
      }
      pi.setInfoLicenseKey(licenseKey);
      pi.activateKeyLicenseOnline();
      // Built after the online attempt; its lease counts are read only when the license came back
      // invalid.
      final KeyAdapter.ExtraInfo info = new KeyAdapter.ExtraInfo();
      // An invalid result counts as acceptable only for a fully leased floating key, e.g. 5
      // current of 5 maximum activations: the key is still saved and the process exits 0.
      if (pi.isLicenseValid()) {
        // OK
      } else if (info.isFloating() && info.getCurrentActivations() >= info.getMaxActivations()) {
        String message = "This floating key is fully leased out at the moment (" + info.getCurrentActivations() + " / " + info.getMaxActivations() + ")";
        message += "\nThe key is saved and a license will be leased automatically when you launch the next time, provided a license is available in the pool";
        Logger.out().println(message);
      } else {
        printErrors();
        System.exit(1);
      }
      // The exit status stays 0 whatever saveSettings returns.
      saveSettings();
      Logger.out().println("License summary:");
      Logger.out().println(getSummary().toString(2));
      System.exit(0);
    }
  }

  public static void keyRelease() {
    synchronized (pi) {
      pi.getMessages().clear();
      // Releasing a product that is not active is not an error and exits with status 0.
      if (!isActive()) {
        Logger.out().println("Product not yet activated");
        System.exit(0);
      }
      // The key is read before the release so it can still be printed afterwards.
      final String key = pi.getInfoLicenseKey();
      pi.releaseKeyLicenseOnline();
      // Success is judged by the license no longer being valid after the online release.
      final boolean released = !pi.isLicenseValid();
      if (released) {
        // OK
      } else {
        printErrors();
        System.exit(1);
      }
      Logger.out().println("Key released: " + key);
      saveSettings();
      System.exit(0);
    }
  }

  public static void offlineActivationRequestSave(final String licenseKey, final String offlineActivationRequestPath) {
    synchronized (pi) {
      if (licenseKey == null) {
        Logger.out().println("License key not provided");
        System.exit(1);
      }
      pi.getMessages().clear();
      // Surrounding whitespace is stripped before the key is stored and used for the request file.
      pi.setInfoLicenseKey(licenseKey.trim());
      if (pi.offlineGenerate(offlineActivationRequestPath)) {
        Logger.out().println("Offline request file generated: " + offlineActivationRequestPath);
        Logger.out().print("Please send it to support@vendor.example to receive the activation file");
        System.exit(0);
      } else {
        Logger.out().println("Failed to generate offline request file:");
        printErrors();
        System.exit(1);
      }
    }
  }

  public static void offlineActivate(final String offlineActivationConfirmationPath) {
    synchronized (pi) {
      pi.getMessages().clear();
      if (pi.offlineActivate(offlineActivationConfirmationPath)) {
        saveSettings();
        Logger.out().println("License summary:");
        Logger.out().println(getSummary().toString(2));
        System.exit(0);
      } else {
        // The key shown is whatever the instance currently holds, for example one stored by an
        // earlier request step.
        Logger.out().println("License could not be activated with key `" + pi.getInfoLicenseKey()+"`:");
        printErrors();
        Logger.out().println("Please contact support@vendor.example");
        System.exit(1);
      }
    }
  }

  public static void offlineRelease(final String offlineReleaseConfirmationPath) {
    synchronized (pi) {
      pi.getMessages().clear();
      if (pi.offlineRelease(offlineReleaseConfirmationPath)) {
        saveSettings();
        Logger.out().println("Offline request file generated!");
        Logger.out().println("Please send it to support@vendor.example to confirm deactivation.");
        Logger.out().println("");
        System.exit(0);
      } else {
        Logger.out().println("Failed to generate offline request file:");
        printErrors();
        System.exit(1);
      }
    }
  }

  /**
   * Returns whether the properties were stored; on failure it prints the properties file path and
   * the collected messages.
   */
  private static boolean saveSettings() {
    if (pi.storeProperties()) {
      Logger.out().println("Settings saved.");
      return true;
    } else {
      Logger.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
      Logger.out().println(Config.getFilepathMinervaProperties());
      printErrors();
      return false;
    }
  }

  /**
   * Prints the messages joined one per line; an empty list prints a blank line.
   */
  private static void printErrors() {
    Logger.out().println(pi.getMessages()
            .stream()
            .collect(Collectors.joining("\n")));
  }

  public static JSONObject getSummary() {
      final JSONObject json = new JSONObject();
      json.put("Product", pi.getInfoProduct().toString());
      json.put("Mode", pi.getInfoLicenseMode());
      json.put("Licensed to", pi.getInfoLicensedTo());
      json.put("Type", pi.getInfoLicenseType());
      json.put("Expires", pi.getInfoLicenseExpiry());
      json.put("Days left", pi.getInfoDaysLeft());
      // License key and trial ID appear only when non-empty, so the report omits fields that do
      // not apply.
      if (!pi.getInfoLicenseKey().isEmpty()) {
        json.put("License Key", pi.getInfoLicenseKey());
      }
      if (!pi.getInfoTrialId().isEmpty()) {
        json.put("Trial ID", pi.getInfoTrialId());
      }
      return json;
  }

}
