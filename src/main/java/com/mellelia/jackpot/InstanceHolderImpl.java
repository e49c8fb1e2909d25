/*
 * Backs InstanceHolder with a plain HashMap, so a second set under a key replaces the first and
 * get returns null for absent keys.
 */
package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

public class InstanceHolderImpl implements InstanceHolder {

	private final Map<String, Object> mInstances = new HashMap<String, Object>();

	@Override
	public void set(String key, Object value) {
		mInstances.put(key, value);
	}

	@Override
	public Object get(String key) {
		return mInstances.get(key);
	}

	@Override
	public void remove(String key) {
		mInstances.remove(key);
	}
}
