/*
 * Lets enums expose a numeric tag, and builds a lookup map from tag to constant over all constants
 * of such an enum.
 */
package org.evdevia.login.pgp;

import java.util.HashMap;
import java.util.Map;

public interface Tagged {
	int getTag();
	
	public static <T extends Enum<T> & Tagged> Map<Integer, T> makeTagMap(final Class<T> cls) {
		final T[] values = cls.getEnumConstants();
		final Map<Integer, T> ret = new HashMap<Integer, T>(values.length);
		for (final T t : values) {
			// Throws on a repeated tag instead of quietly letting the later constant replace the
			// earlier one in the map.
			if (ret.put(t.getTag(), t) != null) {
				throw new IllegalStateException("Duplicate tag value [" + t.getTag() + "] for [" + cls.getName() + "]");
			}
		}
		return ret;
	}
}
