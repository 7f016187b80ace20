/*
 * Stand-in written for this project for jEdit's org.gjt.sp.jedit.gui.VariableGridLayout, for which
 * no Maven artifact exists (own code, not jEdit's).
 */
package org.gjt.sp.jedit.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Grid whose rows are as tall as their tallest cell and whose columns are as wide as their widest
 * cell. Components fill their cells row by row. Space above or below the preferred size is shared
 * among the rows and columns in proportion to their preferred sizes.
 */
public class VariableGridLayout implements LayoutManager2 {
	public static final int FIXED_NUM_ROWS = 1;
	public static final int FIXED_NUM_COLUMNS = 2;

	private static final int MIN = 0, PREF = 1;

	private final int mode;
	private final int size;
	private final int hgap;
	private final int vgap;
	/** Shape of the grid for the last measured or laid-out container. */
	private int rows, cols;

	public VariableGridLayout(int mode, int size) {
		this(mode, size, 0, 0);
	}

	public VariableGridLayout(int mode, int size, int hgap, int vgap) {
		if (mode != FIXED_NUM_ROWS && mode != FIXED_NUM_COLUMNS)
			throw new IllegalArgumentException("mode: " + mode);
		if (size <= 0)
			throw new IllegalArgumentException("size: " + size);
		this.mode = mode;
		this.size = size;
		this.hgap = hgap;
		this.vgap = vgap;
		updateShape(0);
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return cols;
	}

	private void updateShape(int count) {
		int other = (count + size - 1) / size;
		if (mode == FIXED_NUM_ROWS) {
			rows = size;
			cols = other;
		} else {
			rows = other;
			cols = size;
		}
	}

	/** Fills widths and heights with the largest size of the given kind in each column and row. */
	private void measure(Container parent, int kind, int[] widths, int[] heights) {
		int n = parent.getComponentCount();
		for (int i = 0; i < n; i++) {
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			Dimension d = kind == MIN ? c.getMinimumSize() : c.getPreferredSize();
			int row = i / cols, col = i % cols;
			widths[col] = Math.max(widths[col], d.width);
			heights[row] = Math.max(heights[row], d.height);
		}
	}

	private static int total(int[] sizes, int gap) {
		int sum = 0;
		for (int s : sizes)
			sum += s;
		return sizes.length == 0 ? 0 : sum + gap * (sizes.length - 1);
	}

	private Dimension layoutSize(Container parent, int kind) {
		synchronized (parent.getTreeLock()) {
			updateShape(parent.getComponentCount());
			int[] widths = new int[cols];
			int[] heights = new int[rows];
			measure(parent, kind, widths, heights);
			Insets in = parent.getInsets();
			return new Dimension(total(widths, hgap) + in.left + in.right,
					total(heights, vgap) + in.top + in.bottom);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, PREF);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, MIN);
	}

	/**
	 * Unbounded width, preferred height: in a vertical box the grid widens but does not take the
	 * height meant for glue or other components.
	 */
	@Override
	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Short.MAX_VALUE, preferredLayoutSize(parent).height);
	}

	/** Resizes sizes so that they add up to avail, keeping their proportions. */
	private static void distribute(int[] sizes, int avail) {
		if (sizes.length == 0)
			return;
		avail = Math.max(avail, 0);
		int sum = total(sizes, 0);
		int used = 0;
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = sum == 0 ? avail / sizes.length : (int) ((long) sizes[i] * avail / sum);
			used += sizes[i];
		}
		sizes[sizes.length - 1] += avail - used;
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			int n = parent.getComponentCount();
			updateShape(n);
			int[] widths = new int[cols];
			int[] heights = new int[rows];
			measure(parent, PREF, widths, heights);
			Insets in = parent.getInsets();
			distribute(widths, parent.getWidth() - in.left - in.right - hgap * (cols - 1));
			distribute(heights, parent.getHeight() - in.top - in.bottom - vgap * (rows - 1));
			int y = in.top;
			for (int row = 0; row < rows; row++) {
				int x = in.left;
				for (int col = 0; col < cols; col++) {
					int i = row * cols + col;
					if (i < n)
						parent.getComponent(i).setBounds(x, y, widths[col], heights[row]);
					x += widths[col] + hgap;
				}
				y += heights[row] + vgap;
			}
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
