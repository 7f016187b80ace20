package org.dorbeza.feelingbetter.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the rows of a result set, giving the name held in the second column of each row.
 * SQL errors surface as RuntimeException.
 */
public class ResultSetIterator implements Iterator<String> {
	private final ResultSet rs;
	private Boolean hasNext = null;

	public ResultSetIterator(ResultSet rs) {
		this.rs = rs;
	}

	@Override
	public boolean hasNext() {
		try {
			if (hasNext == null) hasNext = rs.next();
			return hasNext;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String next() {
		if (!hasNext()) throw new NoSuchElementException();
		hasNext = null;
		try {
			return rs.getString(2);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
