package org.dorbeza.feelingbetter.ui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.dorbeza.feelingbetter.ui.Icons;

/**
 * Titled panel whose content is shown or hidden by clicking the title. It starts collapsed.
 */
@SuppressWarnings("serial")
public class CollapsiblePanel extends JPanel {

	private final JToggleButton title;

	public CollapsiblePanel(String titleText, JComponent content) {
		super(new BorderLayout());
		setOpaque(false);
		title = new JToggleButton(titleText, Icons.arrow_collapsed.menuIco());
		title.setSelectedIcon(Icons.arrow_expanded.menuIco());
		title.setHorizontalAlignment(SwingConstants.LEADING);
		title.setBorderPainted(false);
		title.setContentAreaFilled(false);
		title.setFocusPainted(false);
		// Called for clicks and for toggleSelection alike.
		title.addItemListener(e -> {
			content.setVisible(e.getStateChange() == ItemEvent.SELECTED);
			revalidate();
			repaint();
		});
		content.setVisible(false);
		add(title, BorderLayout.PAGE_START);
		add(content, BorderLayout.CENTER);
	}

	public boolean isExpanded() {
		return title.isSelected();
	}

	/** Opens the panel if it is closed, closes it otherwise. */
	public void toggleSelection() {
		title.setSelected(!title.isSelected());
	}

	/**
	 * Never taller than needed, so that in a vertical Box a closed panel does not take the space
	 * meant for glue.
	 */
	@Override
	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		d.height = getPreferredSize().height;
		return d;
	}
}
