/*
 * Keeps an ordered list of Variable objects whose names must pass a basic-ASCII check and be
 * unique, and moves the whole list to and from tilde-separated lines and XML. Every add goes
 * through checkVariableName before appending. updateVariable repeats those checks for a rename
 * while ignoring the variable being renamed. write emits a header line and then each variable's
 * own lines, and read consumes them in the same order and returns the next unread line index. Both
 * readers append to the existing list rather than replacing it.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

public class VariableList implements Cloneable, Writable
{

    /**
     * Static, so setVersion changes the version reported and written by every VariableList
     * instance.
     */
    private static double version = 1.0;
    private List variables = new ArrayList();

    @Override
    public double getVersion()
    {
        return version;
    }

    @Override
    public void setVersion(double version)
    {
        VariableList.version = version;
    }

    /**
     * Returns the live list, not a copy; items added through it bypass checkVariableName, and
     * clone relies on this to fill the new list.
     */
    public List getVariables()
    {
        return variables;
    }

    public void setVariables(List variables)
    {
        this.variables = variables;
    }

    /**
     * Linear search by exact, case-sensitive name; returns null rather than throwing when no
     * variable matches.
     */
    public Variable getVariable(String variableName) throws MinervaVariableException
    {
        for (int i = 0; i < variables.size(); i++)
        {
            Variable v = (Variable) variables.get(i);
            if (v.getName().equals(variableName))
            {
                return v;
            }
        }
        return null;
    }
    
    /**
     * First rejects a name that TextHelper.convertToBasicASCII alters beyond letter case, then
     * rejects an exact, case-sensitive match with an existing name, so names that differ only in
     * case both pass the second check.
     */
    public void checkVariableName(String variableName) throws MinervaVariableException {
        String possible = TextHelper.convertToBasicASCII(variableName);
        if (!possible.equalsIgnoreCase(variableName))
        {
            throw new MinervaVariableException("The constant name " + variableName + " is invalid. It must have no"
                    + " spaces and no characters other than (_).");
        }
        for (int i = 0; i < variables.size(); i++)
        {
            Variable v = (Variable) variables.get(i);
            if (variableName.equals(v.getName()))
            {
                throw new MinervaVariableException("A constant called " + variableName + " already exists.");
            }
        }
    }

    /**
     * Each add overload validates before appending, so a rejected name leaves the list unchanged;
     * only the overload taking a default value alone returns the created Variable.
     */
    public void addVariable(String variableName, boolean isEditable) throws MinervaVariableException
    {
        checkVariableName(variableName);
        variables.add(new Variable(variableName, isEditable));
    }

    public Variable addVariable(String variableName, double defaultValue, boolean isEditable) throws MinervaVariableException
    {
        checkVariableName(variableName);
        Variable v = new Variable(variableName, defaultValue, isEditable);
        variables.add(v);
        return v;
    }

    public void addVariable(String variableName, double value, double defaultValue, boolean isEditable) throws MinervaVariableException
    {
        checkVariableName(variableName);

        variables.add(new Variable(variableName, value, defaultValue, isEditable));
    }

    public void addVariable(Variable v) throws MinervaVariableException
    {
        checkVariableName(v.getName());
        variables.add(v);
    }

    public void removeAllVariables()
    {
        variables.clear();

    }

    public int size()
    {
        return variables.size();
    }

    /**
     * Relies on Variable's equals through List.contains and List.remove, so only the first equal
     * element is removed.
     */
    public void removeVariable(Variable v) throws MinervaVariableException
    {
        if (variables.contains(v))
        {
            variables.remove(v);
        }
        else
        {
            throw new MinervaVariableException("No constant with the name " + v.getName() + " exists and therefore can not be removed.");

        }
    }
    /**
     * Checks the same basic-ASCII rule as checkVariableName and also rejects a name made only of
     * numbers, a rule the add methods do not apply.
     */
    public void updateVariable(Variable v, String newName, double newDefaultValue) throws MinervaVariableException
    {
        Boolean stringIsNumbers;
        if (variables.contains(v))
        {
            String possible = TextHelper.convertToBasicASCII(newName);
            stringIsNumbers = TextHelper.containsOnlyNumbers(possible);
            // Throws when the conversion changes the name beyond case or the converted name
            // contains only numbers; both must be false for the rename to go ahead.
            if (!(possible.equalsIgnoreCase(newName) && !stringIsNumbers)) {
                if (stringIsNumbers) {
                    possible = possible + "_new";
                }
                throw new MinervaVariableException("The constant name " + newName + " is invalid. It must have no"
                + " spaces and no characters other than (_) and cannot be a number.");
            } 
            for (int i = 0; i < variables.size(); i++)
            {
                Variable v2 = (Variable) variables.get(i);
                // Compares by identity so the variable being renamed does not clash with its own
                // current name, which lets a caller change only the default value.
                if (v != v2) {
                    if (v2.getName().equals(newName))
                    {
                        throw new MinervaVariableException("A constant called " + newName + " already exists.");
                    }
                }
            }
            // Name and default value change only after every check has passed, so a failed update
            // leaves v untouched.
            v.setName(newName);
            v.setDefaultValue(newDefaultValue);
        }
        else
        {
            throw new MinervaVariableException("No constant with the name " + v.getName() + " exists and therefore can not be removed.");

        }
    }

    /**
     * Builds a new list of names in list order; changing it does not affect the variables.
     */
    public List getAllVariableNames()
    {
        List varNames = new ArrayList();
        for (int i = 0; i < variables.size(); i++)
        {
            Variable v = (Variable) variables.get(i);
            varNames.add(v.getName());
        }
        return varNames;
    }

    @Override
    public void writeXML(Element parentElement)
    {
        // Writes a variable_list element tagged with this class name and the shared version, with
        // one child per variable in list order.
        Element variableListElement = XMLUtilities.createElement(parentElement, "variable_list", "");
        variableListElement.addAttribute("class", getClass().getName());
        variableListElement.addAttribute("version", version + "");
        Iterator<Variable> itr = variables.iterator();
        while (itr.hasNext())
        {
            Variable variable = itr.next();
            variable.writeXML(variableListElement);
        }
    }

    @Override
    public List write() throws MinervaReadWriteException
    {
        // The header has no trailing separator, so two variables give
        // "uk.co.weltevik.minerva.util.model.VariableList~1.0~2", followed by each variable's
        // lines in order.
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(variables.size());
        objects.add(fields.toString());
        for (int i = 0; i < variables.size(); i++)
        {
            Variable variable = (Variable) variables.get(i);
            objects.addAll(variable.write());
        }
        return objects;
    }

    @Override
    public void readXML(Element expressionVariableElement) throws MinervaClassMismatchException
    {
        // Throws before reading any child if the element's class attribute names another class.
        String classType = XMLUtilities.getStringAttributeValue(expressionVariableElement, "class");
        GenericHelper.checkForClassMismatch(classType, getClass().getName());
        
        // Only children named variable are read, and each is appended after any variables already
        // held.
        List variableElements = XMLUtilities.getNodeSubList(expressionVariableElement, "variable");
        for (int i = 0; i < variableElements.size(); i++)
        {
            Element variableElement = (Element) variableElements.get(i);
            Variable variable = new Variable();
            variable.readXML(variableElement);
            variables.add(variable);
        }
    }

    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException
    {
        try
        {
            // Expects the header at currentLineNumber, then numVariables blocks of lines, each
            // consumed by Variable.read, which returns the index after its block.
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), getClass().getName());
            // the stored version is read past but not used
            Double.parseDouble(st.nextToken());
            int numVariables = Integer.parseInt(st.nextToken());
            currentLineNumber++;
            for (int i = 0; i < numVariables; i++)
            {
                Variable variable = new Variable();
                currentLineNumber = variable.read(strings, currentLineNumber);
                variables.add(variable);
            }
            return currentLineNumber;


        } catch (Exception e)
        {
            // Any failure, such as a missing token or a bad number, is wrapped; the reported line
            // is one-based and points at the block being read when it failed.
            throw new MinervaReadWriteException("Problem reading ConstantList at line " + (currentLineNumber + 1), e);
        }

    }

    @Override
    public Object clone()
    {
        // Clones each Variable so the copy can be edited independently; version needs no copying
        // because it is static and already shared.
        VariableList newVariableList = new VariableList();
        for (int i = 0; i < variables.size(); i++)
        {
            Variable v = (Variable) variables.get(i);
            Variable v2 = (Variable) v.clone();
            newVariableList.getVariables().add(v2);
        }
        return newVariableList;
    }
}
