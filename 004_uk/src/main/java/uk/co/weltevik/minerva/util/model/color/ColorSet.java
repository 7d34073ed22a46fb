/*
 * Holds the ordered color rules for one ExtendedNode: each ColorCode maps a state or statistic and
 * a value to a MinervaColor, and getColorCode returns the color of the first rule that matches,
 * falling back to grey. The node's kind decides both which ColorCode subclass addColor creates and
 * which labels getColorLabels offers. The list is sorted after each addColor. It can be saved and
 * restored as XML, or as tilde-separated lines in which a header line carrying the count comes
 * before each code's own lines.
 */
package uk.co.weltevik.minerva.util.model.color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

public class ColorSet implements Writable
{

    /**
     * Kept in ColorCode's natural order by addColor; codes added by the readers stay in the order
     * they were read.
     */
    private List<ColorCode> colorList;
    /**
     * May be null, in which case the set is treated as continuous.
     */
    private ExtendedNode node;
    /**
     * Rebuilt on every label request, so it reflects the node's current states.
     */
    private List<String> stateNames = new ArrayList();
    /**
     * Shared across instances and refilled from MinervaColor.values() by the constructor and
     * getPriorityFromRGB, so it lists the enum constants in declaration order.
     */
    private static Object[] availableColors = null;
    private double version;

    public ColorSet(ExtendedNode node)
    {
        colorList = new ArrayList<ColorCode>();
        this.node = node;
        initAvailableColors();
    }

    private static void initAvailableColors()
    {
        availableColors =
                MinervaColor.values();
    }

    private void sortColorSet()
    {
        Collections.sort(colorList);
    }

    /**
     * Creates a blank code of the kind the node needs, adds it and re-sorts, so the returned code
     * need not end up last in getColorCodes.
     */
    public ColorCode addColor()
    {
        ColorCode colorcode;
        if (isContinuousExtendedNode())
        {
            colorcode = new ContinousColorCode();
        }
        else
        {
            colorcode = new FiniteColorCode();
        }
        colorList.add(colorcode);
        sortColorSet();
        return colorcode;
    }

    /**
     * Removes by equals and reports whether a matching code was found.
     */
    public boolean removeColor(ColorCode colorCode)
    {
        return colorList.remove(colorCode);
    }

    /**
     * Ranked nodes count as continuous but get only "Mean"; other numerical nodes or a null node
     * get the five statistic labels; any other node gets each extended state's short description,
     * in state order.
     */
    private void setLabels()
    {
        stateNames = new ArrayList();
        if (isContinuousExtendedNode() && !(node instanceof RankedEN))
        {
            setContinuousLabels();
            return;
        }
        if (node instanceof RankedEN)
        {
            stateNames.add("Mean");
            return;
        }
        List extendedstates = node.getExtendedStates();
        for (int i = 0; i < extendedstates.size(); i++)
        {
            ExtendedState state = (ExtendedState) extendedstates.get(i);
            String name = state.getName().getShortDescription();
            stateNames.add(name);
        }
        return;
    }

    private void setContinuousLabels()
    {
        stateNames.add("Mean");
        stateNames.add("Median");
        stateNames.add("Lower Percentile");
        stateNames.add("Upper Percentile");
        stateNames.add("Target Value");
        return;
    }

    public boolean isContinuousExtendedNode()
    {
        // A null node counts as continuous, so setLabels and addColor choose the statistic labels
        // and ContinousColorCode for it.
        return node == null ? true : node instanceof RankedEN || node instanceof NumericalEN;
    }

    public List<String> getColorLabels()
    {
        setLabels();
        return stateNames;
    }

    /**
     * Copies the freshly rebuilt labels into an array of the same length and order.
     */
    public String[] getColorLabelsAsArray()
    {
        setLabels();
        String[] labels = new String[stateNames.size()];
        Iterator<String> itr = stateNames.iterator();
        int count = 0;
        while (itr.hasNext())
        {
            labels[count] = itr.next();
            count++;
        }
        return labels;
    }

    public List<ColorCode> getColorCodes()
    {
        return colorList;
    }

    public Object[] getAvailableColors()
    {
        return availableColors;
    }

    public void printColors()
    {
        Iterator<ColorCode> colors = colorList.iterator();
        while (colors.hasNext())
        {
            System.out.println(colors.next());
        }
    }

