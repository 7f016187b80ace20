package org.dorbeza.feelingbetter.ui.components.specific;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.DevisFactureHelper;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.model.autogen.Devis;
import org.dorbeza.feelingbetter.model.autogen.Facture;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Une combobox qui représente une liste de devis ou de factures, et qui met à jour un formulaire en fonction de ce choix
 *
 */
class DFComboBox<T extends AutoGenIF> extends QueryComboBox {

	protected DevisFactureHelper.DF df;
	protected TableForm<T> thisForm;
	protected ObjectPool.Factory<T> factory;
	/**
	 * Set while the listener pushes a selection into the form. While it is set, value events and
	 * setValue calls are dropped, which stops form updates from looping back into the box.
	 */
	protected boolean ignore = false;

	@SuppressWarnings("unchecked")
	public DFComboBox(DevisFactureHelper.DF _df, TableForm<T> form) {
		super(true, _df == DevisFactureHelper.DF.Devis ? Query.devisPersYear
				: Query.facturePersYear, 3);
		df = _df;
		getModel().setNullText("--- Nouv. " + df + " ---");
		// Cast through the raw type. The caller must pair Devis with a Devis form and Facture with
		// a Facture form.
		factory = df == DevisFactureHelper.DF.Devis ? (ObjectPool.Factory<T>) (ObjectPool.Factory) Devis.factory
				: (ObjectPool.Factory<T>) (ObjectPool.Factory) Facture.factory;
		thisForm = form;
		addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (ignore) return;
				T t = getSelectedObject(factory);
				if (t == null) {
					// si pas de sélection
					if (getSelectedIndex() > 0) //on évite de le dire au démarrage de l'appli
						JOptionPane
								.showMessageDialog(
										DFComboBox.this,
										"Impossible de récupérer les informations.\nAvez vous effectué une sélection?");
					return;
				}
				UIHelper.logger.logWarning("Selected object in DFComboBox: "+t, null);
				// The form loads the chosen document; the none entry is a new, empty one, which the
				// next save creates.
				ignore = true;
				thisForm.setToUpdate(t);
				ignore = false;
			}
		});
	}
	@Override
	public void setValue(Integer id) {
		if(ignore) return;
		super.setValue(id);
	}

	@Override
	public void initialUpdate() {
		listen();
	}
}
