/*
 * An editable combo box whose list is the result of a database query filtered by the text typed
 * into its editor. Each edit restarts a one-shot timer; when the timer fires, filter() reads the
 * editor text and setFilter asks the subclass, through getResults, for query parameters, which are
 * submitted with this box as consumer. consume then loads the returned ResultSet into the model
 * and opens the popup only when rows came back. Choosing an item writes its text back through the
 * editor's setItem, and the selectionChanged flag keeps that write from starting a new query.
 * Subclasses supply the query (getResults) and the row text (currentRowToStr).
 */
package org.dorbeza.feelingbetter.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.JTextComponent;

import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.model.PersonneHelper;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.KeyValuePair;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.dorbeza.feelingbetter.ui.generic.UserInputFields;

@SuppressWarnings("serial")
public abstract class FilterComboBox extends ComponentFactory.KVJComboBox<String> implements QueryConsumer.SelectConsumer, ComponentFactory.InitialUpdate, UserInputFields.UserInput, ComponentListener, FocusListener {
	/**
	 * Pause after the last edit before the query runs; edits closer together than this produce
	 * only one query.
	 */
	private static final int INPUT_MAX_DELAY_MILLIS = 500;
	protected static final Color EDITING = Color.BLACK;
	protected static final Color INVALID_SELECTION = UIHelper.mediumColor(Color.YELLOW, Color.MAGENTA);
	protected static final Color VALID_SELECTION = UIHelper.mediumColor(Color.GREEN, Color.GRAY);
	
