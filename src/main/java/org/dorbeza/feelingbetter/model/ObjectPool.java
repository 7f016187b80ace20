/*
 * Caches objects built from ResultSet rows, so rows with equal column values return the same
 * instance. The cache is cleared on any table event that the pool is registered for. get hashes
 * the current row's columns and looks for a cached object whose public fields equal the row; if
 * there is none, it builds one through the factory and stores it.
 */
package org.dorbeza.feelingbetter.model;

import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class ObjectPool<AG extends AutoGenIF> implements TableView.QueryTableListener {

	
	protected Factory<AG> factory;
	/**
	 * Buckets keyed by the sum of the column value hashes; a list holds objects whose sums
	 * collide.
	 */
	protected Map<Integer, List<AG>> map = new HashMap<>();

	public ObjectPool(Factory<AG> factory) {
		this.factory = factory;
	}


	public void tableChanged(TableView.QueryTableEvent e) {
		dropCache();
	}

	protected void dropCache() {
		map.clear();
	}
	
	/**
	 * The ResultSet must already be on the row to look up.
	 */
	public AG get(ResultSet rs) throws SQLException {
		AG res = findInCache(rs);
		if (res == null) {
			res = factory.create(rs);
			putInCache(res);
		} else {
			logger.log("Found in cache: "+res);
		}
		return res;
	}

	/**
	 * The hash here is taken from the object's fields by reflection. A later lookup only hits if
	 * it equals the hash computed from the row, meaning each field must hash like the value the
	 * ResultSet returns for it.
	 */
	protected void putInCache(AG res) {
		int hash = computeAutoGenIFHash(res);
		List<AG> list = map.get(hash);
		if (list == null) list = new ArrayList<>(2);
		list.add(res);
		map.put(hash, list);
	}

	@SuppressWarnings("null")
	protected AG findInCache(ResultSet rs) throws SQLException {
		// The factory must accept a null ResultSet and return an instance whose getColumns lists
		// the columns. One such throwaway instance is made per lookup.
		int hash = computeResultSetHash(rs, factory.create(null).getColumns());
		if (map.get(hash) != null) {
			for (AG e : map.get(hash)) {
				if (deepEquals(rs, e)) return e;
			}
		}
		return null;
	}
	
	/**
	 * Compares each field with rs.getObject under the same column name and stops at the first
	 * mismatch; with no columns the result is true.
	 */
	public boolean deepEquals(ResultSet rs, AG e) throws SQLException {
		boolean equals = true;
		for (Entry<Col, Object> colo : getValuesMap(e).entrySet()) {
			equals = UIHelper.eq(colo.getValue(), rs.getObject(colo.getKey().name()));
			if ( ! equals) break;
		}
		return equals;
	}

	/** Read-only view of the instance's public column fields, read by reflection. */
	protected static <T extends AutoGenIF> Map<Col, Object> getValuesMap(final T instance) {
		final List<Column> columns = instance.getColumns();
		final Class<? extends AutoGenIF> cl = instance.getClass();
		return new AbstractMap<Col, Object>() {
			public Set<java.util.Map.Entry<Col, Object>> entrySet() {
				return new AbstractSet<Entry<Col, Object>>() {
					public Iterator<Entry<Col, Object>> iterator() {
						return new Iterator<Entry<Col, Object>>() {
							private Iterator<Column> it = columns.iterator();
							public Entry<Col, Object> next() {
								Col c = it.next().getCol();
								Object v = null;
								try {
									// A missing or inaccessible field is logged and read as null.
									v = cl.getField(c.name()).get(instance);
								} catch (IllegalArgumentException
										| IllegalAccessException
										| NoSuchFieldException
										| SecurityException e) {
									logger.logError("Internal", e);
								}
								return new AbstractMap.SimpleEntry<Col, Object>(c, v);
							}

							public boolean hasNext() {
								return it.hasNext();
							}

							public void remove() {
								throw new UnsupportedOperationException();
							}
						};
					}

					public int size() {
						return columns.size();
					}
					
				};
			}
		};
	}

	/**
	 * Summing makes the hash independent of column order and lets overflow wrap. Integer values 3
	 * and 5 give 8, the same as 4 and 4; deepEquals separates such collisions.
	 */
	private static int computeResultSetHash(ResultSet rs, List<Column> columns) throws SQLException {
		int hash = 0;
		for (Column c : columns) {
			hash += hashNull(c.getCol().get(rs, Object.class));
		}
		return hash;
	}
	
	protected static <T extends AutoGenIF> int computeAutoGenIFHash(T instance) {
		int hash = 0;
		Class<? extends AutoGenIF> cl = instance.getClass();
		for (Column c : instance.getColumns()) {
			try {
				hash += hashNull(cl.getField(c.getCol().name()).get(instance));
			} catch (IllegalArgumentException | IllegalAccessException
					| NoSuchFieldException | SecurityException e) {
				logger.logError("Internal", e);
			}
		}
		return hash;
	}

	/**
	 * Null values add 0 to the sum.
	 */
	protected static int hashNull(Object o) {
		return o == null ? 0 : o.hashCode();
	}
	
	public static interface Factory<AG extends AutoGenIF> {
		public AG create(ResultSet rs) throws SQLException;
	}

}
