/*
 * Builds and drives a Swing properties panel that edits one or more extended Bayesian-network
 * nodes: name, identifier, concrete node type, visibility, input/output connectability and
 * simulation settings. The constructor lays out the widgets in jbInit, loads the first node's
 * values in configureForObject, then calls saveConfig so that later hasChanged checks compare
 * against that loaded state. applyButtonPressed writes each changed widget back to every selected
 * node. When a node stops being an input or output, it strips the matching message-passing links
 * from the model and asks every canvas view to drop link objects left unconnected. Node-type
 * changes flow both ways with the NPT editor plug-in: the combo box fires fireNodeTypeChanged,
 * while nodeTypeChanged and setSelectedNodeType set the combo under the manuallyModifyNodeType
 * guard so the change is not echoed back.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;

/**
 *    Node properties plug-in
 */
public class PluginExNodeProperties extends GenericDialogPluginGC {

  /*
   * The nodes selected for editing
   */
  List extendedNodes = new ArrayList();
  /**
   * Set from outside through setNPTEditorPlugin. The type-combo listener refreshes it only when it
   * is non-null, but the apply paths that clear input status or turn simulation on call it
   * directly, so it must be set before those paths run.
   */
  private PluginNPTEditor nptEditorPlugin = null;
  JTextField jTextFieldName = new JTextField();
  JLabel jLabelName = new JLabel("Node Name " + DOTTEDBUFFER);
  JLabel jLabelFunctionName = new JLabel("Unique Identifier " + DOTTEDBUFFER);
  JTextField jTextFieldFunctionName = new JTextField();
  JLabel jLabelNodeType = new JLabel("Node Type " + DOTTEDBUFFER);
  /**
   * Filled from ExtendedNode.getConcreteNodeTypeNames(); the displayed names are mapped back to
   * classes with getConcreteNodeType and from classes to names with getConcreteNodeName.
   */
  JComboBox jComboBoxNodeType = new JComboBox(ExtendedNode.getConcreteNodeTypeNames());
  JCheckBox jCheckBoxVisible = new JCheckBox();
  JLabel jLabelVisible = new JLabel("Visible " + DOTTEDBUFFER);
  JCheckBox jCheckBoxInput = new JCheckBox();
  JLabel jLabelInput = new JLabel("Input Node " + DOTTEDBUFFER);
  JCheckBox jCheckBoxOutput = new JCheckBox();
  JLabel jLabelOutput = new JLabel("Output Node " + DOTTEDBUFFER);
  /**
   * Simulation check box; it is shown only while allValidDDNodes holds, and a click on it shows or
   * hides the convergence-threshold row through configureDDParameters.
   */
  JCheckBox jCheckBoxDD = new JCheckBox();
  JLabel jLabelDD = new JLabel("Simulation Node " + DOTTEDBUFFER);
  JLabel jLabelEntropyConvergenceThreshold = new JLabel(
      "Simulation Convergence Threshold " + DOTTEDBUFFER);
  /**
   * Restricted to numeric input in jbInit. When left empty it is stored on the node as -1, and
   * configureDDParameters fills it only when the node's threshold is not -1.
   */
  JTextField jTextFieldEntropyConvergenceThreshold = new JTextField();
  ExtendedBN ebn = null;
  Model model = null;
  BNViewDC view = null;

  /**
   * True only for the duration of the fireNodeTypeChanged call made from the combo listener, so
   * listeners can ask isNodeTypeChangedbyComboBox whether the current change came from this panel.
   */
  private boolean nodeTypeChangedbyComboBox = false;
  /**
   * Raised by setSelectedNodeType while it sets the combo itself, so the combo's item listener
   * skips re-firing a type change it was just told about.
   */
  private boolean manuallyModifyNodeType = false;

