/*
 * Shows a ScannerOptionPane in a modal dialog owned by the window that contains a given component,
 * and reports whether the user saved. createDeviceUI checks the argument types and builds the
 * dialog; display fills the pane, opens it 50 pixels down and right, blocks until the pane hides
 * the dialog, then returns the pane's saved flag.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceUIDialog;
import eu.almevik.morena.Scanner;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * UI scanner dialog.
 *
 */
public class ScannerUIDialog 
		extends JDialog 
		implements DeviceUIDialog {
	/**
	 * Serial Version UID
	 */
	private static final long 
		serialVersionUID = -8255757619418987701L;

	
	Scanner
		scanner;
	
	Point
		location;
	
	/**
	 * Accepts only a Component parent and a Scanner device; any other pair, including nulls,
	 * raises an exception naming the received classes.
	 */
	public static ScannerUIDialog createDeviceUI(Object parent, Device device) throws Exception {
        if (parent instanceof Component && device instanceof Scanner)
        	return new ScannerUIDialog( (Component)parent, (Scanner)device);

        throw new Exception("Wrong argument types used in createDeviceUI(" +
        		(parent == null ? null : parent.getClass().getName()) + ", "
        		+ (device == null ? null : device.getClass().getName()));
    }
	
	
	private ScannerUIDialog(Component parent, Scanner scanner){
		super(getOwnerWindowForComponent(parent), Dialog.ModalityType.APPLICATION_MODAL);
		
		this.scanner = scanner;
		this.setTitle("Scanning options");
		// The location is kept separately and shifted in display, so the dialog opens offset from
		// its owner window.
		this.location = getOwnerWindowForComponent(parent).getLocation();
		
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	
	/**
	 * display this scanner dialog.
	 */
	public boolean display(){
		ScannerOptionPane scannerPane = new ScannerOptionPane(this);
		scannerPane.load(this.scanner);
		add(scannerPane);
		pack();
		// translate changes the stored Point itself, so each further display call opens another 50
		// pixels down and right.
		this.location.translate(50, 50);
		setLocation(this.location);
		setVisible(true);
		
		return scannerPane.isSaved();
	}
	
	
	/**
	 * Walks up the parent chain until it reaches a Window; a null component, or reaching the top
	 * of the chain, falls back to JOptionPane's shared root frame.
	 */
	private static Window getOwnerWindowForComponent(Component component){
		// find the owner window for this component
		if (component == null)
			component = JOptionPane.getRootFrame(); 
			
		if (component instanceof Window) 
			return (Window) component;
		
		return getOwnerWindowForComponent(component.getParent());
	}
}
