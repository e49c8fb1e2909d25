/*
 * Stores, looks up and removes objects under string keys for one activity.
 */
package com.mellelia.jackpot;

/**
 * Keeps objects that belong to one activity, such as its PermissionRequest.
 */
public interface InstanceHolder {
	void set(String key, Object value);

	Object get(String key);

	void remove(String key);
}
