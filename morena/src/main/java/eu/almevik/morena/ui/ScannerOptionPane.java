/*
 * Builds a form of scanner settings from a Scanner, shows it inside a parent Window, and writes
 * the chosen values back to that Scanner when OK is pressed. The constructor only prepares the
 * mode table and the grid layout, so load must be called before the pane is shown or saved. load
 * reads the scanner's functional units, modes and resolutions into combo boxes, and only for a
 * WIAScanner adds brightness and contrast sliders that are bound to text fields through
 * SliderListenerAndVerifier. okAction refuses to save while a verifier reports an out-of-range
 * value; otherwise save copies the controls into the scanner and sets the flag that isSaved
 * reports.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Scanner;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAScanner;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class ScannerOptionPane extends JPanel {
	private static final long serialVersionUID = -4839795326051637411L;

	/**
	 * Labels for the source combo box; save matches the selected string against these to choose
	 * which functional unit to set.
	 */
	private static final String 
		FU_FLATBED = "flatbed",
		FU_FEEDER = "feeder",
		FU_DEFAULT = "default";
	
	private Window
		parent;
	
	private Scanner
		scanner;
	
	/**
	 * Stays null unless load receives a WIAScanner, and every brightness and contrast step checks
	 * it before touching those controls.
	 */
	private WIAScanner
		wiaScanner;
	
	/**
	 * Set only by save, so it stays false when the dialog is cancelled or closed.
	 */
	private boolean
		saved;
	
	//components
	private Map<Integer, Mode>
		modesMap;
	
	/**
	 * Created in load, so save called before load fails on these fields.
	 */
	private JComboBox
		funitComp,
		modesComp,
		resolComp;
	
	private JCheckBox
		duplexComp;
	
	private JSlider
		brightnessComp,
		contrastComp;
	
	private JTextField
		brightnessField,
		contrastField;
	
	/**
	 * Each verifier keeps the last range check of its text field, which okAction reads before it
	 * allows a save.
	 */
	private SliderListenerAndVerifier
		brightnessVerifier,
		contrastVerifier;
	
	private JButton
		okButton,
		cancelButton;
	
	protected GridBagLayout
		layout;	
	
	/**
	 * A single constraints object reused for every add call; GridBagLayout keeps its own copy on
	 * each add, so overwriting the fields afterwards does not move components already placed.
	 */
	protected GridBagConstraints 
		constraints = new GridBagConstraints();
	
	/**
	 * layout for the scanner pane.
	 * 
	 * @param parent {@link Window} that embeds this {@link JPanel}
	 */
	public ScannerOptionPane(Window parent){
		this.parent = parent;
		this.wiaScanner = null;
		
		//modes (pixel type & bit depths)
		this.modesMap = new HashMap<Integer, Mode>();		
		// Keys are bit depths, with negative keys standing for greyscale; both -1 and 1 carry the
		// same black-and-white label, so either value from the scanner shows one entry.
		Mode mode = new Mode(-1, "Black & White (1 bit)");
		modesMap.put(-1, mode);
		
		mode = new Mode(1, "Black & White (1 bit)");
		modesMap.put(1, mode);
		
		mode = new Mode(-8, "Grayscale (8 bit)");
		modesMap.put(-8, mode);
		
		mode = new Mode(-16, "Grayscale (16 bit)");
		modesMap.put(-16, mode);
		
		mode = new Mode(8, "Color (8 bit)");
		modesMap.put(8, mode);
		
		mode = new Mode(16, "Color (16 bit)");
		modesMap.put(16, mode);
		
		
		//init layouts
		this.setLayout(this.layout = new GridBagLayout());
		this.layout.setConstraints(this, constraints);
        this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        this.constraints.insets = new Insets(2, 4, 2, 4);
        
        this.saved = false;
	}
	
	
	/**
	 * build the pane according to the given scanner.
	 * 
	 * @param scanner {@link Scanner}
	 */
	public void load(Scanner scanner){
		// Keeps the generic Scanner for the basic settings and, for a WIAScanner, a second typed
		// reference that enables the advanced controls.
		this.scanner = scanner;
		if (this.scanner instanceof WIAScanner) {
			this.wiaScanner = (WIAScanner)this.scanner;
		}
		
		// Offers only the units the scanner reports with a non-negative index; when it reports
		// neither, the single "default" entry makes save set functional unit 0.
		Vector<String> vector = new Vector<String>();
		if (this.scanner.getFlatbedFunctionalUnit() >= 0) {
		  vector.add(ScannerOptionPane.FU_FLATBED);
		}
		if (this.scanner.getFeederFunctionalUnit() >= 0) {
		  vector.add(ScannerOptionPane.FU_FEEDER);
		}
		if (vector.isEmpty()) {
		  vector.add(ScannerOptionPane.FU_DEFAULT);
		}
        this.funitComp = new JComboBox<String>(vector);
        this.duplexComp = new JCheckBox("Duplex");
        // The checkbox shows the current duplex state, but it is enabled only when
        // isDuplexSupported returns true, and save applies it only when the feeder is selected.
        this.duplexComp.setSelected(this.scanner.isDuplexEnabled());
        
		List<Integer> modes = this.scanner.getSupportedModes();
		int mode = this.scanner.getMode();
		// Mode.equals compares the value alone within this pane, so the lookup and the contains
		// check match by bit depth; for a mode of 8, the "Color (8 bit)" entry is selected. A mode
		// missing from modesMap gives null, and the combo box keeps its first entry.
		Mode selectedMode = modesMap.get(mode);
		Vector<Mode> modesVector = new Vector<Mode>();
		// Supported modes with no entry in modesMap are silently left out of the list.
		for(Integer i : modes)
			if (modesMap.get(i) != null)
				modesVector.add(modesMap.get(i));
		modesComp = new JComboBox<Mode>(modesVector);
		if (modesVector.contains(selectedMode))
			modesComp.setSelectedItem(selectedMode);
		
		List<Integer> resolutions = this.scanner.getSupportedResolutions(); 
		this.resolComp = new JComboBox<Integer>(resolutions.toArray(new Integer[resolutions.size()]));
		// The combo box is editable, so a resolution outside the supported list can still be shown
		// as the current selection.
		this.resolComp.setEditable(true);
		this.resolComp.setSelectedItem(this.scanner.getResolution());
		
		
        this.okButton = new JButton(okAction);
        this.cancelButton = new JButton(cancelAction);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 1, 10, 1));
        GridLayout buttonLayout = new GridLayout(1, 2);
        buttonLayout.setHgap(3);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        // Rows are numbered from zero and advanced after each full row: source and duplex, a blank
        // spacer, mode, resolution, then the optional WIA rows, and the buttons last.
        int row = 0;
        add(null, new JLabel("Source"), 
        		0, row, 1, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.WEST, 1, 1, true);
        add("fu", funitComp, 
        		1, row, 1, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.WEST, 100, 1, true);
        add("duplex", duplexComp, 
        		2, row++, 1, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.WEST, 100, 1, this.scanner.isDuplexSupported());
        
        add(null, new JLabel(" "), 
        		0, row++, 3, 1, 
        		GridBagConstraints.BOTH,
        		GridBagConstraints.CENTER, 1, 1, 
        		true);
        
        add(null, new JLabel("Mode"), 
        		0, row, 1, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.WEST, 1, 1, true);
        add("mode", modesComp, 
        		1, row++, 2, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.WEST, 100, 1, true);
        
        add(null, new JLabel("Resolution"), 
        		0, row, 1, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.WEST, 1, 1, true);
        add("resolution", this.resolComp, 
        		1, row++, 2, 1, 
        		GridBagConstraints.NONE, 
        		GridBagConstraints.WEST, 100, 1, true);
        
        // Only WIA scanners get the brightness and contrast rows, and each row appears only when
        // the device reports that property as a range.
        if (this.wiaScanner != null){
        	add(null, new JLabel(" "), 
            		0, row++, 3, 1, 
            		GridBagConstraints.BOTH,
            		GridBagConstraints.CENTER, 1, 1, true);
        	
        	//init WIA advanced settings (property 6154: brightness)
        	
        	SupportedPropertyValues brightness = this.wiaScanner.getPropertyValues(6154);
        	if (brightness != null && brightness.isRange()){
        		// Major ticks are placed at half the span, so labels fall at the minimum, the
        		// midpoint and the maximum; a range of -1000 to 1000 gives a span of 2000, ticks
        		// every 1000, and labels at -1000, 0 and 1000.
        		int span = brightness.getMaxValue() - brightness.getMinValue();
                this.brightnessComp = new JSlider(JSlider.HORIZONTAL, 
	        				brightness.getMinValue(),
	        				brightness.getMaxValue(),
	        				this.wiaScanner.getBrightness());
                this.brightnessField = new JTextField(4);
                this.brightnessField.setText(String.valueOf(this.brightnessComp.getValue()));
                // One object serves as both the slider's change listener and the field's verifier:
                // moving the slider rewrites the field, and typing in the field is checked against
                // the slider's limits.
                this.brightnessVerifier = new SliderListenerAndVerifier(
                		this.brightnessComp, 
                		this.brightnessField);
                this.brightnessField.setInputVerifier(brightnessVerifier);
                this.brightnessComp.addChangeListener(this.brightnessVerifier);
                this.brightnessComp.setMajorTickSpacing(span/2);
                this.brightnessComp.setPaintTicks(true);
                this.brightnessComp.setPaintLabels(true);
                	
        		add(null, new JLabel("Brightness", SwingConstants.RIGHT), 
		        		0, row++, 3, 1, 
		        		GridBagConstraints.NONE,
		        		GridBagConstraints.WEST, 1, 1, true);
        		// The slider spans columns 0 to 2 and its text field sits in column 3 of the same
        		// row; row is advanced only after the field has been added.
        		add(null, this.brightnessComp, 
		        		0, row, 3, 1, 
		        		GridBagConstraints.BOTH,
		        		GridBagConstraints.WEST, 100, 1, true);
        		add("brightness", this.brightnessField, 
		        		3, row++, 1, 1, 
		        		GridBagConstraints.NONE,
		        		GridBagConstraints.NORTH, 1, 1, true);
        	}
        	
        	// property 6155: contrast
        	SupportedPropertyValues contrast = this.wiaScanner.getPropertyValues(6155);
        	if (contrast != null && contrast.isRange()){
        		int span = contrast.getMaxValue() - contrast.getMinValue();
                this.contrastComp = new JSlider(JSlider.HORIZONTAL, 
	        			contrast.getMinValue(),
	        			contrast.getMaxValue(),
	        			this.wiaScanner.getContrast());
                this.contrastField = new JTextField(4);
                this.contrastField.setText(String.valueOf(this.contrastComp.getValue()));
                this.contrastVerifier = new SliderListenerAndVerifier(
                		this.contrastComp, 
                		this.contrastField);
                this.contrastField.setInputVerifier(contrastVerifier);
                this.contrastComp.addChangeListener(this.contrastVerifier);
                this.contrastComp.setMajorTickSpacing(span/2);
                this.contrastComp.setPaintTicks(true);
                this.contrastComp.setPaintLabels(true);
                	
        		add(null, new JLabel("Contrast", SwingConstants.RIGHT), 
		        		0, row++, 3, 1, 
		        		GridBagConstraints.NONE,
		        		GridBagConstraints.WEST, 1, 1, true);
        		add(null, this.contrastComp, 
		        		0, row, 3, 1, 
		        		GridBagConstraints.BOTH,
		        		GridBagConstraints.WEST, 100, 1, true);
        		add("contrast", this.contrastField, 
		        		3, row++, 1, 1, 
		        		GridBagConstraints.NONE,
		        		GridBagConstraints.CENTER, 1, 1, true);
        	}
        }
        
        
        // The button panel spans all four columns, so it also stretches under the column-3 text
        // fields.
        add(null, buttonPanel, 
        		0, row++, 4, 1, 
        		GridBagConstraints.NONE,
        		GridBagConstraints.CENTER, 1, 1, true);
	}
	
	
	/**
	 * set selected values to the scanner.
	 */
	public void save(){
		// The feeder is the only source that also applies the duplex checkbox; a default source
		// sets unit 0.
		String funitOption = (String)this.funitComp.getSelectedItem();
		if (funitOption.equals(ScannerOptionPane.FU_FLATBED)) {
		  this.scanner.setFunctionalUnit(this.scanner.getFlatbedFunctionalUnit());
		} else if (funitOption.equals(ScannerOptionPane.FU_FEEDER)) {
		  this.scanner.setFunctionalUnit(this.scanner.getFeederFunctionalUnit());
		  this.scanner.setDuplexEnabled(this.duplexComp.isSelected());
		} else {
		  this.scanner.setFunctionalUnit(0);
		}
		// Mode and resolution are written only when their combo boxes hold entries, so an empty
		// list leaves the scanner's current values unchanged.
		if (this.modesComp.getItemCount() > 0)
			this.scanner.setMode(((Mode)this.modesComp.getSelectedItem()).value);
		
		if (this.resolComp.getItemCount() > 0){
			this.scanner.setResolution((Integer)this.resolComp.getSelectedItem());
		}
		
		//advanced settings
		if (this.wiaScanner != null){
			// A field is non-null only when load built its slider, so properties the device does
			// not report as a range are never written.
			if (this.brightnessField != null)
				this.wiaScanner.setBrightness(Integer.parseInt(this.brightnessField.getText()));
			if (this.contrastField != null)
				this.wiaScanner.setContrast(Integer.parseInt(this.contrastField.getText()));
		}
		
		this.saved = true;		
	}
	
	
	/**
	 * add the given component to this scanner pane.
	 * 
	 * @param name {@link String} name that identify the component
	 * @param component {@link Component} to add to this scanner pane
	 * @param gridx {@link int}
	 * @param gridy {@link int}
	 * @param gridwidth {@link int}
	 * @param gridheight {@link int}
	 * @param fill {@link int}
	 * @param anchor {@link int}
	 * @param weightx {@link int}
	 * @param weighty {@link int}
	 * @param enabled {@link boolean} whether the component must be enabled
	 * 
	 * @return the added compoenent
	 * @see GridBagConstraints
	 */
	private Component add(String name, Component component,
			int gridx, int gridy, int gridwidth, int gridheight,
			int fill, int anchor, int weightx, int weighty, boolean enabled){
		// The name lets a component be found by a fixed key such as "fu" or "resolution"; labels
		// and spacers get null.
		component.setName(name);
		
		this.constraints.gridx = gridx;
		this.constraints.gridy = gridy;
		this.constraints.gridwidth = gridwidth;
		this.constraints.gridheight = gridheight;
		this.constraints.fill = fill;
		this.constraints.anchor = anchor;
		this.constraints.weightx = weightx;
		this.constraints.weighty = weighty;
		this.add(component, constraints);
		
		// Components start enabled, so only a false flag needs a call; this is how the duplex
		// checkbox is greyed out.
		if (!enabled)
			component.setEnabled(enabled);
		
		super.invalidate();
		return component;
	}
	
	
	/**
	 * @return {@link boolean} true if the settings are saved, false otherwise
	 */
	public boolean isSaved(){
		return this.saved;
	}
	
	
	/**
	 * action to accept chosen settings.
	 */
	private Action okAction = new AbstractAction("OK") {
		// When a WIA field failed its range check, this marks the failing field pink and returns
		// without saving, so the dialog stays open; brightness is checked first, so contrast is
		// blamed only when brightness is absent or correct.
		@Override
		public void actionPerformed(ActionEvent e) {
			//keep this pane open while an advanced wia setting is out of range
			if (wiaScanner != null
					&& ((brightnessVerifier != null && !brightnessVerifier.isCorrect)
						|| (contrastVerifier != null && !contrastVerifier.isCorrect))){
				if (brightnessVerifier == null || brightnessVerifier.isCorrect)
					contrastField.setBackground(Color.PINK);
				else
					brightnessField.setBackground(Color.PINK);
				return;
			}				
			// Saving happens before the window is hidden, so once setVisible(true) returns in the
			// caller, isSaved already reflects the result.
			save();
			parent.setVisible(false);
		}
	};
	
	
	/**
	 * action to reject chosen settings.
	 */
	private Action cancelAction = new AbstractAction("Cancel") {
		@Override
		public void actionPerformed(ActionEvent e) {
			parent.setVisible(false);
		}
	};
	
	
	
	/**
	 * class that manages event/verifier on advanced setting modifications 
	 * of the {@link WIAScanner}.
	 * 
	 *
	 */
    class SliderListenerAndVerifier extends InputVerifier 
    		implements ChangeListener {
    	
    	private JSlider
    		sliderComp;
    	
    	private JTextComponent
    		showComp;
    	
    	/**
    	 * Starts true and changes only when verify parses a number; unparsable text returns false
    	 * without updating this flag.
    	 */
    	private boolean
    		isCorrect;
    	
    	
    	public SliderListenerAndVerifier(JSlider sliderComp, JTextComponent showComp){
    		this.sliderComp = sliderComp;
    		this.showComp = showComp;
    		this.isCorrect = true;
    	}
    	

    	/**
    	 * Moving the slider always produces a value inside the range, so the field is reset to
    	 * white to clear any earlier error mark.
    	 */
    	@Override
    	public void stateChanged(ChangeEvent e){
    		JSlider slider = (JSlider)e.getSource();
    		this.showComp.setText(String.valueOf(slider.getValue()));
    		this.showComp.setBackground(Color.WHITE);
    	}

    	/**
    	 * Swing calls this when the text field is about to lose focus; returning false keeps the
    	 * focus in the field.
    	 */
    	@Override
    	public boolean verify(JComponent comp){
    		int value = 0;
    		JTextComponent textComp = (JTextComponent)comp;
    		
    	    try {
    	        value = Integer.parseInt(textComp.getText());
    	    } catch (NumberFormatException e) {
    	        return false;
    	    }
    	    
    	    // The check includes both limits; for a range of -1000 to 1000, 1000 passes and 1001
    	    // fails and turns the field pink. The slider itself is not moved to the typed value.
    	    this.isCorrect = (sliderComp.getMinimum() <= value && value <= sliderComp.getMaximum());
    	    if (this.isCorrect)
    	    	this.showComp.setBackground(Color.WHITE);
    	    else
    	    	this.showComp.setBackground(Color.PINK);
    	    
    	    return this.isCorrect;
    	}
    }
    
    
    /**
     * scanning mode: a bit depth value (negative for grayscale)
     * and its description.
     *
     */
    class Mode {
    
    	private int
    		value;
    	private String
    		desc;
    	
    	
    	/**
    	 * @param value bit depth of this mode, negative for grayscale
         * @param desc {@link String} description of this mode (displays on listbox)
         */
    	public Mode(int value, String desc){
    		this.value = value;
    		this.desc = desc;
    	}

    	
    	
    	
    	/**
    	 * Combines the enclosing pane's hash with the bit depth, 31 * (31 + paneHash) + value, to
    	 * match equals.
    	 */
    	@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((getOuterType() == null) ? 0 : getOuterType().hashCode());
			result = prime * result + value;
			return result;
		}




		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Mode other = (Mode) obj;
			// Modes are equal only within the same pane and with the same value; the description
			// is ignored.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (value != other.value)
				return false;
			return true;
		}




		@Override
    	public String toString(){
    		return this.desc;
    	}




		private ScannerOptionPane getOuterType() {
			return ScannerOptionPane.this;
		}
    }
}
