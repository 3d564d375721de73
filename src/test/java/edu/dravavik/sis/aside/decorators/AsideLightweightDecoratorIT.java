/*
 * Drives AsideLightweightDecorator in a running Eclipse workspace, where each test starts from a
 * fresh Java project "p" holding src/a/A.java, and the project and the "allowed" preference are
 * removed afterwards. decorate hands the decorator a proxy IDecoration that records every call as
 * its method name followed by its arguments, so assertions compare lists of recorded calls. The
 * tests cover the red-dot overlay for each marker type, the suffix added when "allowed" is true,
 * and elements that must stay undecorated.
 */
package edu.dravavik.sis.aside.decorators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import edu.dravavik.aside.codeannotate.Plugin;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IDecoration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the decorator in the Eclipse runtime on a Java project, playing the workbench's part with a
 * decoration that records the calls it gets.
 */
class AsideLightweightDecoratorIT {

	/**
	 * Each marker type is created on the unit in turn, and every one is expected to give the same
	 * overlay.
	 */
	private static final String[] TYPES = { "edu.dravavik.aside.AsideMarker",
			"multiple.output.aside.marker", "yellow.question.box", "red.flag.box" };

	/**
	 * Same shape as a call recorded by decorate: the method name, then the descriptor and the
	 * quadrant.
	 */
	private static final List<Object> OVERLAY = List.of("addOverlay",
			Plugin.getImageDescriptor("reddot.jpg"), IDecoration.TOP_LEFT);

	private IProject project;
	private IFolder source;
	private IFolder pack;
	private IFile unit;

	@BeforeEach
	void createJavaProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The Java nature is set before the classpath so that JavaCore.create yields a Java
		// project for the classpath call below.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		source = project.getFolder("src");
		source.create(true, true, null);
		pack = source.getFolder("a");
		pack.create(true, true, null);
		unit = create(pack.getFile("A.java"));
		// With src as the only source entry, a folder such as docs lies off the classpath.
		JavaCore.create(project).setRawClasspath(
				new IClasspathEntry[] { JavaCore.newSourceEntry(source.getFullPath()) }, null);
	}

	@AfterEach
	void deleteProject() throws Exception {
		project.delete(true, true, null);
		// Removes the preference so a test that sets it cannot change the outcome of later tests.
		InstanceScope.INSTANCE.getNode(Plugin.PLUGIN_ID).remove("allowed");
	}

	@Test
	void eachMarkerTypeInUnitDecoratesUnitPackageSourceFolderAndProject() throws CoreException {
		// A non-resource element that returns the unit for any adapter class asked for.
		IAdaptable adaptsToUnit = new IAdaptable() {
			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return adapter.cast(unit);
			}
		};
		for (String type : TYPES) {
			unit.createMarker(type);
			for (Object element : new Object[] { project, source, pack, unit, adaptsToUnit })
				assertEquals(List.of(OVERLAY), decorate(element), type + " on " + element);
			// A null type with depth zero removes every marker on the unit alone, so the next type
			// is checked by itself.
			unit.deleteMarkers(null, false, IResource.DEPTH_ZERO);
		}
	}

	@Test
	void suffixWhenAllowed() throws CoreException {
		unit.createMarker(TYPES[0]);
		InstanceScope.INSTANCE.getNode(Plugin.PLUGIN_ID).putBoolean("allowed", true);
		// The overlay call is expected before the suffix call.
		assertEquals(List.of(OVERLAY, List.of("addSuffix", " [SecurityD]")), decorate(project));
	}

	@Test
	void leavesOthersUndecorated() throws CoreException {
		// The plain string covers an element that is neither a resource nor adaptable.
		for (Object element : new Object[] { project, source, pack, unit, "A.java" })
			assertEquals(List.of(), decorate(element), "no marker on " + element);
		IFile text = create(pack.getFile("a.txt"));
		IFolder offClasspath = project.getFolder("docs");
		offClasspath.create(true, true, null);
		text.createMarker(TYPES[0]);
		offClasspath.createMarker(TYPES[0]);
		assertEquals(List.of(), decorate(text));
		assertEquals(List.of(), decorate(offClasspath));
		// A closed project must get nothing even though its unit still carries a marker.
		project.close(null);
		assertEquals(List.of(), decorate(project));
	}

	@Test
	void overlayImageLoadsFromBundle() throws Exception {
		URL url = ((IAdaptable) Plugin.getImageDescriptor("reddot.jpg")).getAdapter(URL.class);
		// ImageIO.read returns null when no reader can decode the data, so this checks that the
		// bundled file is a readable image.
		assertNotNull(ImageIO.read(url));
	}

	private static IFile create(IFile file) throws CoreException {
		file.create(new ByteArrayInputStream("package a;".getBytes()), true, null);
		return file;
	}

	/** Decorates the element and returns each call made on the decoration with its arguments. */
	private static List<List<Object>> decorate(Object element) {
		List<List<Object>> calls = new ArrayList<>();
		new AsideLightweightDecorator().decorate(element, (IDecoration) Proxy.newProxyInstance(
				IDecoration.class.getClassLoader(), new Class<?>[] { IDecoration.class },
				(proxy, method, args) -> {
					List<Object> call = new ArrayList<>(List.of(method.getName()));
					call.addAll(List.of(args));
					calls.add(call);
					// The result is null because the decorator's calls are checked only through
					// what they record.
					return null;
				}));
		return calls;
	}
}