  /**
   * Order matters here. The node list must be stored before jbInit, which builds a different
   * layout for one node than for several. saveConfig must come after configureForObject so the
   * saved baseline holds the node's values rather than blank widgets. Any exception is only
   * printed, leaving a partly built panel.
   */
  public PluginExNodeProperties(BNViewDC view, List extendedNodes, ExtendedBN ebn,
                                Model connModel
  ) {
    try {
      // Both icons load the same image, resolved relative to the PluginCOApperance class.
      super.icon = new ImageIcon(PluginCOApperance.class.getResource("images/unknown.gif"));
      super.rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/unknown.gif"));
      this.view = view;
      this.extendedNodes = extendedNodes;
      this.ebn = ebn;
      this.model = connModel;
      jbInit();
      setTitle("Node Details");
      configureForObject();
      saveConfig();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stacks label and widget rows from top to bottom starting at y = 30, and each row advances
   * nexttop by TOGGLE_BUTTON_SIZE + BUFFER. The type row is added only for a single node, so with
   * two or more nodes every later row sits one step higher. The name and identifier fields are
   * disabled for several nodes because applyButtonPressed applies those two values only when
   * exactly one node is edited.
   */
  void jbInit() {
    super.jbInit();
    int nexttop = 30;
    setUpLabel(this, this.jLabelName, nexttop);
    setUpTextFeild(this, this.jTextFieldName, nexttop);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    setUpLabel(this, this.jLabelFunctionName, nexttop);
    setUpTextFeild(this, this.jTextFieldFunctionName, nexttop);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    if (extendedNodes.size() == 1) {
      setUpLabel(this, this.jLabelNodeType, nexttop);
      setUpComboBox(this, this.jComboBoxNodeType, nexttop);
      // On each selection change the listener first refreshes the NPT editor if one is set. It
      // then shows the simulation rows only for integer-interval or continuous-interval types
      // whose nodes all pass allValidDDNodes, and finally broadcasts the new type unless
      // setSelectedNodeType is the one changing the combo. JComboBox reports both the deselected
      // and the newly selected item, so this body can run twice per change, and both runs read the
      // current selection.
      jComboBoxNodeType.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (nptEditorPlugin != null) {
            nptEditorPlugin.configureNPTDialog();
          }
          Class cl = ExtendedNode.getConcreteNodeType((String) jComboBoxNodeType.getSelectedItem());
          if (cl.equals(IntegerIntervalEN.class) || cl.equals(ContinuousIntervalEN.class)) {
            // When the chosen type is an interval type but some node fails allValidDDNodes, the
            // rows keep whatever visibility they already had.
            if (allValidDDNodes()) {
              jLabelDD.setVisible(true);
              jCheckBoxDD.setVisible(true);
              // The threshold row appears only if simulation is already ticked; otherwise it stays
              // as configureDDParameters last left it.
              if (jCheckBoxDD.isSelected()) {
                jLabelEntropyConvergenceThreshold.setVisible(true);
                jTextFieldEntropyConvergenceThreshold.setVisible(true);
              }
            }
          }
          else {
            jLabelDD.setVisible(false);
            jCheckBoxDD.setVisible(false);
            jLabelEntropyConvergenceThreshold.setVisible(false);
            jTextFieldEntropyConvergenceThreshold.setVisible(false);
          }
          if (!manuallyModifyNodeType) {
            // The flag brackets only the fire call, so it reads true solely while listeners are
            // being notified.
            nodeTypeChangedbyComboBox = true;
            fireNodeTypeChanged(ExtendedNode.getConcreteNodeType(
                                    (String) jComboBoxNodeType.
                                    getSelectedItem()));
            nodeTypeChangedbyComboBox = false;
          }
        }
      });
      nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    }
    setUpLabel(this, this.jLabelVisible, nexttop);
    setUpCheckBox(this, this.jCheckBoxVisible);
    // Each check box is placed one BUFFER to the right of its label's right edge and sized as a
    // square toggle.
    this.jCheckBoxVisible.reshape(this.getRight(jLabelVisible) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE,
                                  TOGGLE_BUTTON_SIZE);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    setUpLabel(this, this.jLabelInput, nexttop);
    setUpCheckBox(this, this.jCheckBoxInput);
    this.jCheckBoxInput.reshape(this.getRight(jLabelInput) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE,
                                TOGGLE_BUTTON_SIZE);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    setUpLabel(this, this.jLabelOutput, nexttop);
    setUpCheckBox(this, this.jCheckBoxOutput);
    this.jCheckBoxOutput.reshape(this.getRight(jLabelOutput) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE,
                                 TOGGLE_BUTTON_SIZE);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    if (extendedNodes.size() > 1) {
      this.jTextFieldName.setEnabled(false);
      this.jLabelName.setEnabled(false);
      this.jLabelFunctionName.setEnabled(false);
      this.jTextFieldFunctionName.setEnabled(false);
    }
    setUpLabel(this, jLabelDD, nexttop);
    setUpCheckBox(this, jCheckBoxDD);
    jCheckBoxDD.reshape(
        this.getRight(jLabelDD) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    // Input and output are kept mutually exclusive in the widgets: a click on either one clears
    // the other if it was ticked.
    jCheckBoxInput.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (jCheckBoxOutput.isSelected()) {
          jCheckBoxOutput.setSelected(false);
        }
      }
    });
    jCheckBoxOutput.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (jCheckBoxInput.isSelected()) {
          jCheckBoxInput.setSelected(false);
        }
      }
    });

    jCheckBoxDD.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
        configureDDParameters(jCheckBoxDD.isSelected());
      }
    });

    GenericDialogPluginGC.setUpLabel(
        this, jLabelEntropyConvergenceThreshold, nexttop);
    GenericDialogPluginGC.setUpTextFeild(
        this, jTextFieldEntropyConvergenceThreshold, nexttop);
    nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
    // Restricts the threshold field to numeric input; applyButtonPressed still validates the text
    // before Double.parseDouble reads it.
    GUIComponent.filterTextFieldNumerically(jTextFieldEntropyConvergenceThreshold, true, true);
    // For mixed or non-qualifying selections, all simulation rows are hidden from the start;
    // configureForDD may show them again later.
    if (allValidDDNodes() == false) {
      this.jLabelDD.setVisible(false);
      this.jCheckBoxDD.setVisible(false);
      this.jLabelEntropyConvergenceThreshold.setVisible(false);
      this.jTextFieldEntropyConvergenceThreshold.setVisible(false);
    }
    firepluginModified();
  }

  /**
   * Stretches the name and identifier fields to fill the panel width minus a 10-pixel right
   * margin, never below 40 pixels. For example, a panel 300 wide with a field starting at x = 150
   * gives 300 - (10 + 150) = 140. A field starting at x = 280 would give 10, which is raised to
   * 40. The method runs only when preResizeCodeProcessing allows it and calls itself again
   * whenever postResizeProcessing asks for another pass.
   */
  public void resizeContents() {

    if (preResizeCodeProcessing()) {
      double minimumFieldWidth = 40;
      double nameWidth = this.getPanelWidth() - (10 + this.jTextFieldName.getLocation().getX());
      if (nameWidth < minimumFieldWidth) {
        nameWidth = minimumFieldWidth;
      }
      jTextFieldName.reshape(
          (int)this.jTextFieldName.getLocation().getX(), (int)this.jTextFieldName.getLocation().
          getY(), (int)nameWidth, this.jTextFieldName.getHeight());
      double functionNameWidth = this.getPanelWidth() - (10 +
          this.jTextFieldFunctionName.getLocation().getX());
      if (functionNameWidth < minimumFieldWidth) {
        functionNameWidth = minimumFieldWidth;
      }
      jTextFieldFunctionName.reshape((int)jTextFieldFunctionName.getLocation().getX(), (int)
                                     jTextFieldFunctionName.getLocation().getY(), (int)functionNameWidth,
                                     jTextFieldFunctionName.getHeight());
      if (postResizeProcessing()) {
        resizeContents();
      }
    }
  }

  /**
   * Loads the dialog from the first node only: its visibility and input/output flags stand for the
   * whole selection, and simulation settings load only when that node is a ContinuousEN. Name,
   * identifier and type are filled only for a single node, and with no nodes nothing is set.
   * Selecting the type goes through the combo's item listener, so if the selection changes, the
   * type change is broadcast as though the user had picked it.
   */
  public void configureForObject() {
    if (extendedNodes.size() > 0) {
      ExtendedNode co = (ExtendedNode)extendedNodes.get(0);
      this.jCheckBoxVisible.setSelected(co.getVisible());
      this.jCheckBoxInput.setSelected(co.isConnectableInputNode());
      this.jCheckBoxOutput.setSelected(co.isConnectableOutputNode());
      if (co instanceof ContinuousEN) {
        configureForDD();
      }
      if (extendedNodes.size() == 1) {
        this.jTextFieldName.setText(co.getName().getShortDescription());
        this.jTextFieldFunctionName.setText(co.getConnNodeId());
      }

    }
    if (extendedNodes.size() == 1) {
      ExtendedNode no = (ExtendedNode)extendedNodes.get(0);
      jComboBoxNodeType.setSelectedItem(ExtendedNode.getConcreteNodeName(no.getClass()));
    }
  }

  /**
   * Utility method for creating a set from all characters in an array,
   * @param chars char[]
   * @return BitSet
   */
  public static BitSet createSetFromCharacterArray(char[] chars) {
    // Each character's code value becomes a set bit, so 'a' sets bit 97. Duplicates set the same
    // bit again, and an empty array gives an empty set.
    BitSet bs = new BitSet();
    for (int i = 0; i < chars.length; i++) {
      bs.set(chars[i]);
    }
    return bs;
  }

  /**
   * Chooses among three outcomes, comparing without regard to case. An unchanged, non-numeric name
   * returns false. A name that the ASCII conversion leaves unchanged is applied as given.
   * Otherwise the user is offered the converted name, with _new appended if it is all digits. The
   * method returns true in the last two cases, even when the user declines.
   */
  public static boolean applyNodeName(NameDescription nodeName, ExtendedNode enode, ExtendedBN ebn,
                                      Component parent) {
    // characters kept when converting the name to basic ASCII
    char[] charsAllowed = new char[] {
        ' ', '?', '(', ')', ',', '@', '<', '>', '.', ':', ';', '#', '!', '\u00a3', '$', '%',
        '^', '&', '[', ']', '{', '}', 'e'};
    BitSet bs = createSetFromCharacterArray(charsAllowed);
    // The branches below treat the entry as valid only when this conversion left it unchanged
    // apart from letter case.
    String possibleNameShortDesc = TextHelper.convertToBasicASCII(nodeName.getShortDescription(), bs);
    String currentNameShortDesc = enode.getName().getShortDescription();
    Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possibleNameShortDesc);
    // Compares the node's current name with the raw typed text, so re-entering the current name in
    // another case also counts as no change.
    if (currentNameShortDesc.equalsIgnoreCase(nodeName.getShortDescription()) && !stringIsNumbers) { // no change made to the NAME
      return false;
    }
    else if (possibleNameShortDesc.equalsIgnoreCase(nodeName.getShortDescription()) && !stringIsNumbers) {
      enode.setName(nodeName);
    }
    else {
      if (stringIsNumbers) {
        possibleNameShortDesc = possibleNameShortDesc + "_new";
      }
      String infoText = String.format("The name %1$s is invalid. It must have no characters other than " +
                                      "spaces and underscores(_) and cannot be a number.  \n\n  " +
                                      "Do you wish to use %2$s as the node name instead?",
                                      nodeName.getShortDescription(), possibleNameShortDesc);
      // No custom options are given, so the default Yes/No buttons appear. Index 0 is Yes; closing
      // the dialog returns a value other than 0, which is handled like No.
      int returned = JOptionPane.showOptionDialog(parent, infoText, "Invalid Node Name",
                                                  JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
      if (returned == 0) { // yes pressed
        enode.setName(new NameDescription(possibleNameShortDesc, possibleNameShortDesc));
      }
      else { // no pressed
        System.out.println("No change made to the node's name.");
      }
    }
    return true;
  }

  /**
   * @param nodeFunctionName new identifier for the node
   * @param enode Node whose identifier should be changed
   * @param ebn The network the node resides in
   * @param parent for dialogue display
   * @return Boolean for whether new Name was applied to node
   */
  public static boolean applyFunctionName(String nodeFunctionName, ExtendedNode enode,
                                          ExtendedBN ebn, Component parent) {
    // Makes the same three-way decision as applyNodeName, but converts without extra allowed
    // characters and applies the result through ebn.updateConnNodeId, which can reject the
    // identifier.
    try {
      String possibleName = TextHelper.convertToBasicASCII(nodeFunctionName);
      String enode1FunctionName = enode.getConnNodeId();
      Boolean stringIsNumbers = TextHelper.containsOnlyNumbers(possibleName);
      // An all-digit entry skips both early branches, even when it equals the current identifier,
      // and always reaches the dialog.
      if (nodeFunctionName.equalsIgnoreCase(enode1FunctionName) && !stringIsNumbers) {
        return false; // no change made to the NAME
      }
      else if (possibleName.equalsIgnoreCase(nodeFunctionName) && !stringIsNumbers) {
        ebn.updateConnNodeId(enode, nodeFunctionName);
      }
      else {
        if (stringIsNumbers) {
          possibleName = possibleName + "_new";
        }
        String infoText = "The name " + nodeFunctionName +
            " is invalid. It must have no" +
            " spaces and no characters other than (_) and cannot be a number or special constant.  " +
            "\n\n  Do you wish to use \"" + possibleName + "\" as the node identifier instead?";
        int returned = JOptionPane.showOptionDialog(parent, infoText, "Invalid Node identifier",
                                                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
        if (returned == 0) { // yes pressed
          ebn.updateConnNodeId(enode, possibleName);
        }
        else { // no pressed
          System.out.println("No change made to the node's expression name.");
        }
      }
    }
    catch (CoreBNNodeNotFoundException e) {
      // Either exception from updateConnNodeId shows the exception's own message in an error
      // dialog and returns false, so the caller leaves the field showing the typed text.
      JOptionPane.showMessageDialog(parent, e.getMessage(),
                                    "Could not change identifier for node. Identifiers must be unique.",
                                    JOptionPane.ERROR_MESSAGE, null);
      return false;
    }
    catch (ExtendedBNException e) {
      JOptionPane.showMessageDialog(parent, e.getMessage(),
                                    "Could not change identifier for node. Identifiers must be unique.",
                                    JOptionPane.ERROR_MESSAGE, null);
      return false;
    }
    return true;
  }

  /**
   * Each attribute is written only if hasChanged reports that its widget differs from the baseline
   * saved by saveConfig, and the same widget state is applied to every selected node. The method
   * always returns true and fires pluginModified at the end.
   */
  protected boolean applyButtonPressed() {
    //---------------------------------------------------------------------------
    // STEP 1: Set new Expression name
    String nodeFunctionName = jTextFieldFunctionName.getText().trim();
    // The first node is read before the size is checked, so the node list must be non-empty.
    ExtendedNode enode1 = (ExtendedNode) extendedNodes.get(0);
    if (extendedNodes.size() == 1 && applyFunctionName(nodeFunctionName, enode1, this.ebn, this)) {
      // The field is rewritten from the node so it shows what was actually stored, for example a
      // converted identifier the user accepted.
      jTextFieldFunctionName.setText(enode1.getConnNodeId());
    }
    //--------------------------------------------------------------------------
    // STEP 2: Apply other attributes if changed
    for (int i = 0; i < this.extendedNodes.size(); i++) {
      ExtendedNode exNode = (ExtendedNode) this.extendedNodes.get(i);
      if (this.hasChanged(jCheckBoxVisible)) {
        exNode.setVisible(this.jCheckBoxVisible.isSelected());
      }
      if (this.hasChanged(jCheckBoxInput)) {
        try {
          // check to see if message links were set up, and if so get rid of them
          if (!this.jCheckBoxInput.isSelected()) {
            List mpLinksLinks = this.model.getMessagePassingLinks();
            List removedLinks = new ArrayList();
            List removedMpLinks = new ArrayList();
            for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
              MessagePassingLinks mpLinks = (MessagePassingLinks) mpLinksLinks.get(mpli);
              List actualLinks = mpLinks.getLinks();
              for (int ali = 0; ali < actualLinks.size(); ali++) {
                MessagePassingLink mpLink = (MessagePassingLink) actualLinks.get(ali);
                // Matches links whose child end is this node in this network, that is, links
                // feeding into the node.
                if (mpLink.getChildExtendedBNId() == this.ebn.getId()
                    && mpLink.getChildExtendedNodeId() == exNode.getId()) {
                  // remove mpLink
                  mpLinks.getLinks().remove(ali);
                  // The MessagePassingLinks container is dropped from the model once it holds no
                  // links. Each index steps back one when its list shrank, to re-read the slot the
                  // next link or container slid into.
                  if (mpLinks.getLinks().isEmpty() && this.model.getMessagePassingLinks().remove(mpLinks)) {
                    mpli--;
                  }
                  ali--;
                  removedLinks.add(mpLink);
                  removedMpLinks.add(mpLinks);
                }
              }
            }
            // After the model is edited, every canvas held by the view manager drops link objects
            // that no longer have a model link behind them. The cast shows that getCanvassSet
            // yields map entries whose values are views.
            Set keys = this.view.getGraphicalViewManagerGC().getCanvassSet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
              Map.Entry entry = (Map.Entry) iter.next();
              ViewDC cView = (ViewDC) entry.getValue();
              cView.removeUnconnectedMessageParseLinkCOs();
            }
            // once the above has been done, al previous uses of the node have now been removed
            // so also need to set it an expression
            if (exNode instanceof ContinuousEN) {
              List parameters = new ArrayList();
              parameters.add("0");
              parameters.add("1000000");
              ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName, parameters);
              ((ContinuousEN) exNode).setExpression(enf);
            }
            // The NPT editor is refreshed, reloaded and re-enabled so it reflects the new
            // expression; this path needs setNPTEditorPlugin to have been called.
            this.nptEditorPlugin.updateContent();
            this.nptEditorPlugin.configureForObject();
            GUIComponent.enableChildren(this.nptEditorPlugin, true);
          }
          // Runs for both ticking and unticking. It sits inside the try, so if it throws, the
          // catch below handles it together with any failure from the cleanup above.
          exNode.setConnectableInputNode(this.jCheckBoxInput.isSelected());
        }
        catch (ExtendedBNException e) {
          // The box is flipped back so it again shows the node's previous input setting before the
          // error is reported.
          this.jCheckBoxInput.setSelected(!this.jCheckBoxInput.isSelected());
          JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot set as input node",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
      // Unlike the input path, the flag is written first and the cleanup is keyed on the node's
      // stored state. It looks for links whose parent end is this node, that is, links leaving it.
      if (this.hasChanged(jCheckBoxOutput)) {
        exNode.setConnectableOutputNode(this.jCheckBoxOutput.isSelected());
        if (!exNode.isConnectableOutputNode()) {
          // check to see if message links were set up, and if so get rid of them
          List mpLinksLinks = this.model.getMessagePassingLinks();
          List removedLinks = new ArrayList();
          List removedMpLinks = new ArrayList();
          for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
            MessagePassingLinks mpLinks = (MessagePassingLinks) mpLinksLinks.get(mpli);
            List actualLinks = mpLinks.getLinks();
            for (int ali = 0; ali < actualLinks.size(); ali++) {
              MessagePassingLink mpLink = (MessagePassingLink) actualLinks.get(ali);
              if (mpLink.getParentExtendedBNId() == this.ebn.getId()
                  && mpLink.getParentExtendedNodeId() == exNode.getId()) {
                // remove mpLink
                mpLinks.getLinks().remove(ali);
                if (mpLinks.getLinks().isEmpty() && this.model.getMessagePassingLinks().remove(mpLinks)) {
                  // Example: if the container at index 1 empties and is removed, mpli drops to 0
                  // and the loop increment brings it back to 1, where the next container now sits.
                  mpli--;
                }
                // Example: with links [A, B] where A matches, A is removed and ali goes from 0 to
                // -1, then back to 0 through the loop increment, so B, now at index 0, is checked
                // next.
                ali--;
                removedLinks.add(mpLink);
                removedMpLinks.add(mpLinks);
              }
            }
          }
          Set keys = this.view.getGraphicalViewManagerGC().getCanvassSet();
          Iterator iter = keys.iterator();
          while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            ViewDC cView = (ViewDC) entry.getValue();
            cView.removeUnconnectedMessageParseLinkCOs();
          }
        }
      }
      //now deal with dynamic discretisation
      if (allValidDDNodes()) { // all valid node types
        // Re-checked per node: ranked nodes are also ContinuousEN but never receive the simulation
        // settings.
        if (exNode instanceof ContinuousEN && !(exNode instanceof RankedEN)) {
          if (this.hasChanged(jCheckBoxDD)) {
            ContinuousEN simNode = (ContinuousEN) exNode;
            // The single-node and multi-node paths differ. One node can be given an expression
            // through the NPT editor, while with several nodes each node lacking an
            // expression-type function mode is left off and named in a message.
            if (this.extendedNodes.size() == 1) {
              if (jCheckBoxDD.isSelected()) {
                // make sure we have an expression on the ContinuousEN
                if (this.nptEditorPlugin.getCurrentNPTEditingMode() !=
                    PluginNPTEditor.EDITABLE_NODE_FUNCTION
                    && this.nptEditorPlugin.getCurrentNPTEditingMode() !=
                    PluginNPTEditor.EDITABLE_PARENT_STATE_FUNCTIONS) {
                  // Seeds a Normal expression through the NPT editor when the editor is in neither
                  // function editing mode, then tells the user what was set.
                  nptEditorPlugin.setNormalExprssion();
                  JOptionPane.showMessageDialog(this,
                      "A simulation node requires an expression defined on it.\n" +
                      "A Normal has been set automatically across the whole state range of this node.",
                      "Normal set on Simulation Node", JOptionPane.INFORMATION_MESSAGE);
                }
                simNode.setDynamicallyDiscretisable(true);
              }
              else {

                // Turning simulation off for one node also withdraws it as an input and an output,
                // removing its incoming and outgoing message-passing links along with the flags.
                if (exNode.isConnectableInputNode()) {
                  try {
                    // check to see if message links were set up, and if so get rid of them
                    List mpLinksLinks = this.model.getMessagePassingLinks();
                    List removedLinks = new ArrayList();
                    List removedMpLinks = new ArrayList();
                    for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
                      MessagePassingLinks mpLinks = (MessagePassingLinks) mpLinksLinks.get(mpli);
                      List actualLinks = mpLinks.getLinks();
                      for (int ali = 0; ali < actualLinks.size(); ali++) {
                        MessagePassingLink mpLink = (MessagePassingLink) actualLinks.get(ali);
                        if (mpLink.getChildExtendedBNId() == this.ebn.getId()
                            && mpLink.getChildExtendedNodeId() == exNode.getId()) {
                          // remove mpLink
                          mpLinks.getLinks().remove(ali);
                          if (mpLinks.getLinks().isEmpty() && this.model.getMessagePassingLinks().remove(mpLinks)) {
                            mpli--;
                          }
                          ali--;
                          removedLinks.add(mpLink);
                          removedMpLinks.add(mpLinks);
                        }
                      }
                    }
                    Set keys = this.view.getGraphicalViewManagerGC().getCanvassSet();
                    Iterator iter = keys.iterator();
                    while (iter.hasNext()) {
                      Map.Entry entry = (Map.Entry) iter.next();
                      ViewDC cView = (ViewDC) entry.getValue();
                      cView.removeUnconnectedMessageParseLinkCOs();
                    }
                    // once the above has been done, al previous uses of the node have now been removed
                    // so also need to set it an expression
                    if (exNode instanceof ContinuousEN) {
                      List parameters = new ArrayList();
                      parameters.add("0");
                      parameters.add("1000000");
                      ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName,
                          parameters);
                      ((ContinuousEN) exNode).setExpression(enf);
                    }
                    // Both flags are cleared only after the link cleanup and the new expression.
                    // Any exception in this block is caught and ignored, so a failure leaves the
                    // flags as they stood at that point.
                    simNode.setConnectableInputNode(false);
                    simNode.setDynamicallyDiscretisable(false);
                    this.nptEditorPlugin.updateContent();
                    this.nptEditorPlugin.configureForObject();
                    GUIComponent.enableChildren(this.nptEditorPlugin, true);
                  }
                  catch (Exception e) {
                  }
                }

                if (exNode.isConnectableOutputNode()) {
                  // Output is cleared first here, as in the output check-box path, and then the
                  // outgoing links are removed.
                  simNode.setConnectableOutputNode(false);
                  // check to see if message links were set up, and if so get rid of them
                  List mpLinksLinks = this.model.getMessagePassingLinks();
                  List removedLinks = new ArrayList();
                  List removedMpLinks = new ArrayList();
                  for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
                    MessagePassingLinks mpLinks = (MessagePassingLinks) mpLinksLinks.get(mpli);
                    List actualLinks = mpLinks.getLinks();
                    for (int ali = 0; ali < actualLinks.size(); ali++) {
                      MessagePassingLink mpLink = (MessagePassingLink) actualLinks.get(ali);
                      if (mpLink.getParentExtendedBNId() == this.ebn.getId()
                          && mpLink.getParentExtendedNodeId() == exNode.getId()) {
                        // remove mpLink
                        mpLinks.getLinks().remove(ali);
                        if (mpLinks.getLinks().isEmpty() && this.model.getMessagePassingLinks().remove(mpLinks)) {
                          mpli--;
                        }
                        ali--;
                        removedLinks.add(mpLink);
                        removedMpLinks.add(mpLinks);
                      }
                    }
                  }
                  Set keys = this.view.getGraphicalViewManagerGC().getCanvassSet();
                  Iterator iter = keys.iterator();
                  while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    ViewDC cView = (ViewDC) entry.getValue();
                    cView.removeUnconnectedMessageParseLinkCOs();
                  }
                }

                // Runs whether or not either cleanup ran, so simulation always ends switched off
                // on this path.
                simNode.setDynamicallyDiscretisable(false);
              }
            }
            else if (this.extendedNodes.size() > 1) {
              if (jCheckBoxDD.isSelected()) {
                // function modes 1 and 2: expression and partitioned expression
                if (exNode.getFunctionMode() != 1
                    && exNode.getFunctionMode() != 2) {
                  // Each non-qualifying node gets its own message and stays off, while the other
                  // selected nodes are still set.
                  simNode.setDynamicallyDiscretisable(false);
                  JOptionPane.showMessageDialog(this,
                                                "Simulation Nodes are only allowed on nodes with an Expression or Partitioned Expression.\n\n" +
                                                "Simulation value not set on " + exNode.getName().getShortDescription() + ".",
                                                "Simulation value not set",
                                                JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                  simNode.setDynamicallyDiscretisable(true);
                }
              }
              else {
                simNode.setDynamicallyDiscretisable(false);
              }
            }
          }
          // The threshold is written for every qualifying node even if the simulation box was not
          // changed. An empty field stores -1, the same value configureDDParameters treats as
          // unset.
          if (this.hasChanged(this.jTextFieldEntropyConvergenceThreshold)) {
            if (this.jTextFieldEntropyConvergenceThreshold.getText().equals("")) {
              ((ContinuousEN) exNode).setEntropyConvergenceThreshold(-1);
            }
            else {
              GUIComponent.validateTextFieldForNumber(this.jTextFieldEntropyConvergenceThreshold);
              Double entropy = new Double(Double.parseDouble(this.jTextFieldEntropyConvergenceThreshold.
                  getText()));
              ((ContinuousEN) exNode).setEntropyConvergenceThreshold(entropy.doubleValue());
            }
          }
        }
      }
      // A type change on a node that is an input or output switches simulation off and drops both
      // roles, together with the node's incoming and outgoing message-passing links.
      if (this.hasChanged(jComboBoxNodeType)) {
        if ((exNode.isConnectableOutputNode() || exNode.isConnectableInputNode())) {
          if (exNode instanceof ContinuousEN) {
            ContinuousEN simNode = (ContinuousEN) exNode;
            // node type has changed so deselect simulation value
            if (simNode.isDynamicallyDiscretisable() == true) {
              simNode.setDynamicallyDiscretisable(false);
            }
          }
          if (exNode.isConnectableOutputNode() || exNode.isConnectableInputNode()) {
            if (exNode.isConnectableInputNode()) {
              try {
                // check to see if message links were set up, and if so get rid of them
                List mpLinksLinks = this.model.getMessagePassingLinks();
                List removedLinks = new ArrayList();
                List removedMpLinks = new ArrayList();
                for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
                  MessagePassingLinks mpLinks = (MessagePassingLinks) mpLinksLinks.get(mpli);
                  List actualLinks = mpLinks.getLinks();
                  for (int ali = 0; ali < actualLinks.size(); ali++) {
                    MessagePassingLink mpLink = (MessagePassingLink) actualLinks.get(ali);
                    if (mpLink.getChildExtendedBNId() == this.ebn.getId()
                        && mpLink.getChildExtendedNodeId() == exNode.getId()) {
                      // remove mpLink
                      mpLinks.getLinks().remove(ali);
                      if (mpLinks.getLinks().isEmpty() && this.model.getMessagePassingLinks().remove(mpLinks)) {
                        mpli--;
                      }
                      ali--;
                      removedLinks.add(mpLink);
                      removedMpLinks.add(mpLinks);
                    }
                  }
                }
                Set keys = this.view.getGraphicalViewManagerGC().getCanvassSet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                  Map.Entry entry = (Map.Entry) iter.next();
                  ViewDC cView = (ViewDC) entry.getValue();
                  cView.removeUnconnectedMessageParseLinkCOs();
                }
                // Input is cleared only after its links are removed; exceptions here are caught
                // and ignored, as in the simulation-off path.
                exNode.setConnectableInputNode(false);
                this.nptEditorPlugin.updateContent();
                this.nptEditorPlugin.configureForObject();
                GUIComponent.enableChildren(this.nptEditorPlugin, true);
              }
              catch (Exception e) {
              }
            }
            if (exNode.isConnectableOutputNode()) {
              exNode.setConnectableOutputNode(false);
              // check to see if message links were set up, and if so get rid of them
              List mpLinksLinks = this.model.getMessagePassingLinks();
              List removedLinks = new ArrayList();
              List removedMpLinks = new ArrayList();
              for (int mpli = 0; mpli < mpLinksLinks.size(); mpli++) {
                MessagePassingLinks mpLinks = (MessagePassingLinks) mpLinksLinks.get(mpli);
                List actualLinks = mpLinks.getLinks();
                for (int ali = 0; ali < actualLinks.size(); ali++) {
                  MessagePassingLink mpLink = (MessagePassingLink) actualLinks.get(ali);
                  if (mpLink.getParentExtendedBNId() == this.ebn.getId()
                      && mpLink.getParentExtendedNodeId() == exNode.getId()) {
                    // remove mpLink
                    mpLinks.getLinks().remove(ali);
                    if (mpLinks.getLinks().isEmpty() && this.model.getMessagePassingLinks().remove(mpLinks)) {
                      mpli--;
                    }
                    ali--;
                    removedLinks.add(mpLink);
                    removedMpLinks.add(mpLinks);
                  }
                }
              }
              Set keys = this.view.getGraphicalViewManagerGC().getCanvassSet();
              Iterator iter = keys.iterator();
              while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ViewDC cView = (ViewDC) entry.getValue();
                cView.removeUnconnectedMessageParseLinkCOs();
              }
            }
          }
        }
      }
      // Applied last and only for one node. The new short description is set on a clone of the
      // current name, and that clone is what applyNodeName may install.
      if (this.extendedNodes.size() == 1 && this.hasChanged(this.jTextFieldName)) {
        NameDescription nd = (NameDescription) exNode.getName().clone();
        nd.setShortDescription(this.jTextFieldName.getText());
        if (applyNodeName(nd, exNode, this.ebn, this)) {
          jTextFieldName.setText(exNode.getName().getShortDescription());
        }

      }
    }
    this.firepluginModified();
    return true;
  }

  /**
   * True only if every node is a ContinuousEN that is not a RankedEN. It returns false at the
   * first node that fails, and an empty list yields true.
   */
  private boolean allValidDDNodes() { // filter for those that can have DD
    boolean returnValue = true;
    for (int i = 0; i < this.extendedNodes.size(); i++) {
      ExtendedNode curen = (ExtendedNode) extendedNodes.get(i);
      if (!(curen instanceof ContinuousEN) || curen instanceof RankedEN) {
        // only non-ranked ContinuousEN nodes are valid
        return false;
      }
    }
    return returnValue;
  }

  /**
   * setSelected does not fire the box's action listener, so the threshold row's visibility is not
   * updated here.
   */
  public void setSimulationCheckBox(boolean value) {
    this.jCheckBoxDD.setSelected(value);
  }

  /**
   * Returns the class chosen in the combo, not the node's current class, or null when no nodes are
   * held.
   */
  public Class getSelectedNodeType() {
    if (extendedNodes.size() > 0) {
      ExtendedNode exn = (ExtendedNode) extendedNodes.get(0);
    return ExtendedNode.getConcreteNodeType((String) jComboBoxNodeType.getSelectedItem());
    }
    return null;
  }

  /**
   * Handles type changes coming from elsewhere. The flag is raised around setSelectedItem so the
   * item listener updates the rows but does not fire the change again. The method then applies the
   * same visibility rules for the given type directly.
   */
  public void setSelectedNodeType(Class type) {
    manuallyModifyNodeType = true;
    this.jComboBoxNodeType.setSelectedItem(ExtendedNode.getConcreteNodeName(type));
    if (type.equals(IntegerIntervalEN.class) || type.equals(ContinuousIntervalEN.class)) {
      if (allValidDDNodes()) {
        jLabelDD.setVisible(true);
        jCheckBoxDD.setVisible(true);
        if (jCheckBoxDD.isSelected()) {
          jLabelEntropyConvergenceThreshold.setVisible(true);
          jTextFieldEntropyConvergenceThreshold.setVisible(true);
        }
      }
    }
    else {
      jLabelDD.setVisible(false);
      jCheckBoxDD.setVisible(false);
      jLabelEntropyConvergenceThreshold.setVisible(false);
      jTextFieldEntropyConvergenceThreshold.setVisible(false);
    }
    manuallyModifyNodeType = false;
  }

  /**
   * Listener callback: forwards the type to setSelectedNodeType and does not use the event object.
   */
  public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class type) {
    this.setSelectedNodeType(type);
  }

  public List getExtendedNodes() {
    return extendedNodes;
  }

  /**
   * Replaces the list without rebuilding the layout or reloading the widgets.
   */
  public void setExtendedNodes(List extendedNodes) {
    this.extendedNodes = extendedNodes;
  }

  /**
   * Reads only the first node, so with several qualifying nodes the check box shows that node's
   * flag; resizeContents is then called again.
   */
  void configureForDD() {
    ExtendedNode co = (ExtendedNode) this.extendedNodes.get(0);
    if (allValidDDNodes()) {
      ContinuousEN cn = (ContinuousEN) co;
      this.jLabelDD.setVisible(true);
      this.jCheckBoxDD.setVisible(true);
      this.jCheckBoxDD.setSelected(cn.isDynamicallyDiscretisable()); // display state
      configureDDParameters(cn.isDynamicallyDiscretisable());
    }
    else {
      this.jLabelDD.setVisible(false);
      this.jCheckBoxDD.setVisible(false);
      this.jLabelEntropyConvergenceThreshold.setVisible(false);
      this.jTextFieldEntropyConvergenceThreshold.setVisible(false);
    }
    this.resizeContents();
  }

  /**
   * Shows or hides the threshold row and fills the field from the first node's threshold unless it
   * is -1, in which case the field keeps its existing text. For example, a threshold of 0.01 is
   * shown as 0.01 through Double.toString.
   */
  void configureDDParameters(boolean visible) {
    ExtendedNode co = (ExtendedNode) this.extendedNodes.get(0);
    if (allValidDDNodes()) { // general checks on node
      ContinuousEN cn = (ContinuousEN) co;
      this.jLabelEntropyConvergenceThreshold.setVisible(visible);
      this.jTextFieldEntropyConvergenceThreshold.setVisible(visible);
      if (cn.getEntropyConvergenceThreshold() != -1) {
        jTextFieldEntropyConvergenceThreshold.setText(
            new Double(cn.getEntropyConvergenceThreshold()).toString());
      }
    }
  }

  /**
   * Drops the references to the node list and the network. The other methods read extendedNodes
   * without null checks, so they must not be called afterwards.
   */
  public void destroy() {
    this.extendedNodes = null;
    this.ebn = null;
  }

  public void setNPTEditorPlugin(PluginNPTEditor nptEditorPlugin) {
    this.nptEditorPlugin = nptEditorPlugin;
  }

  /**
   * Lets type-change listeners tell whether the change they are handling came from this panel's
   * combo box.
   */
  public boolean isNodeTypeChangedbyComboBox() {
    return nodeTypeChangedbyComboBox;
  }
}
