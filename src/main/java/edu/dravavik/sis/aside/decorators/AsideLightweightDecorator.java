/*
 * Decorates Eclipse labels of Java projects, source folders or packages, and compilation units
 * that carry any of four marker types at or below them. decorate first turns the element into a
 * workspace resource through getResource and skips it if it is missing or not accessible. It then
 * checks that JavaCore sees the right kind of Java element and looks up markers at infinite depth.
 * If at least one marker exists, it adds a top-left overlay and, when the plugin allows, a text
 * suffix.
 */
package edu.dravavik.sis.aside.decorators;

import edu.dravavik.aside.codeannotate.Plugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Extending LabelProvider supplies the JFace listener and dispose handling, so only decorate is
 * written here.
 */
public class AsideLightweightDecorator extends LabelProvider implements
		ILightweightLabelDecorator {

	@Override
	public void decorate(final Object element, IDecoration decoration) {
		// Elements that neither are a resource nor adapt to one come back null and stay
		// undecorated.
		IResource resource = getResource(element);
		if (resource == null)
			return;
		if (!resource.exists())
			return;
		if (!resource.isAccessible())
			return;

		/*
		 * We decorate project, folder/package, and file/compilation unit.
		 */
		try {
			if (resource.getType() == IResource.PROJECT) {
				IProject project = (IProject) resource;
				// Projects that JavaCore does not model as a Java project are skipped by the null
				// and element-type checks below.
				IJavaProject javaProject = JavaCore.create(project);
				if (javaProject == null)
					return;
				if (javaProject.getElementType() != IJavaElement.JAVA_PROJECT)
					return;
				// Passing false excludes marker subtypes, so only these exact type IDs count.
				// DEPTH_INFINITE includes markers on every descendant, so one marked file anywhere
				// lights up the project.
				IMarker[] allInfoComments = project.findMarkers(
						"edu.dravavik.aside.AsideMarker", false, IResource.DEPTH_INFINITE);
				IMarker[] multipleOutputMarkers = project.findMarkers(
						"multiple.output.aside.marker", false,
						IResource.DEPTH_INFINITE);
				IMarker[] yellowQuestionMarkers = project.findMarkers(
						"yellow.question.box", false,
						IResource.DEPTH_INFINITE);
				IMarker[] redFlagMarkers = project.findMarkers(
						"red.flag.box", false, IResource.DEPTH_INFINITE);
				// For example, a single red.flag.box marker in a nested file with zero of the
				// other three makes this condition false, so the overlay is added.
				if (allInfoComments.length == 0
						&& multipleOutputMarkers.length == 0
						&& yellowQuestionMarkers.length == 0
						&& redFlagMarkers.length == 0)
					return;
				decoration.addOverlay(
						Plugin.getImageDescriptor("reddot.jpg"),
						IDecoration.TOP_LEFT);
				if (Plugin.isAllowed())
					decoration.addSuffix(" [" + Plugin.PLUGIN_NAME + "D]");
				return;
			}
			if (resource.getType() == IResource.FOLDER) {
				IFolder folder = (IFolder) resource;
				IJavaElement javaElement = JavaCore.create(folder);
				if (javaElement == null)
					return;
				// A folder is accepted only as a source root or a package; other folders get no
				// decoration.
				if (javaElement.getElementType() != IJavaElement.PACKAGE_FRAGMENT_ROOT
						&& javaElement.getElementType() != IJavaElement.PACKAGE_FRAGMENT)
					return;
				IMarker[] allInfoComments = folder.findMarkers(
						"edu.dravavik.aside.AsideMarker", false, IResource.DEPTH_INFINITE);
				IMarker[] multipleOutputMarkers = folder.findMarkers(
						"multiple.output.aside.marker", false,
						IResource.DEPTH_INFINITE);
				IMarker[] yellowQuestionMarkers = folder.findMarkers(
						"yellow.question.box", false,
						IResource.DEPTH_INFINITE);
				IMarker[] redFlagMarkers = folder.findMarkers(
						"red.flag.box", false, IResource.DEPTH_INFINITE);
				if (allInfoComments.length == 0
						&& multipleOutputMarkers.length == 0
						&& yellowQuestionMarkers.length == 0
						&& redFlagMarkers.length == 0)
					return;
				decoration.addOverlay(
						Plugin.getImageDescriptor("reddot.jpg"),
						IDecoration.TOP_LEFT);
				if (Plugin.isAllowed())
					decoration.addSuffix(" [" + Plugin.PLUGIN_NAME + "D]");
				return;
			}
			if (resource.getType() == IResource.FILE) {
				IFile file = (IFile) resource;
				IJavaElement javaElement = JavaCore.create(file);
				if (javaElement == null)
					return;
				// Only Java compilation units are decorated; other files in the project are
				// skipped.
				if (javaElement.getElementType() != IJavaElement.COMPILATION_UNIT)
					return;
				IMarker[] allInfoComments = file.findMarkers(
						"edu.dravavik.aside.AsideMarker", false, IResource.DEPTH_INFINITE);
				IMarker[] multipleOutputMarkers = file.findMarkers(
						"multiple.output.aside.marker", false,
						IResource.DEPTH_INFINITE);
				IMarker[] yellowQuestionMarkers = file.findMarkers(
						"yellow.question.box", false,
						IResource.DEPTH_INFINITE);
				// A file has no children, so infinite depth here counts only the file's own
				// markers.
				IMarker[] redFlagMarkers = file.findMarkers(
						"red.flag.box", false, IResource.DEPTH_INFINITE);
				if (allInfoComments.length == 0
						&& multipleOutputMarkers.length == 0
						&& yellowQuestionMarkers.length == 0
						&& redFlagMarkers.length == 0)
					return;
				decoration.addOverlay(
						Plugin.getImageDescriptor("reddot.jpg"),
						IDecoration.TOP_LEFT);
				if (Plugin.isAllowed())
					decoration.addSuffix(" [" + Plugin.PLUGIN_NAME + "D]");
				return;
			}

		} catch (CoreException e) {
			// The overlay is added only after all four lookups succeed, so a failed lookup leaves
			// the label unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * A direct resource is used as is; otherwise the element's IResource adapter is asked, which
	 * can return null.
	 */
	private IResource getResource(Object element) {
		IResource resource = null;
		if (element instanceof IResource) {
			resource = (IResource) element;
		} else if (element instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) element;
			resource = adaptable.getAdapter(IResource.class);
		}
		return resource;
	}

}
