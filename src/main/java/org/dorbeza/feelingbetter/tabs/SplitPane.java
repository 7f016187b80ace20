/*
 * Contract for detail panes: expose the split, set its left side, select a details tab by title,
 * and expand it for one item or collapse it.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Component;

import javax.swing.JSplitPane;

import org.dorbeza.feelingbetter.model.AutoGenIF;

/*******************************************************************************************************************************
 * 
 * Details views to add to MasterDetailsTabs
 *
 */
public interface SplitPane<AG extends AutoGenIF> {

	/**
	 * Matches the title that ProfDetails gives its edit tab, including the leading space.
	 */
	static final String EDIT_TAB_TITLE = " Éditer";

	JSplitPane getSplit();

	void setLeftComponent(final Component comp);

	void select(final String title);

	void expandDetails(final AG ag);

	void collapseDetails();

}
