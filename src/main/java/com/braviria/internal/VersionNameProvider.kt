/*
 * Returns this app's versionName from the package manager, which can be null.
 */
package com.braviria.internal

internal class VersionNameProvider(
	host: LazyServiceHolder
) : () -> String? by {
	host.context.packageManager.getPackageInfo(host.context.packageName, 0).versionName
}
