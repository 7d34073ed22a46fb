/*
 * Keeps an ordered list of named Variable objects and checks each name before the variable is
 * added or renamed. Callers add, look up, rename and remove entries through the methods here, and
 * each of these scans the list linearly. The list can be saved and restored in two forms. One is
 * an XML element tree via writeXML and readXML. The other is a list of '~'-separated text lines
 * via write and read, where a header line with the entry count is followed by each variable's own
 * lines. The version value is static, so every instance shares it.
 */
package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

public class VariableList implements Cloneable, Writable {

    private static double version = 1.0;
    private List variables;

    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        VariableList.version = version;
    }

    public VariableList() {
        variables = new ArrayList();
    }

    public List getVariables() {
        return variables;
    }

    public void setVariables(List variables) {
        // Stores the given list itself, not a copy, so changes made through the caller's reference
        // show up here; every element must be a Variable or the casts in the other methods fail.
        this.variables = variables;
    }

    /**
     * Returns the first entry whose name equals the argument exactly, case-sensitively, or null
     * when no entry does.
     */
    public Variable getVariable(String variableName) throws MinervaVariableException {
        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);
            if (v.getName().equals(variableName)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Runs three checks in order and throws on the first that fails. First, the ASCII conversion
     * must leave the name unchanged, ignoring case. Second, the name must not be a reserved
     * keyword. Third, no existing entry may have the same name, compared case-sensitively, so
     * "Rate" and "rate" can both exist.
     */
    public void checkVariableName(String variableName) throws MinervaVariableException {
        String possible = TextHelper.convertToBasicASCII(variableName);
        if (!possible.equalsIgnoreCase(variableName)) {
            throw new MinervaVariableException("The constant name " + variableName + " is invalid. It must have no spaces and no characters other than (_).");
        }
        if (ExtendedBN.isReservedKeyword(variableName)) {
            throw new MinervaVariableException(variableName + " is a reserved case-sensitive keyword and can't be used as a constant name.");
        }
        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);
            if (variableName.equals(v.getName())) {
                throw new MinervaVariableException("A constant called " + variableName + " already exists.");
            }
        }
    }

    /**
     * Each addVariable overload checks the name before appending, so a rejected name leaves the
     * list unchanged.
     */
    public void addVariable(String variableName, boolean isEditable) throws MinervaVariableException {
        checkVariableName(variableName);
        variables.add(new Variable(variableName, isEditable));
    }

    /**
     * Only this overload returns the created Variable, letting the caller adjust it after it is
     * already in the list.
     */
    public Variable addVariable(String variableName, double defaultValue, boolean isEditable) throws MinervaVariableException {
        checkVariableName(variableName);
        Variable v = new Variable(variableName, defaultValue, isEditable);
        variables.add(v);
        return v;
    }

    public void addVariable(String variableName, double value, double defaultValue, boolean isEditable) throws MinervaVariableException {
        checkVariableName(variableName);
        variables.add(new Variable(variableName, value, defaultValue, isEditable));
    }

    /**
     * Checks the name of a Variable built elsewhere; the object itself is stored, not a copy.
     */
    public void addVariable(Variable v) throws MinervaVariableException {
        checkVariableName(v.getName());
        variables.add(v);
    }

    public void removeAllVariables() {
        variables.clear();
    }

    public int size() {
        return variables.size();
    }

    /**
     * Presence and removal go through List.contains and List.remove, so matching follows
     * Variable.equals and only the first equal entry is removed.
     */
    public void removeVariable(Variable v) throws MinervaVariableException {
        if (variables.contains(v)) {
            variables.remove(v);
        } else {
            throw new MinervaVariableException("No constant with the name " + v.getName() + " exists and therefore can not be removed.");
        }
    }

    /**
     * Renames v and sets its default value only after every check passes, so a failed update
     * leaves v untouched. Besides the character rule that checkVariableName applies, a name whose
     * converted form holds only digits is rejected. The duplicate scan skips v by identity, so
     * keeping v's current name while changing only the default value succeeds.
     */
    public void updateVariable(Variable v, String newName, double newDefaultValue) throws MinervaVariableException {
        if (variables.contains(v)) {
            String possible = TextHelper.convertToBasicASCII(newName);
            Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possible);
            if (possible.equalsIgnoreCase(newName) && !stringIsNumbers) {
                for (int i = 0; i < variables.size(); i++) {
                    Variable v2 = (Variable) variables.get(i);
                    if (v != v2 && v2.getName().equals(newName)) {
                        throw new MinervaVariableException("A constant called " + newName + " already exists.");
                    }
                }
                v.setName(newName);
                v.setDefaultValue(newDefaultValue);
            } else {
                if (stringIsNumbers) {
                    possible = possible + "_new";
                }
                throw new MinervaVariableException("The constant name " + newName + " is invalid. It must have no spaces and no characters other than (_) and cannot be a number.");
            }
        } else {
            throw new MinervaVariableException("No constant with the name " + v.getName() + " exists and therefore can not be removed.");
        }
    }

    /**
     * Builds a new list of names in list order; changing it does not alter the variables.
     */
    public List getAllVariableNames() {
        List varNames = new ArrayList();
        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);
            varNames.add(v.getName());
        }
        return varNames;
    }

    public void writeXML(Element parentElement) {
        // Produces a variable_list element tagged with the class name and the shared version, and
        // each variable writes its own child element inside it in list order.
        Element variableListElement = XMLUtilities.createElement(parentElement, "variable_list", "");
        variableListElement.addAttribute("class", this.getClass().getName());
        variableListElement.addAttribute("version", version + "");

        Iterator<Variable> itr = variables.iterator();
        while (itr.hasNext()) {
            Variable variable = itr.next();
            variable.writeXML(variableListElement);
        }
    }

    /**
     * The header line has the form className~version~count with no trailing separator. read uses
     * the count to know how many variables follow, and each variable contributes however many
     * lines its own write returns.
     */
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(variables.size());
        objects.add(fields.toString());

        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.get(i);
            objects.addAll(variable.write());
        }
        return objects;
    }

    /**
     * Throws straight away if the class attribute names another class. Variables parsed from each
     * variable child are appended to the current entries without clearing them and without name
     * checks, so duplicate names in the input are kept.
     */
    public void readXML(Element expressionVariableElement) throws MinervaClassMismatchException {
        String classType;
        classType = XMLUtilities.getStringAttributeValue(expressionVariableElement, "class");
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        List variableElements = XMLUtilities.getNodeSubList(expressionVariableElement, "variable");
        for (int i = 0; i < variableElements.size(); i++) {
            Element variableElement = (Element) variableElements.get(i);
            Variable variable = new Variable();
            variable.readXML(variableElement);
            variables.add(variable);
        }
    }

    /**
     * Reads the header at currentLineNumber, then passes the next line to each Variable in turn,
     * which returns the index after its own lines; the method returns the index just past the last
     * variable. For example, a header at 4 with count 2 and one line per variable consumes 4, 5
     * and 6 and returns 7.
     */
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            // version field is parsed but not used
            Double.parseDouble(st.nextToken());
            int numVariables = Integer.parseInt(st.nextToken());

            currentLineNumber++;
            for (int i = 0; i < numVariables; i++) {
                Variable variable = new Variable();
                currentLineNumber = variable.read(strings, currentLineNumber);
                variables.add(variable);
            }
            return currentLineNumber;
        } catch (Exception e) {
            // Any failure, such as too few tokens or a bad number, is wrapped with a 1-based line
            // number: the header line, or the first line of the variable that was being read when
            // it failed.
            throw new MinervaReadWriteException("Problem reading ConstantList at line " + (currentLineNumber + 1), e);
        }
    }

    @Override
    public Object clone() {
        VariableList newVariableList = new VariableList();
        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);
            Variable v2 = (Variable) v.clone();
            newVariableList.getVariables().add(v2);
        }
        return newVariableList;
    }
}
