/*
 * Holds the settings for structure learning: a debug logging flag, the input and output
 * directories and the name of the training data file. getInstance lazily creates one shared
 * instance, while newInstance returns an independent one that does not touch it. reset hands the
 * old shared instance to a callback before discarding it, then builds a fresh one with default
 * values.
 */
package com.valsafen.learning.structure.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import uk.co.weltevik.minerva.util.io.MinervaProperties;

public class Config {

   public static final String PROP_DEBUG_STRUCTURE_LEARNING = "com.valsafen.learning.structure.debug";

   private static Config instance = null;

   private Config() {}

   /**
    * Read from the property source each time a Config is built, with "false" as the fallback, so
    * after reset a changed property takes effect.
    */
   private boolean loggingEnabled =
      Boolean.parseBoolean(
         MinervaProperties.getProperty(
            PROP_DEBUG_STRUCTURE_LEARNING,
            "false"
         )
      );

   /**
    * Relative paths resolve against the working directory of the process.
    */
   private Path pathInput = Paths.get("./Input");

   private Path pathOutput = Paths.get("./Output");

   private String fileInputTrainingDataCsv = "trainingData.csv";

   public static Config getInstance() {
      if (instance == null) instance = new Config();
      return instance;
   }

   public static Config newInstance() {
      return new Config();
   }

   @SafeVarargs
   public static Config reset(Consumer<Config>... callback) {
      // Only the first callback runs, and only when a shared instance already exists.
      if (instance != null && callback != null && callback.length > 0 && callback[0] != null) {
         callback[0].accept(instance);
      }
      instance = null;
      return getInstance();
   }

   public boolean isLoggingEnabled() {
      return loggingEnabled;
   }

   public void setLoggingEnabled(boolean loggingEnabled) {
      this.loggingEnabled = loggingEnabled;
   }

   public Path getPathInput() {
      return pathInput;
   }

   /**
    * Paths.get throws InvalidPathException for a string that is not a valid path.
    */
   public void setPathInput(String pathInput) {
      this.pathInput = Paths.get(pathInput);
   }

   public Path getPathOutput() {
      return pathOutput;
   }

   public void setPathOutput(String pathOutput) {
      this.pathOutput = Paths.get(pathOutput);
   }

   public String getFileInputTrainingDataCsv() {
      return fileInputTrainingDataCsv;
   }

   public void setFileInputTrainingDataCsv(String fileInputTrainingDataCsv) {
      this.fileInputTrainingDataCsv = fileInputTrainingDataCsv;
   }

   @Override
   public String toString() {
      return "Config(in=" + pathInput
         + ", out=" + pathOutput
         + ", data=" + fileInputTrainingDataCsv
         + (loggingEnabled ? ", logging" : "") + ")";
   }
}
