/*
 * Keeps a Swing list of the presences for one course instance in step with the database.
 * loadPresencesFromDB submits a select whose rows arrive later in consume, which rebuilds the
 * list. add appends an unsaved presence and, if it has no purchase, submits a lookup whose answer
 * consume fills in. The waiting counter and isInSync flag tie these paths together: savePresences
 * refuses to write while lookups are pending, and tableChanged reloads only when nothing is
 * unsaved.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JOptionPane;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.PresenceHelper;
import org.dorbeza.feelingbetter.model.autogen.Achat;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.model.autogen.Presence;
import org.dorbeza.feelingbetter.model.autogen.ProduitDesc;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class PresenceListModel extends AbstractListModel<Presence> implements QueryConsumer.SelectConsumer, TableView.QueryTableListener {

    protected ArrayList<Presence> delegate = new ArrayList<Presence>();

    /**
     * False while added presences are waiting to be committed
     */
    protected boolean isInSync = true;
    
    /**
     * Course and instance of the last load request, reused by tableChanged reloads and by
     * savePresences as the values of every inserted row.
     */
    Integer idCours;
    Date instance;

    /**
     * Number of submitted queries whose answer has not arrived yet
     */
    protected int waiting = 0;
    
    public PresenceListModel() {
        TableView.presence.addQueryTableListener(this);
    }

    public int getSize() {
        return delegate.size();
    }

    public Presence getElementAt(int index) {
        return delegate.get(index);
    }
    
    public void add(Presence presence) {
        // Cleared before the checks, so a rejected or duplicate presence still marks the list
        // unsynced.
        isInSync = false;
        if (presence.id_eleve == null) {
            throw new IllegalArgumentException("Null Eleve in Presence");
        }
        // One presence per student: a second presence with the same id_eleve is ignored.
        if (indexOf(presence.id_eleve) >= 0) return;
        UIHelper.logger.log("Adding " + presence);
        addElement(presence);
        // Only presences without a purchase get a lookup, and waiting counts its answer until
        // consume runs.
        if (presence.id_achat == null) {
        	waiting++;
	        QueryParams.SelectParams p = new QueryParams.SelectParams(PresenceHelper.forfaitForCoursInstanceStrict, 
	        		presence.id_cours, presence.instance, presence.id_eleve);
	        p.submit(this);
        }
    }

    protected void addElement(Presence element) {
            int index = delegate.size();
            delegate.add(element);
            fireIntervalAdded(this, index, index);
    }

    protected boolean removeElement(Presence obj) {
    	// The index is read before removal so the event reports the position the element had; both
    	// calls match by equals and act on the first match.
    	int index = delegate.indexOf(obj);
        boolean removed = delegate.remove(obj);
        if (index >= 0) {
            fireIntervalRemoved(this, index, index);
        }
        return removed;
    }

    public void tableChanged(TableView.QueryTableEvent e) {
    	System.err.println("×××××××× tableChanged Called");
        // Skipped while additions are unsaved, because the reload would replace them with the
        // stored rows.
        if(isInSync)  {
            System.err.println("×××××××× reloading");
            loadPresencesFromDB(idCours, instance);
        }
	}
	
	/**
	 * Does nothing here; called with false when a load starts and with true once its rows are in.
	 */
	protected void setUserCanInput(boolean b) {}
	
	public void loadPresencesFromDB(Integer newIdCours, Date newInstance) {
		// A null instance is rejected, while a null course id is passed on to the query.
		if (newInstance == null) throw new IllegalArgumentException();
		this.idCours = newIdCours;
		this.instance = newInstance;
		
		setUserCanInput(false);
		waiting++;
		QueryParams.SelectParams p = new QueryParams.SelectParams(Query.presencesCours, idCours, instance);
		p.submit(this);
	}

    public boolean consume(QueryParams<ResultSet> submitted, ResultSet rs, Exception exc)
			throws SQLException {
    	// On error this returns before waiting is decremented, so the query stays counted as
    	// pending.
    	if (exc != null) return false;
    	waiting--;
		if (PresenceHelper.forfaitForCoursInstanceStrict.getName().equals(submitted.getName())) {
			// Only the first row of the answer is used.
			if (rs.next()) {
				Integer id_personne = rs.getInt(Col.id_personne.name());
				int idx = indexOf(id_personne);
				// The student was removed from the list before the answer arrived.
				if (idx < 0) {
					UIHelper.logger.log("Received a package for a presence no longer listed.");
					return true;
				}
				Presence presence = delegate.get(idx);
				presence.id_achat = rs.getInt(Col.id_achat.name());
				presence.achat = Achat.objectPool.get(rs);
				presence.achat.produit = ProduitDesc.factory.create(rs);
    			UIHelper.logger.log(String.format("Received package for %s : %s",
    					getElementAt(idx).eleve.personne.nom, presence.achat.produit.nom_produit));

				fireContentsChanged(this, idx, idx);
			} else {
				// No package? Leave the fields null
				UIHelper.logger.log("Received no package, leaving as is.");
			}
			return true;
		} else if (Query.presencesCours.name().equals(submitted.getName())) {
	    	// One removal event covers all old rows, e.g. 3 rows give the interval 0..2, then each
	    	// new row fires its own addition.
	    	int size = delegate.size();
	    	delegate.clear();
	    	if (size > 0) fireIntervalRemoved(this, 0, size - 1);
			while (rs.next()) {
				Presence presence = Presence.factory.create(rs);
				presence.eleve = Eleve.factory.create(rs);
				presence.eleve.personne = Personne.factory.create(rs);
				// Purchase and product objects are built only when the stored presence has a
				// purchase.
				if (presence.id_achat != null) {
					presence.achat = Achat.factory.create(rs);
					presence.achat.produit = ProduitDesc.factory.create(rs);
				}
                addElement(presence);
			}
			setUserCanInput(true);
			return true;
		} else {
			// Any query name other than the two submitted by this class is rejected.
			throw new IllegalArgumentException();
		}
	}

    /**
     * Linear scan on id_eleve that returns -1 when absent; the argument must not be null since
     * equals is called on it.
     */
    protected int indexOf(Integer id_personne) {
		for (int i = 0; i < delegate.size(); i++) {
			if (id_personne.equals(delegate.get(i).id_eleve)) return i;
		}
		return -1;
	}

	public boolean savePresences() {
		// Nothing was added since the last load or save.
		if (isInSync) { 
			UIHelper.logger.log("Nothing to do.");
			return false;
		}
		// A pending lookup could still set id_achat, so the user is asked to retry instead of
		// saving rows without it.
		if (waiting > 0) {
			JOptionPane.showMessageDialog(UIHelper.get().getMainWindow(), "Veuillez réessayer tout de suite.");
			return false;
		}
		try {
            PreparedStatement batch = TableView.presence.insertSmartStmt();
			int toSaveCount = 0;
			for (Presence presence : delegate) {
				// Rows without id_presence are the ones not yet stored.
				if (presence.id_presence == null) {
					toSaveCount++;
					insertPresenceBatch(batch, presence.id_eleve, idCours, instance, presence.id_achat);
				}
			}
			if (toSaveCount > 0) {
	            UIHelper.logger.log("Executing batch with %d rows", toSaveCount);
	            int[] results = batch.executeBatch();
	            for (int count : results) {
	                UIHelper.logger.log("Added %d presences", count);
	            }
                // Set before the commit so the tableChanged it triggers reloads the list and picks
                // up the new id_presence values.
                isInSync = true;
                System.err.println("×××××××× Calling notify(presence)");
                DatabaseHelper.get().commitUnchecked(TableView.presence);
			}
			// Also reached when every addition was already stored, so the list counts as synced.
			isInSync = true;
			// True only when rows were inserted and committed; the caller uses false to commit
			// deletes itself.
			return (toSaveCount > 0);

		} catch (SQLException e) {
            DatabaseHelper.get().processErrorSafe(e, DatabaseHelper.StatementType.INSERT, "insertPresenceBatch", null);
            return false;
        }

	}

	/**
	 * Every given presence leaves the list, and those already stored are deleted by id in one
	 * batch.
	 */
	public void removeSelectedAndSave(List<Presence> presToRemove) {
        try {
        	boolean needsDB = false;
            PreparedStatement batch = TableView.presence.deleteStmt();
        	for (Presence presence : presToRemove) {
        		if (presence.id_presence != null) {
        			needsDB = true;
        			batch.setObject(1, presence.id_presence);
        			batch.addBatch();
        		}
        		// Removed from the model whether or not the database step later succeeds.
        		removeElement(presence);
        	}
        	if (needsDB) {
                int[] results = batch.executeBatch();
                for (int count : results) {
                    UIHelper.logger.log("Deleted " + count + " presences");
                }
				// savePresences commits only when it inserted rows. Otherwise the deletes are
				// committed here so listeners still get notified; additions it left unsaved (a
				// purchase lookup still awaited) keep the list from reloading over them.
				if (!savePresences()) {
                    isInSync = delegate.stream().allMatch(p -> p.id_presence != null);
                    System.err.println("×××××××× Calling notify(presence)");
                    DatabaseHelper.get().commitUnchecked(TableView.presence);
                }
			} else
				// Only unsaved presences were removed: the others may still be unsaved.
				isInSync = delegate.stream().allMatch(p -> p.id_presence != null);
            
        } catch (SQLException|RuntimeException e) {
            // Presences already removed from the list stay removed when the batch fails.
            DatabaseHelper.get().processErrorSafe(e, DatabaseHelper.StatementType.DELETE, "deletePresenceBatch", null);
       }
	}


    protected static void insertPresence(Integer id_eleve, Integer id_cours, Date dateTime, 
    		Integer id_forfait) throws SQLException {
        // Inserts a single row right away instead of adding it to a batch.
        TableView.presence.insertSmart(false, id_eleve, id_cours, dateTime, id_forfait).result();
    }
    
    protected static void insertPresenceBatch(PreparedStatement batch, Integer id_eleve, Integer id_cours, 
    		Date instance, Integer id_achat) throws SQLException {
    	// Null arguments are only logged; the row is still added to the batch.
    	if (id_eleve == null || id_cours == null || instance == null) {
        	UIHelper.logger.logWarning(String.format("Got null args (%d,%d,%s,%d)", id_eleve, id_cours, instance, id_achat), null);
        }
        Object[] values  = { id_eleve, id_cours, instance, id_achat };
        UIHelper.logger.log("Adding to batch Presence("+Arrays.toString(values)+")");
        // JDBC parameters are 1-based, so values[0] binds parameter 1; the order must match the
        // statement's columns.
        for (int i = 0; i < values.length; i++) {
            batch.setObject(i+1, values[i]);
        }
        batch.addBatch();
    }
    
}
