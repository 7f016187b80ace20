package org.dorbeza.feelingbetter.ui.generic;

import java.util.Objects;

/**
 * A database id with the value shown for it. Two pairs are equal when their ids are.
 */
public class KeyValuePair<V> {
	public Integer id;
	public V value;

	public KeyValuePair(Integer id, V value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KeyValuePair && Objects.equals(id, ((KeyValuePair<?>) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
