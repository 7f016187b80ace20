/*
 * Provides person search combo boxes and a wrapper that plugs one into the form-value interface.
 * PersonneSearch builds each row's text and the filter query; subclasses swap only the query, and
 * LocataireSearch also skips the first query. AcheteurSearch passes everything to a PersonneSearch
 * and reports the selected text with the id added.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.EleveHelper;
import org.dorbeza.feelingbetter.ui.components.FilterComboBox;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.KeyValuePair;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class Search {


    public static class AcheteurSearch implements ComponentFactory.NVMCV<String> {
    	protected PersonneSearch delegate = new PersonneSearch();
    	
    	public KeyValuePair<String> getKVP() {
    		return delegate.getSelectedItem();
    	}
    	
    	public Integer getId() {
    		return delegate.getValue();
    	}
		@Override
		public String getValue() {
			Integer idPers = delegate.getValue();
			// Example: selected item "X" with id 42 gives "X (N°42)"; with no id, only the item
			// text.
			return UIHelper.nullToString(delegate.getSelectedItem()) + (idPers == null ? "" : " (N°"+idPers+")");
		}
		@Override
		public void setValue(String o) {
			delegate.setSelectedItem(o);
		}
		@Override
		public void addPropertyChangeListener(PropertyChangeListener l) {
			delegate.addPropertyChangeListener(l);
		}
		@Override
		public void addPropertyChangeListener(String p,
				PropertyChangeListener l) {
			delegate.addPropertyChangeListener(p, l);
		}
		@Override
		public void removePropertyChangeListener(PropertyChangeListener listener) {
			delegate.removePropertyChangeListener(listener);
		}

		@Override
		public String getName() {
			return delegate.getName();
		}

		@Override
		public void setName(String name) {
			delegate.setName(name);
		}

		@Override
		public JComponent getView() {
			return delegate;
		}
    	
    }

    public static class PersonneSearch extends FilterComboBox {
        @Override
        protected String currentRowToStr(ResultSet rs) {
            try {
                // Joins columns 3 and 4 with a space; on SQL error the row reads "Erreur!" instead
                // of breaking the list.
                return rs.getString(3) +" "+ rs.getString(4);
            } catch (SQLException e) {
                UIHelper.logger.logError("", e);
                return "Erreur!";
            }
        }

        @Override
        protected QueryParams.SelectParams getResults(Object filter) {
            // A null filter is passed as a null parameter, otherwise its string form.
            return new QueryParams.SelectParams(Query.persSearch, filter==null?null:filter.toString());
        }
    }

    public static class EleveSearch extends PersonneSearch {
    	@Override
    	protected QueryParams.SelectParams getResults(Object filter) {
    		return EleveHelper.eleveSearch(filter==null?null:filter.toString());
    	}
    }
    
    public static class LocataireSearch extends PersonneSearch {
		@Override
		protected QueryParams.SelectParams getResults(Object filter) {
			// Passes the filter object itself rather than its string form.
			return new QueryParams.SelectParams(Query.locataireSrch, filter);
		}
		
		@Override
		public void initialUpdate() {
			// No query runs at construction; results load only on a later filter update.
			; // Don't perform the query yet
		}
    }

}
