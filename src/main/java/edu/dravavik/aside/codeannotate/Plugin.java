package edu.dravavik.aside.codeannotate;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

/**
 * The plug-in's id and name, its images and its "allowed" preference.
 */
public class Plugin {

	/** The bundle's symbolic name. */
	public static final String PLUGIN_ID = "edu.dravavik.aside";

	/** The plug-in's display name. */
	public static final String PLUGIN_NAME = "Security";

	/**
	 * Returns the descriptor of icons/<code>name</code> in this bundle, or null when it is missing.
	 */
	public static ImageDescriptor getImageDescriptor(String name) {
		// The path is looked up in the bundle named PLUGIN_ID, so the icon must ship in that
		// bundle's icons folder.
		return ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, "icons/" + name).orElse(null);
	}

	/**
	 * Returns the boolean preference "allowed" of this plug-in, false when unset.
	 */
	public static boolean isAllowed() {
		// Only the instance scope is read.
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID).getBoolean("allowed", false);
	}
}
