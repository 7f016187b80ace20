/*
 * Describes one column of a table: its Col, SQL type, optional length, ENUM values and referenced
 * table, plus flags for primary key, auto-increment, mandatory and user input. Lookups go through
 * fromCol over a list of columns. getDefaultComponent chooses the UI component used to edit the
 * column, testing in turn the flags, the referenced table name, ENUM values and the type's own
 * default. Any runtime failure while choosing is logged and gives null.
 */
package org.dorbeza.feelingbetter.io.db;

import java.util.Iterator;
import java.util.List;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.DataTypes;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.specific.Search;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Any information provided by a column of a row of the database.
 * 
 *
 */
public class Column {
    
    protected TableView parent;
    protected Col col;
    protected DataTypes type;
    protected Integer length;
    protected List<String> values;
    protected String foreignKey; // if not null, name of the table being referenced
    protected boolean isPrimary;
    protected boolean isAutoIncrement;
    protected boolean isMandatory;
    protected boolean isUserInput;
    
    /**
     * Leaves length, values and foreignKey null, so a column built this way is never foreign. An
     * ENUM column needs the other constructor, since getDefaultComponentImpl calls values.toArray.
     */
    public Column(TableView parent, Col col, DataTypes type, boolean isPrimary, boolean isAutoIncrement, boolean isMandatory, boolean isUserInput){
        this.parent = parent;
        this.col = col;
        this.type = type;
        this.isPrimary = isPrimary;
        this.isAutoIncrement = isAutoIncrement;
        this.isMandatory = isMandatory;
        this.isUserInput = isUserInput;
    }
    
    public Column(TableView parent, Col col, DataTypes type, Integer length /*size*/, List<String> values /* for ENUM */, String foreignKey, boolean isPrimary, boolean isAutoIncrement, boolean isMandatory, boolean isUserInput){
        this.parent = parent;
        this.col = col;
        this.type = type;
        this.length = length;
        this.values = values;
        this.foreignKey = foreignKey;
        this.isPrimary = isPrimary;
        this.isAutoIncrement = isAutoIncrement;
        this.isMandatory = isMandatory;
        this.isUserInput = isUserInput;
    }
    
    /**
     * @return <code>Col.name</code> with no alias
     */
    public String getName() {
        return col.name();
    }
    
    /**
     * @return <code>Col.getUserFriendly</code>
     */
    public String getUserFriendly() {
        return col.getUserFriendly();
    }
    
    /**
     * @return the table to which this Column belongs
     */
    public TableView getParent() {
        return parent;
    }
    
    public Col getCol() {
        return col;
    }
    
    public DataTypes getType() {
        return type;
    }
    
    public Integer getLength() {
        return length;
    }
    
    /**
     * @return null if type isn't ENUM (aka can only have on of a list of chosen values)
     */
    public List<String> getValues() {
        return values;
    }
    
    /**
     * @return null if this column isn't a foreign key
     */
    public String getForeignKey() {
        return foreignKey;
    }
    
    /**
     * @return true iff this is a foreign key
     */
    public boolean isForeign() {
        if (foreignKey != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isPrimary() {
        return isPrimary;
    }
    
    public boolean isAutoIncrement() {
        return isAutoIncrement;
    }
    
    public boolean isMandatory() {
        return isMandatory;
    }
    
    public boolean isUserInput() {
        return isUserInput;
    }
    
    @Override
    public String toString() {
        // Qualifies the column name with the parent's name, in the form "<table>.nom".
        return getParent().name() + "." + getName();
    }
    
    public static Column fromCol(Col col, List<Column> columns) {
        // Linear search comparing Col by identity; returns the first match.
        for (Column c : columns) if (c.getCol() == col) return c;
        return null; // not found
    }
    
    /**
     * Callers must handle a null result: any RuntimeException, including the
     * IllegalArgumentException thrown for a column with no type, is logged here and turned into
     * null.
     */
    public ComponentFactory.NVM<?> getDefaultComponent() {
        String endMsg = " for TableView." + parent + ", Col." + col
            + ", Datatypes." + type;
        
        try {
            ComponentFactory.NVM<?> res = getDefaultComponentImpl();
            String simpleName = UIHelper.getClassName(res);
        
            if (FeelingBetter.DEBUG) UIHelper.logger.log("Getting default " + simpleName + endMsg);
            return res;
        } catch (RuntimeException e) {
            UIHelper.logger.logError("Could not get default" + endMsg, e);
            return null;
        }
    }
    
    /**
     * The order of checks decides the result. Auto-increment wins over everything, even a foreign
     * key. Non-input columns come next and get a label, before foreign keys are considered.
     */
    private ComponentFactory.NVM<?> getDefaultComponentImpl() {
        // resolve context
        if (isAutoIncrement()) { // let's make it obvious that it's created automatically
            return new ComponentFactory.SimpleNVMC<>();
        }
        if (!isUserInput()) {
            return new ComponentFactory.VJLabel<>();
        }
        if (isForeign()) {
            // Switches on the referenced table name; names not listed fall through to
            // defaultQueryComboBox.
            switch (foreignKey) {
            case "ProduitDesc":
                return new QueryComboBox(new QueryParams.SelectParams(Query.produitsValides), TableView.produit_desc, !isMandatory(), 0, 2, 3, 4);
                
            case "Eleve":
                return new Search.EleveSearch();
            case "Personne":
                return new Search.PersonneSearch();
            case "Locataire":
                return new Search.LocataireSearch();
            case "Stage":
                return ComponentFactory.getStageField(this);
            
            case "Cours":
                return new QueryComboBox(true, Query.coursS, 5);
            case "Professeur":
                return new QueryComboBox(false, Query.professeurS, 1, 2, 3);
            
            case "Devis":
            case "Facture":
                // Devis and Facture references get the same component as auto-increment columns.
                return new ComponentFactory.SimpleNVMC<>();
            }
            // If the generic combo box cannot be built, the empty catch lets a foreign column fall
            // through to the ENUM and type-based choices below.
            try {
                // attempt classic generation
                return ComponentFactory.defaultQueryComboBox(this);
            } catch (IllegalArgumentException iae) {
            }
        }
        
        // jours is excluded even when its type is ENUM, so it gets the type's own component
        // instead of a plain combo box.
        if (col != Col.jours && type == DataTypes.ENUM) { // works for enums
            return new ComponentFactory.VJComboBox<>(values.toArray(new String[] {}));
            
        } else if (type != null) { // works for any other db-specific types
            
            // returns null if no such component exists
            ComponentFactory.NVM<?> res = type.getDefaultComponent(!isMandatory(), length, parent, col, null, UIHelper.get() == null ? null : UIHelper.get().getMainWindow());
            // A missing component is logged and replaced, so this branch never returns null.
            if (res == null) {
                UIHelper.logger.logWarning(String.format("Component not found for (%s,%d,TableView.%s,Col.%s,%s)", !isMandatory(), length, parent, col, null), null);
                res = new ComponentFactory.SimpleNVMC<>();
            }
            return res;
        }
        
        // otherwise the column has no type
        throw new IllegalArgumentException();
    }
}
