/*
 * Looks up a display icon for a named expression type. Each icon is loaded once into a static
 * field when the class initialises, resolved by getResource against this class's package folder.
 * The images must be present there, or class initialisation fails. A single instance is built
 * lazily by getInstance, and its constructor fills a map keyed by each expression class's
 * displayName. getImageForExpression goes through that instance, so callers never build the map
 * themselves.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Beta;
import uk.co.weltevik.minerva.util.nptgenerator.Binomial;
import uk.co.weltevik.minerva.util.nptgenerator.ChiSquared;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.Exponential;
import uk.co.weltevik.minerva.util.nptgenerator.ExtremeValue;
import uk.co.weltevik.minerva.util.nptgenerator.Gamma;
import uk.co.weltevik.minerva.util.nptgenerator.Geometric;
import uk.co.weltevik.minerva.util.nptgenerator.Hypergeometric;
import uk.co.weltevik.minerva.util.nptgenerator.LogNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Logistic;
import uk.co.weltevik.minerva.util.nptgenerator.NegativeBinomial;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Poisson;
import uk.co.weltevik.minerva.util.nptgenerator.Student;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.nptgenerator.Weibull;

/**
 * A factory to retrieve an Image which is distinct 
 * to the Expression requested
 * 
 */
public class ExpressionImageFactory
{

   /**
    * The icons are shared by every lookup. The same ImageIcon object is returned each time its
    * name is asked for, so a caller that changes one changes it for all.
    */
   static ImageIcon arthmeticIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/arithmetic.jpg"));
   
   static ImageIcon betaIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/beta.jpg"));

   static ImageIcon binomialIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/binomial.jpg"));

   static ImageIcon chiSquaredIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/chisquared.jpg"));

   static ImageIcon gammaIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/gamma.jpg"));

   static ImageIcon exponentialIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/exponential.jpg"));

   static ImageIcon extremeValueIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/extremeValue.jpg"));

   static ImageIcon geometricIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/geometric.jpg"));

   static ImageIcon hypergeometricIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/hypergeometric.jpg"));

   static ImageIcon logisticIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/logistic.jpg"));

   static ImageIcon lognormalIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/lognormal.jpg"));

   static ImageIcon negativeBinomnialIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/negativeBinomial.jpg"));

   static ImageIcon normalIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/normal.jpg"));

   static ImageIcon poissonIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/poisson.jpg"));

   static ImageIcon tNormalIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/tnormal.jpg"));

   static ImageIcon triangleIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/triangle.jpg"));

   static ImageIcon uniformIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/uniform.jpg"));

   static ImageIcon weibullIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/weibull.jpg"));

   static ImageIcon studentIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/student.jpg"));

   /**
    * This icon is stored under Comparative.displayName in the constructor.
    */
   static ImageIcon comparitiveIcon = 
       new ImageIcon(ExpressionImageFactory.class.getResource(
           "images/comparitive.jpg"));
   
   public static final int iconHeight = 69;

   /**
    * Display data of expression types by name; an entry of four holds its combo-box label last.
    * Types without an entry show their own name.
    */
   public static final Map<String, String[]> expressionNameMap = new HashMap<>();
   
   /**
    * A raw map from display-name string to ImageIcon. Only the constructor writes to it, so it is
    * complete before any lookup can read it.
    */
   Map expressionNameToImageMap = new HashMap(); 
   /**
    * This stays null until the first getInstance call, and after that it holds the one instance
    * used by every lookup.
    */
   private static ExpressionImageFactory theInstance = null;
   
   /**
    * The constructor is private, so the icon map is only ever built through getInstance.
    */
   private ExpressionImageFactory()
   {
      // Each key is the displayName constant of one expression class. Because HashMap.put replaces
      // an existing entry, two classes sharing a display name would leave only the later icon
      // reachable.
      expressionNameToImageMap.put(Arithmetic.displayName, arthmeticIcon);
      expressionNameToImageMap.put(Beta.displayName, betaIcon);
      expressionNameToImageMap.put(Binomial.displayName, binomialIcon);
      expressionNameToImageMap.put(ChiSquared.displayName, chiSquaredIcon);
      expressionNameToImageMap.put(Gamma.displayName, gammaIcon);
      expressionNameToImageMap.put(Exponential.displayName, exponentialIcon);
      expressionNameToImageMap.put(ExtremeValue.displayName, extremeValueIcon);
      expressionNameToImageMap.put(Geometric.displayName, geometricIcon);
      expressionNameToImageMap.put(Hypergeometric.displayName, hypergeometricIcon);
      expressionNameToImageMap.put(Logistic.displayName, logisticIcon);
      expressionNameToImageMap.put(LogNormal.displayName, lognormalIcon);
      expressionNameToImageMap.put(NegativeBinomial.displayName, negativeBinomnialIcon);
      expressionNameToImageMap.put(Normal.displayName, normalIcon);
      expressionNameToImageMap.put(Poisson.displayName, poissonIcon);
      expressionNameToImageMap.put(Triangle.displayName, triangleIcon);
      expressionNameToImageMap.put(TNormal.displayName, tNormalIcon);
      expressionNameToImageMap.put(Uniform.displayName, uniformIcon);
      expressionNameToImageMap.put(Weibull.displayName, weibullIcon);
      expressionNameToImageMap.put(Student.displayName, studentIcon);
      expressionNameToImageMap.put(Comparative.displayName, comparitiveIcon);
      
      
   }
   
   /**
    * Lazy creation: the first call builds the instance and its map, and every later call returns
    * that same object.
    */
   public static ExpressionImageFactory getInstance()
   {
      if(theInstance == null)
      {
         theInstance = new ExpressionImageFactory();
      }
      return theInstance;
   }
   
   /**
    * Returns the icon for an expression name, or null when the name has no entry. For example,
    * Normal.displayName yields normalIcon. An unknown string yields null, and so does null itself,
    * since HashMap accepts a null key and none is stored.
    */
   public static ImageIcon getImageForExpression(String expressionName)
   {
      ExpressionImageFactory eif = getInstance();
      // Every value put in the constructor is an ImageIcon, so this cast holds for any entry
      // found.
      return (ImageIcon)eif.expressionNameToImageMap.get(expressionName);
   }
   
}