	protected ResultSetComboBoxModel rscbm;
	protected String name = null;
	protected boolean selectionChanged = false;
	/**
	 * Each document change calls restart, so typing "abc" quickly yields a single filter() call
	 * for "abc", 500 ms after the last key.
	 */
	protected Timer timer = new Timer(INPUT_MAX_DELAY_MILLIS, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			filter();
		}
	}){// fires once per restart
		@Override
		public boolean isRepeats(){
			return false;
		}
	};
	
	public FilterComboBox(){		
		// The model starts without a result set until the first consume; each row's text comes
		// from the subclass's currentRowToStr.
		rscbm = new ResultSetComboBoxModel(null,false){
			protected String currentRowToString(ResultSet rset){
				return FilterComboBox.this.currentRowToStr(rset);
			}
		};
		super.setModel(rscbm);
		super.setForeground(EDITING);// Color when editing
		// List cells take the combo box's current foreground instead of the look-and-feel default.
		super.setRenderer(new DefaultListCellRenderer(){
			public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				c.setForeground(FilterComboBox.this.getForeground()); //change color after selecting
				return c;
			}  
		});
		// The editor is installed before the focus listener is attached below, because that
		// listener goes on this editor's text field.
		super.setEditor(new FilterComboBoxEditor());
		super.setEditable(true);
		
		// On a selection change to a KeyValuePair, the editor text is selected so that the next
		// keystroke replaces it.
		super.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					Object selectedItem = getSelectedItem();
					if ("comboBoxEdited".equals(event.getActionCommand()))
						UIHelper.logger.log(getName()+" edited: "+selectedItem);
					else if ("comboBoxChanged".equals(event.getActionCommand())){
						UIHelper.logger.log(getName()+" changed: "+selectedItem);						
						if (selectedItem instanceof KeyValuePair)
							selectText();
					}
				}
			}
		);
		super.addComponentListener(this);
		// Focus goes to the editor's text field when the box is editable, which it is after
		// setEditable(true) above.
		if (isEditable())
			super.getEditor().getEditorComponent().addFocusListener(this);
		else
			super.addFocusListener(this);
		
		putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
	}
	
	public KeyValuePair<String> getSelectedItem(){
		return rscbm.getSelectedItem();
	}
	
	@Override
	public String getName(){
		// An explicitly set name takes precedence; otherwise the model's name is used.
		return name!=null ? name : rscbm.getName();
	}
	@Override
	public void setName(String name){
		this.name = name;
	}
	@Override
	public ComboBoxModel<KeyValuePair<String>> getModel(){
		return super.getModel();
	}
	@Override
	public void componentResized(ComponentEvent e) {}	

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentHidden(ComponentEvent e) {
		UIHelper.logger.log("In "+getName()+": Component Hidden");
	}

	@Override
	public void componentShown(ComponentEvent e) {
		UIHelper.logger.log("In "+getName()+": Component Shown");
	}
	
	@Override
	public void focusGained(FocusEvent e){
		selectText();
	}
	@Override
	public void focusLost(FocusEvent e) {};

	public void filter(){
		Component c = super.getEditor().getEditorComponent();

		// createEditorComponent always returns a JTextField, so the else branch only logs.
		if (c instanceof JTextField){
			String text = ((JTextField)c).getText();
			setFilter(text);
		}
		else
			UIHelper.logger.logError("Unexpected FilterComboBox editor class: "+c.getClass(), null);
	}
	protected abstract String currentRowToStr(ResultSet rset);
	protected abstract QueryParams.SelectParams getResults(Object filter);	
	public void setFilter(Object filter){
		System.out.println("In "+getName()+": Setting filter: "+filter);
		// Each call builds fresh parameters and submits them with this box as consumer; the rows
		// arrive later in consume.
		getResults(filter).submit(this);
	}	
	@Override
	public boolean consume(QueryParams<ResultSet> submitted,ResultSet result, Exception e) {
    	// On error the previous rows stay in the model and false is returned.
    	if (e!=null)
    		return false;
    	
		rscbm.setResultSet(result);
		boolean showPopup = rscbm.getSize()>0;
		// The popup is toggled only when the box is on screen and its state differs, e.g. open on
		// 3 rows, closed on 0.
		if (isShowing() && isPopupVisible()!=showPopup)
			super.setPopupVisible(showPopup);
    	return true;
	}

    public void setValue(Integer id){
    	UIHelper.logger.log("setValue "+id);
    	// A null id clears the selection; otherwise the pair's text is the name looked up for that
    	// id.
    	setSelectedItem(id==null?null:new KeyValuePair<String>(id, PersonneHelper.getNameFromId(id)));
	}
    
	@Override
    public void initialUpdate() {
		filter();
    }
    public <E extends AutoGenIF> E getSelectedObject(ObjectPool.Factory<E> f){
    	// An index of -1 means nothing is selected and yields null; otherwise the model builds the
    	// object for that row through the factory.
    	return getSelectedIndex()<0?null:rscbm.getObjectAt(getSelectedIndex(),f);
    }
    // select all text in the filterable editor field
	public void selectText(){
		((JTextComponent)getEditor().getEditorComponent()).selectAll();
	}
	
	private class FilterComboBoxEditor extends BasicComboBoxEditor {
		protected FilterComboBoxEditor() {
			super();
		}
		protected JTextField createEditorComponent() {			
			final JTextField newEditor = new JTextField(){			
				// Setting identical text would still fire remove and insert events, which would
				// restart the timer and run the query again.
				public void setText(String s){
					if ( getText().equals(s) ) { return; }//no need
					super.setText(s);
				}
				public void setBorder(Border b){
					// Look-and-feel borders are dropped, so the field has no border unless one is
					// set explicitly.
					if (b instanceof BasicComboBoxEditor.UIResource)
						return;//Behave like an empty border
					super.setBorder(b);
				}
				/*
				 * Swallow the IllegalArgumentException that getSelectedText may throw
				 */
				public String getSelectedText(){
					try {
						return super.getSelectedText();
					} catch (IllegalArgumentException e){
						UIHelper.logger.logWarning("Ignored IAE", null);
					}
					return null;
				}
			}; 
			newEditor.getDocument().addDocumentListener(new DocumentListener(){
				@Override
				public void removeUpdate(DocumentEvent e) { updateState(); }
				@Override
				public void insertUpdate(DocumentEvent e) { updateState(); }
				@Override
				public void changedUpdate(DocumentEvent e) { updateState(); }
				private void updateState(){
					// Any change resets the text color to EDITING until setItem recolors it.
					newEditor.setForeground(EDITING);
					// Changes made inside setItem do not restart the timer, so programmatic text
					// never triggers a query.
					if (!selectionChanged) 
						timer.restart();
					else
						UIHelper.logger.log("Ignored selectionChanged input");
				}
			});
			int condition = WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
			newEditor.addKeyListener(new KeyAdapter(){
				public void keyTyped(KeyEvent e){
					if (e.getKeyCode()==KeyEvent.VK_ENTER){
						System.err.println("FCBE.KeyTypedEnter");
						if (getItemCount()>0)
							setSelectedIndex(0);
					}
				}
			});
			// Enter picks the first row of the current result, e.g. typing "Dup" and pressing
			// Enter selects the top match.
			newEditor.getInputMap(condition).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"enter");
			newEditor.getActionMap().put("enter",
				new AbstractAction(){
					public void actionPerformed(ActionEvent e){
						System.err.println("FCB.EnterAction");
						if (getItemCount()>0)
							setSelectedIndex(0);
					}
				}
			);
			
			return newEditor;
		}
		
		@Override
	    public void setItem(Object anObject){
			// While the model is replacing its rows, the editor ignores the item so the typed text
			// is not overwritten.
			if (rscbm.isStructureChange()){
				UIHelper.logger.log(getName()+"Editor: Ignoring "+anObject);
				return;
			}
			// The flag is raised only around super.setItem so that the resulting document events
			// skip the timer.
			selectionChanged = true;
			super.setItem(anObject);
			// Pairs with a non-null id are shown in the valid color; anything else, including null
			// or plain text, is shown in the invalid color.
			editor.setForeground(anObject instanceof KeyValuePair && ((KeyValuePair<?>)anObject).id!=null?VALID_SELECTION:INVALID_SELECTION);
			selectionChanged = false;
		}
	}
}