    /**
     * Returns the position, in enum order, of the first MinervaColor whose RGB equals rgb, or -1
     * when none match; it refills availableColors first so it works before any ColorSet has been
     * built.
     */
    public static int getPriorityFromRGB(int rgb)
    {
        initAvailableColors();
        for (int i = 0; i < availableColors.length; i++)
        {
            MinervaColor color = (MinervaColor) availableColors[i];
            int testRGB = color.getColor().getRGB();
            if (testRGB == rgb)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void writeXML(Element parentElement)
    {
        Element colorSetElement = XMLUtilities.createElement(parentElement, "color_set", "");
        colorSetElement.addAttribute("class", getClass().getName());
        colorSetElement.addAttribute("version", version + "");
        Iterator<ColorCode> itr = colorList.iterator();
        while (itr.hasNext())
        {
            ColorCode colorCode = itr.next();
            colorCode.writeXML(colorSetElement);
        }
    }

    @Override
    public List write() throws MinervaReadWriteException
    {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        // The header ends with a separator, for example
        // "uk.co.weltevik.minerva.util.model.color.ColorSet~1.0~3~" for three codes;
        // StringTokenizer skips the empty trailing part when read parses it.
        fields.append(colorList.size()).append("~");
        objects.add(fields.toString());
        writeColorCodes(objects);
        return objects;
    }

    private void writeColorCodes(List objects) throws MinervaReadWriteException
    {
        Iterator<ColorCode> itr = colorList.iterator();
        while (itr.hasNext())
        {
            objects.addAll(itr.next().write());
        }

    }

    @Override
    public void readXML(Element colorSetElement) throws MinervaClassMismatchException, Exception
    {
        String classType = XMLUtilities.getStringAttributeValue(colorSetElement, "class");
        GenericHelper.checkForClassMismatch(classType, getClass().getName());
        // The class attribute gets a "class " prefix so it can be compared with Class.toString();
        // any other class, including a missing attribute, yields a FiniteColorCode.
        List colorCodeElements = XMLUtilities.getNodeSubList(colorSetElement, "color_code");
        for (int i = 0; i < colorCodeElements.size(); i++)
        {
            Element colorCodeElement = (Element) colorCodeElements.get(i);
            String colorClass = "class " + colorCodeElement.attributeValue("class");
            ColorCode color;
            if (colorClass.equals(ContinousColorCode.class.toString()))
            {
                color = new ContinousColorCode();
            }
            else
            {
                color = new FiniteColorCode();
            }
            color.readXML(colorCodeElement);
            colorList.add(color);
        }
    }

    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException
    {
        try
        {
            // Reads the header, then hands off to readInColorCodes, which returns the index after
            // the last code's lines.
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
            version = Double.parseDouble(st.nextToken());
            int numberOfColors = Integer.parseInt(st.nextToken());
            currentLineNumber++;
            currentLineNumber = readInColorCodes(numberOfColors, strings, currentLineNumber);
            return currentLineNumber;
        }
        catch (MinervaClassMismatchException ex)
        {
            // A class mismatch is logged rather than thrown, and the starting index is returned,
            // so no lines count as consumed.
            Logger.getLogger(ColorSet.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (MinervaReadWriteException e)
        {
            throw new MinervaReadWriteException("Problem reading ColorSet at line" + (currentLineNumber + 1), e);
        }
        return currentLineNumber;
    }

    private int readInColorCodes(int numberOfColors, List strings, int currentLineNumber) throws MinervaReadWriteException
    {
        for (int i = 0;
                i < numberOfColors;
                i++)
        {
            // Looks at the first token of the code's first line to pick the subclass, then lets
            // that code read its own lines starting from the same index.
            String currentLine = (String) strings.get(currentLineNumber);
            String[] items = currentLine.split("~");
            ColorCode color;
            // The token is compared with Class.toString(), which carries a "class " prefix; any
            // other token is read as a FiniteColorCode.
            if (items[0].equals(ContinousColorCode.class.toString()))
            {
                color = new ContinousColorCode();
            }
            else
            {
                color = new FiniteColorCode();
            }
            currentLineNumber = color.read(strings, currentLineNumber);
            colorList.add(color);
        }
        return currentLineNumber;
    }

    @Override
    public double getVersion()
    {
        return this.version;
    }

    @Override
    public void setVersion(double version)
    {
        this.version = version;
    }

    public boolean isColored()
    {
        return !colorList.isEmpty();
    }

    /**
     * Codes are tried in list order, so when several match, the earliest wins; GREY is returned
     * when none match or the list is empty.
     */
    public MinervaColor getColorCode(String state_Statistic, double value){
        Iterator<ColorCode> colorItr = colorList.iterator();
        while (colorItr.hasNext()) {
            ColorCode colorCode = colorItr.next();
            if(colorCode.hasValue(state_Statistic, value)){
                return colorCode.getMinervaColor();
            }
        }
      return MinervaColor.GREY;
    }

    /**
     * The lists are new, but the ColorCode objects and the node are shared with the original, so
     * editing a code through either set affects both.
     */
    @Override
    public ColorSet clone() {
        ColorSet clonedColorSet = new ColorSet(node);
        clonedColorSet.colorList = new ArrayList<ColorCode>(colorList);
        clonedColorSet.stateNames = new ArrayList<String>(stateNames);
         return clonedColorSet;
    }

}
