/*
 * Replaces the android-filechooser library's IFileProvider: only the filter mode that the app names.
 */
package group.pals.android.lib.ui.filechooser.services;

public interface IFileProvider {

	public enum FilterMode {
		DirectoriesOnly
	}
}
