package com.calvato.gideon.permissions;

import com.calvato.gcore.GPermissions;

/**
 * This interface is implemented by controllers which need to be
 * notified about permissions changes on one or more files.
 */
public interface GPermissionSetterDelegateInterface
{
	/**
	 * The file/directory permissions have changed.
	 *
	 * @param nPerms          The new permissions
	 * @param applyToEnclosed Whether to apply to enclosed items as well
	 */
	void bp_setPermissions(GPermissions nPerms, boolean applyToEnclosed);
}
