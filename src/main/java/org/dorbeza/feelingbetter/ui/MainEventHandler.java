/*
 * Listens to the main frame and its tab pane. A tab change tells the outgoing Tab it was
 * deselected and the incoming one it was selected. A frame resize stores the window size in
 * Config, at most once every 300 ms and only while the frame is in its normal state. The other
 * listener methods do nothing.
 */
package org.dorbeza.feelingbetter.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.ui.generic.Tab;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Catches events for every window in the UI (1 instance)
 */
public class MainEventHandler extends MouseInputAdapter implements ActionListener, KeyListener, ChangeListener, ComponentListener {
	UIHelper helper;	
	
	public MainEventHandler(UIHelper helper){
		this.helper = helper;
	}
	/**
	 * Tab notified by the previous change; null when the selected component was not a Tab, so
	 * nothing gets deselected on the next change.
	 */
	private Tab lastSelected = null;
	@Override
	public void stateChanged(ChangeEvent e) {
		JTabbedPane tp = (JTabbedPane) e.getSource();
		if(lastSelected != null) lastSelected.deselect();
		if( ! (tp.getSelectedComponent() instanceof Tab)) lastSelected = null;
		else lastSelected = (Tab) tp.getSelectedComponent();

		if(lastSelected != null) lastSelected.select();
	}
	@Override
	public void componentShown(ComponentEvent e) {
	}
	@Override
	public void componentHidden(ComponentEvent e) {
	}
	@Override
	public void componentMoved(ComponentEvent e) {
	}
	long lastHandledResizeEvent = 0;
	@Override
	public void componentResized(ComponentEvent e) {
		// Maximised or iconified sizes are not stored, so the saved size stays the one of the
		// normal window.
		if( ((JFrame)helper.getMainWindow()).getExtendedState() != JFrame.NORMAL) return;

		// Throttle: a burst of resize events during a drag writes the size only when more than 300
		// ms have passed since the last write.
		if(System.currentTimeMillis() - lastHandledResizeEvent > 300){
			lastHandledResizeEvent = System.currentTimeMillis();
			if(lastHandledResizeEvent != 0){
				Config.put(Config.C.mwWidth, helper.getMainWindow().getWidth()+"");
				Config.put(Config.C.mwHeight, helper.getMainWindow().getHeight()+"");
			}
		}
	}
	@Override
	public void keyTyped(KeyEvent e) {
	}
	@Override
	public void keyPressed(KeyEvent e) {
	}
	@Override
	public void keyReleased(KeyEvent e) {
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
}
