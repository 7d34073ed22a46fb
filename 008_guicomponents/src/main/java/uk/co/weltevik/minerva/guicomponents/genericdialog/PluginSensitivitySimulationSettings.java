/*
 * Shows the model's simulation parameters in a settings dialog, repairs what the user typed when
 * Apply is pressed, and writes the values back into the model and into the analysis object the
 * dialog was built for. Each constructor stores the model and one analysis object, lays out its
 * rows, fills them from the model (and, for a convolution, from that object's own fields), ticks
 * local calculation, greys out the ancestor option and then calls saveConfig. The convolution
 * layout shows severity iterations and a frequency threshold in place of the iteration-limit and
 * tails rows. On apply, tails, ranked sample size, evidence tolerance, entropy convergence and
 * iteration count each fire a model event when they differ from the model, and each such change
 * also raises the static SensitivityAnalysisDialog.simulationSettingsChanged flag. Clicks on the
 * two local-calculation boxes go through actionPerformed to the multivariate analyzer's flags.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalyzer;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.util.Convolution.Convolution;

/**
 * Listens to its own two local-calculation check boxes; each label and field pair below is one
 * dialog row placed by jbInit or jbInitCon.
 */
public class PluginSensitivitySimulationSettings extends GenericDialogPluginGC implements ActionListener {
	Model model = null;
	JLabel jLabelDDTestIterationNumber = new JLabel("Maximum Number of Iterations "+DOTTEDBUFFER);
	JTextField jTextFieldDDTestIterationNumber = new JTextField();
	JTextField jTextFieldDDFreIterationNumber = new JTextField();
	JLabel jLabelDDFreThreIterationNumber = new JLabel("Simulation Convergence on Frequency "+DOTTEDBUFFER);
	JTextField jTextFieldDDFreThreIterationNumber = new JTextField();
	JLabel jLabelDDSevIterationNumber = new JLabel("Maximum Number of Iterations "+DOTTEDBUFFER);
	JTextField jTextFieldDDSevIterationNumber = new JTextField();
	JLabel jLabelDDEntropyConvergence = new JLabel("Simulation Convergence on Model"+DOTTEDBUFFER);
	JTextField jTextFieldDDEntropyConvergence = new JTextField();
	JLabel jLabelDDEvidenceTolPercent = new JLabel("Evidence Tolerance (%) "+DOTTEDBUFFER);
	JTextField jTextFieldDDEvidenceTolPercent = new JTextField();
	JLabel jLabelRankedSampleSize = new JLabel("Sample Size for Ranked Nodes "+DOTTEDBUFFER);
	JTextField jTextFieldRankedSampleSize = new JTextField();
	JLabel jLabelSimulationTails = new JLabel("Discretize Tails? "+DOTTEDBUFFER);
	JCheckBox jCheckBoxSimulationTails = new JCheckBox();
	JLabel jLabelSimulationLogging = new JLabel("Enable Simulation Logging? "+DOTTEDBUFFER);
	JCheckBox jCheckBoxSimulationLogging = new JCheckBox();
	JLabel jLabelLocalCalculation = new JLabel("Enable Local Calculation? "+DOTTEDBUFFER);
	JCheckBox jCheckBoxLocalCalculation = new JCheckBox();
	JLabel jLabelLocalCalculationAncestor = new JLabel("Enable Local Calculation with Ancestors? "+DOTTEDBUFFER);
	JCheckBox jCheckBoxLocalCalculationAncestor = new JCheckBox();
	JLabel jLabelTargetSampleSize = new JLabel("Percentage of target states "+DOTTEDBUFFER);
	JTextField jTextFieldTargetSampleSize = new JTextField();
	/**
	 * Each constructor sets one of these three analysis objects, and the other two stay null for
	 * the dialog's life.
	 */
	SensitivityAnalyser mySA;
	MultivariateAnalyzer myMA;
	Convolution con;
	// Set by the convolution constructor; con itself may still be null there before a first run.
	boolean convolutionVariant = false;
	/**
	 * jbInit must run before configureForObject so the rows exist in the dialog when they are
	 * filled; saveConfig is called last, after every field holds its loaded value.
	 */
	public PluginSensitivitySimulationSettings(Model model, SensitivityAnalyser mySA) {
		super();
		this.model = model;
		this.mySA = mySA;
		super.icon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        super.rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
		super.setTitle("Simulation Settings");
		this.jbInit();
		// JCheckBox.setSelected does not fire an ActionEvent, so the selection below never reaches
		// takeOrder; the ancestor box is therefore disabled by hand instead.
		jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);

		this.configureForObject();
		jCheckBoxLocalCalculation.setSelected(true);
		jCheckBoxLocalCalculationAncestor.setEnabled(false);


		this.saveConfig();
	}
	public PluginSensitivitySimulationSettings(Model model, MultivariateAnalyzer myMA) {
		super();
		this.model = model;
		this.myMA = myMA;
		super.icon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        super.rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
		super.setTitle("Simulation Settings");
		this.jbInit();
		jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);

		this.configureForObject();
		jCheckBoxLocalCalculation.setSelected(true);
		jCheckBoxLocalCalculationAncestor.setEnabled(false);


		this.saveConfig();
	}
	/**
	 * configureForObjectCon reads numoffreq, numofiteration and freqthre from con, so conn is
	 * dereferenced while this constructor runs.
	 */
	public PluginSensitivitySimulationSettings(Model model, Convolution conn) {
		super();
		this.model = model;
		this.con = conn;
		this.convolutionVariant = true;
		super.icon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        super.rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
		super.setTitle("Simulation Settings");
		this.jbInitCon();
		jCheckBoxLocalCalculation.addActionListener(this);
		jCheckBoxLocalCalculationAncestor.addActionListener(this);

		this.configureForObjectCon();
		jCheckBoxLocalCalculation.setSelected(true);
		jCheckBoxLocalCalculationAncestor.setEnabled(false);


		this.saveConfig();
	}
	/**
	 * Both check boxes share this handler; takeOrder reads the state of both boxes, so the event
	 * source is not needed.
	 */
	public void actionPerformed(ActionEvent e) {
		takeOrder();
	}
	// Keeps the local and local-with-ancestors calculation options mutually exclusive
	private void takeOrder() {

		// Local calculation is checked first, so it wins if both boxes are ticked; ticking it
		// disables the ancestor box and sets only Localflag.
		if (jCheckBoxLocalCalculation.isSelected()) 
		{
			myMA.Localflag = true;
			myMA.LocalAncestorflag = false;
			jCheckBoxLocalCalculationAncestor.setEnabled(false);
		}
		else if (jCheckBoxLocalCalculationAncestor.isSelected()) {
			myMA.Localflag = false;
			myMA.LocalAncestorflag = true;
			jCheckBoxLocalCalculation.setEnabled(false);
		}
		else {
			myMA.Localflag = false;
			myMA.LocalAncestorflag = false;
			jCheckBoxLocalCalculationAncestor.setEnabled(true);
			jCheckBoxLocalCalculation.setEnabled(true);
		}

	}

	public void resizeContents() {
		if(preResizeCodeProcessing() && postResizeProcessing()) {
			resizeContents();
        }
    }
    
    protected boolean isDifferent() {
		boolean toreturn = super.isDifferent();
		return (toreturn);
	}
    
    
    
	/**
	 * Repairs each field in turn: text that fails to parse, or parses negative, is replaced by
	 * that field's default, and the default is written back into the field so the dialog shows
	 * what was applied. The repaired strings are then parsed again further down, so those later
	 * parses cannot fail. Returns true in every path.
	 */
	protected boolean applyButtonPressed() {

		String rss;
		
		GUIComponent.validateTextFieldForNumber(jTextFieldRankedSampleSize);
		
		rss = jTextFieldRankedSampleSize.getText();
        try {
            // Example: "abc" throws and "-3" is negative, so both become "5".
            int tmp = Integer.parseInt(rss);
            if (tmp < 0) {
            	rss="5";
            	jTextFieldRankedSampleSize.setText(rss);
            }

        }
        catch (NumberFormatException nfe) {
        	rss="5";
        	jTextFieldRankedSampleSize.setText(rss);
        }
        String ddet;
		GUIComponent.validateTextFieldForNumber(jTextFieldDDEvidenceTolPercent);

		ddet = jTextFieldDDEvidenceTolPercent.getText();
		// Only the local copy loses its minus sign, so "-2.5" is applied as 2.5 while the field
		// still shows "-2.5"; "--2" strips to "-2", which is negative and becomes "1.0".
		if (!ddet.isEmpty() && ddet.charAt(0)=='-') {
			ddet = ddet.substring(1);
		}
        try {
            double tmp = Double.parseDouble(ddet);
            if (tmp < 0) {
            	ddet="1.0";
				jTextFieldDDEvidenceTolPercent.setText(ddet);
            }
        }
        catch (NumberFormatException nfe) {
        	ddet="1.0";
			jTextFieldDDEvidenceTolPercent.setText(ddet);
        }
        
        String ddni;
        
		// A blank field is not validated, since validation would turn it into "0"
		ddni = jTextFieldDDTestIterationNumber.getText().trim();
		// A trimmed blank reaches the parse below as "", throws, and is kept empty for the
		// default.
		if (!ddni.isEmpty()) {
			GUIComponent.validateTextFieldForNumber(jTextFieldDDTestIterationNumber);
			ddni = jTextFieldDDTestIterationNumber.getText();
		}
        try {
            int tmp = Integer.parseInt(ddni);
            if (tmp < 0) {
            	ddni="25";
            	jTextFieldDDTestIterationNumber.setText(ddni);
            }
        }
        catch (NumberFormatException nfe) {
        	// a blank field is kept for the default
        	if (!ddni.isEmpty()) {
        		ddni="25";
        		jTextFieldDDTestIterationNumber.setText(ddni);
        	}
        }
        String ddnif;
        
		// Frequency iteration count; unparsable or negative text becomes "7".
		GUIComponent.validateTextFieldForNumber(jTextFieldDDFreIterationNumber);
		
		ddnif = jTextFieldDDFreIterationNumber.getText();
        try {
            int tmp = Integer.parseInt(ddnif);
            if (tmp < 0) {
            	ddnif="7";
            	jTextFieldDDFreIterationNumber.setText(ddnif);
            }
        }
        catch (NumberFormatException nfe) {
        	ddnif="7";
        	jTextFieldDDFreIterationNumber.setText(ddnif);
        }
        String ddnifthre;
        
        // Frequency threshold, parsed as a double; unparsable or negative text becomes ".01".
        GUIComponent.validateTextFieldForNumber(jTextFieldDDFreThreIterationNumber);
        ddnifthre = jTextFieldDDFreThreIterationNumber.getText();
        try {
            double tmp = Double.parseDouble(ddnifthre);
            if (tmp < 0) {
            	ddnifthre=".01";
            	jTextFieldDDFreThreIterationNumber.setText(ddnifthre);
            }
        }
        catch (NumberFormatException nfe) {
        	ddnifthre = ".01";
        	jTextFieldDDFreThreIterationNumber.setText(ddnifthre);
        }
        String ddnis;
       
        // Severity iteration count; unparsable or negative text becomes "50".
        GUIComponent.validateTextFieldForNumber(jTextFieldDDSevIterationNumber);
       
        ddnis = jTextFieldDDSevIterationNumber.getText();
        try {
            int tmp = Integer.parseInt(ddnis);
            if (tmp < 0) {
            	ddnis="50";
            	jTextFieldDDSevIterationNumber.setText(ddnis);
            }
        }
        catch (NumberFormatException nfe) {
        	ddnis="50";
        	jTextFieldDDSevIterationNumber.setText(ddnis);
        }
		String ddec;
		GUIComponent.validateTextFieldForNumber(jTextFieldDDEntropyConvergence);

		ddec = jTextFieldDDEntropyConvergence.getText();
		// Same minus stripping as the evidence tolerance; unparsable text becomes "0.5".
		if (!ddec.isEmpty() && ddec.charAt(0)=='-') {
			ddec = ddec.substring(1);
		}
        try {
            double tmp = Double.parseDouble(ddec);
            if (tmp < 0) {
            	ddec="0.5";
				jTextFieldDDEntropyConvergence.setText(ddec);
            }
        }
        catch (NumberFormatException nfe) {
        	ddec="0.5";
			jTextFieldDDEntropyConvergence.setText(ddec);
        }
        
        
		boolean sl = jCheckBoxSimulationLogging.isSelected();
		// The convolution layout has no tails box, so the model's current value is reused; it then
		// equals the model and no DISCRETIZE_TAILS event fires.
		boolean tails = convolutionVariant ? model.isSimulationTails() : jCheckBoxSimulationTails.isSelected();
		if (tails != model.isSimulationTails()) {
			// The event carries the new value; the model's own tails setting is only stored near
			// the end of this method, after the event has fired.
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Boolean(tails));	
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.DISCRETIZE_TAILS, eventAttributes);
		}
		int newRSValue = Integer.parseInt(rss);
		if (newRSValue != model.getRankedSampleSize()) {
			// Ranked sample size is stored before its event fires, while the other values are
			// stored after theirs.
			model.setRankedSampleSize(newRSValue);	
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newRSValue));
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.RANKED_SAMPLE_SIZE_CHANGED, eventAttributes);
		}
		double newDDETValue = Double.parseDouble(ddet);
		if (newDDETValue != model.getSimulationEvidenceTolerancePercent()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newDDETValue));	
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED, eventAttributes);
		}
		// Stored even when unchanged, which leaves the model as it was.
		model.setSimulationEvidenceTolerancePercent(newDDETValue);
		double newValue = Double.parseDouble(ddec);
		if (newValue != model.getSimulationEntropyConvergenceTolerance()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Double(newValue));	
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.CONVERGENCE_THRESHOLD_CHANGED, eventAttributes);
		}
		model.setSimulationEntropyConvergenceTolerance(newValue);
		// The convolution layout hides the iteration field, so the model's count is reused and
		// compares equal, which means no NUM_ITERATIONS_CHANGED event.
		if (convolutionVariant) ddni = String.valueOf(model.getSimulationNoOfIterations());
		// A blank field is stored as -1; configureForObject turns -1 back into a blank field, so
		// "" to -1 to "" round-trips.
		if (ddni.equalsIgnoreCase("")) ddni = "-1";
		int newDDNIValue = Integer.parseInt(ddni);
		if (newDDNIValue != model.getSimulationNoOfIterations()) {
			List eventAttributes = new ArrayList();
			eventAttributes.add(new Integer(newDDNIValue));	
			SensitivityAnalysisDialog.simulationSettingsChanged = true;
			model.fireModelChangedEvent(model, ModelEvent.NUM_ITERATIONS_CHANGED, eventAttributes);
		}
		model.setSimulationNoOfIterations(newDDNIValue);
		model.setSimulationTails(tails);
		model.setSimulationLogging(sl);
		
		
		// The list is positional: entropy tolerance, evidence tolerance, logging, iterations,
		// ranked sample size, so the order of these add calls fixes what sits at each index.
		if (mySA != null) {
		mySA.SensitivitySimulationSettings.clear();
		mySA.SensitivitySimulationSettings.add(newValue);// rel sum entropy tolerance
		mySA.SensitivitySimulationSettings.add(newDDETValue);// evidence tolerance percentage
		
		mySA.SensitivitySimulationSettings.add(sl);// logging
		mySA.SensitivitySimulationSettings.add(newDDNIValue);// number of iterations
		
		mySA.SensitivitySimulationSettings.add(newRSValue);
		}
		if (convolutionVariant) {
		// Seven entries, ending in ranked sample size and then the frequency threshold, added as
		// its text rather than as a parsed number; numoffreq and numofiteration are updated
		// alongside.
		con.ConvolutionSimulationSettings.clear();
		con.ConvolutionSimulationSettings.add(newValue);// rel sum entropy tolerance
		con.ConvolutionSimulationSettings.add(newDDETValue);// evidence tolerance percentage
		con.ConvolutionSimulationSettings.add(sl);// logging
		con.ConvolutionSimulationSettings.add(Integer.parseInt(ddnif));// the number of simulation for Frequency.
		con.numoffreq = Integer.parseInt(ddnif);
		con.ConvolutionSimulationSettings.add(Integer.parseInt(ddnis));// the maximum number of simulation for Severity.
		con.numofiteration = Integer.parseInt(ddnis);
		con.ConvolutionSimulationSettings.add(newRSValue);
		con.ConvolutionSimulationSettings.add(ddnifthre);
		}
		// The flag of the analysis this dialog serves is raised on every apply, even when no value
		// changed.
		if (convolutionVariant) con.simulationSettingsChanged = true;
		if (mySA != null) mySA.simulationSettingsChanged = true;
		return true;
	}
	
	/**
	 * Fills the non-convolution rows from the model only; an iteration count of -1 is shown as a
	 * blank field, matching the blank-to-minus-one mapping on apply.
	 */
	public void configureForObject() {
		String rss = String.valueOf(model.getRankedSampleSize());
    	
		String ddet = String.valueOf(model.getSimulationEvidenceTolerancePercent());
        String ddec = String.valueOf(model.getSimulationEntropyConvergenceTolerance());
        String ddni = String.valueOf(model.getSimulationNoOfIterations());
        boolean sl = model.isSimulationLogging();
        boolean tails = model.isSimulationTails();
		jTextFieldDDEvidenceTolPercent.setText(ddet);
        jTextFieldDDEntropyConvergence.setText(ddec);
        jTextFieldRankedSampleSize.setText(rss);
        jCheckBoxSimulationTails.setSelected(tails);
        if (ddni.equalsIgnoreCase("-1")) ddni = "";
        jTextFieldDDTestIterationNumber.setText(ddni);
        jCheckBoxSimulationLogging.setSelected(sl);
        
	}
	/**
	 * Shared rows come from the model, while the frequency count, severity count and frequency
	 * threshold come from the convolution object's fields.
	 */
	public void configureForObjectCon() {
		String rss = String.valueOf(model.getRankedSampleSize());
		
		String ddet = String.valueOf(model.getSimulationEvidenceTolerancePercent());
	    String ddec = String.valueOf(model.getSimulationEntropyConvergenceTolerance());
	    int ddnf = con.numoffreq;
	    int ddns = con.numofiteration;
	    double ddnfthre = con.freqthre;
	 
	    boolean sl = model.isSimulationLogging();
		jTextFieldDDEvidenceTolPercent.setText(ddet);
	    jTextFieldDDEntropyConvergence.setText(ddec);
	    jTextFieldRankedSampleSize.setText(rss);
	  
	    jTextFieldDDFreIterationNumber.setText(String.valueOf(ddnf));
	    jTextFieldDDSevIterationNumber.setText(String.valueOf(ddns));
        jTextFieldDDFreThreIterationNumber.setText(String.valueOf(ddnfthre));
	    jCheckBoxSimulationLogging.setSelected(sl);
	    
	}
	/**
	 * Rows stack from a top of 30, moving down by TOGGLE_BUTTON_SIZE+BUFFER each time. Fields that
	 * apply parses as doubles are filtered with true, true, and fields parsed as ints with false,
	 * false.
	 */
	public void jbInit() {
		super.jbInit();
		int nexttop = 30;
		GenericDialogPluginGC.setUpLabel(this, jLabelDDTestIterationNumber, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDTestIterationNumber, nexttop);
		jTextFieldDDTestIterationNumber.setToolTipText("Maximum Number of Simulation iterations. (Leave blank for default)");
		filterTextFieldNumerically(jTextFieldDDTestIterationNumber, false, false);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelDDEntropyConvergence, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEntropyConvergence, nexttop);
		jTextFieldDDEntropyConvergence.setToolTipText("Tolerance for determining if the relative sum entropy is converging.");
		filterTextFieldNumerically(jTextFieldDDEntropyConvergence, true, true);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		
		GenericDialogPluginGC.setUpLabel(this, jLabelDDEvidenceTolPercent, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEvidenceTolPercent, nexttop);
		jTextFieldDDEvidenceTolPercent.setToolTipText("Percentage tolerance for simulation evidence");
        filterTextFieldNumerically(jTextFieldDDEvidenceTolPercent, true, true);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelRankedSampleSize, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRankedSampleSize, nexttop);
    	jTextFieldRankedSampleSize.setToolTipText("Number of samples for ranked nodes");
    	filterTextFieldNumerically(jTextFieldRankedSampleSize, false, false);
		nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelSimulationTails, nexttop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxSimulationTails);
		// The tails box sits BUFFER to the right of its label, as a square of TOGGLE_BUTTON_SIZE
		// on the same row.
		jCheckBoxSimulationTails.reshape(getRight(jLabelSimulationTails)+BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
	}
	/**
	 * Same stacking as jbInit, with severity iterations and frequency threshold first and no tails
	 * row.
	 */
	public void jbInitCon() {
		super.jbInit();
		int nexttop = 30;
		GenericDialogPluginGC.setUpLabel(this, jLabelDDSevIterationNumber, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDSevIterationNumber, nexttop);
		jTextFieldDDSevIterationNumber.setToolTipText("Maximum Number of Simulation iterations. (Suggest for default value)");
		filterTextFieldNumerically(jTextFieldDDSevIterationNumber, false, false);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		
		GenericDialogPluginGC.setUpLabel(this, jLabelDDFreThreIterationNumber,nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDFreThreIterationNumber,nexttop);
		jTextFieldDDFreThreIterationNumber.setToolTipText("Simulation Stopping rule for Frequency node. (Suggest for default value)");
		filterTextFieldNumerically(jTextFieldDDFreThreIterationNumber, true, true);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		
		GenericDialogPluginGC.setUpLabel(this, jLabelDDEntropyConvergence, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEntropyConvergence, nexttop);
		jTextFieldDDEntropyConvergence.setToolTipText("Tolerance for determining if the relative sum entropy is converging.");
		filterTextFieldNumerically(jTextFieldDDEntropyConvergence, true, true);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		
		GenericDialogPluginGC.setUpLabel(this, jLabelDDEvidenceTolPercent, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEvidenceTolPercent, nexttop);
		jTextFieldDDEvidenceTolPercent.setToolTipText("Percentage tolerance for simulation evidence");
        filterTextFieldNumerically(jTextFieldDDEvidenceTolPercent, true, true);
		nexttop+=TOGGLE_BUTTON_SIZE+BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelRankedSampleSize, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRankedSampleSize, nexttop);
    	jTextFieldRankedSampleSize.setToolTipText("Number of samples for ranked nodes");
    	filterTextFieldNumerically(jTextFieldRankedSampleSize, false, false);
		nexttop += TOGGLE_BUTTON_SIZE+BUFFER;
	}
	
	/**
	 * Only the model reference is released; apply and the configure methods dereference the model,
	 * so they must not run after this.
	 */
	public void destroy() {
		model = null;
	}
	
}
