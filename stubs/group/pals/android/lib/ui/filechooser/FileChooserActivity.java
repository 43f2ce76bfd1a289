/*
 * Replaces the android-filechooser library's FileChooserActivity with a small working chooser. It
 * lists the folder given as "rootpath", only folders when _FilterMode is DirectoriesOnly. Tapping
 * a folder opens it; tapping a file checks it with "multi_selection", else returns it at once. OK
 * returns the checked files, or in DirectoriesOnly the folder shown, as "results".
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class FileChooserActivity extends ListActivity {

	public static final String _FilterMode = "filter_mode";

	private LocalFile folder;
	private List<LocalFile> files = new ArrayList<LocalFile>();
	private boolean directoriesOnly;
	private boolean multiSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		directoriesOnly = getIntent().getSerializableExtra(_FilterMode) == IFileProvider.FilterMode.DirectoriesOnly;
		multiSelection = getIntent().getBooleanExtra("multi_selection", false);

		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<LocalFile> results = new ArrayList<LocalFile>();
				SparseBooleanArray checked = getListView().getCheckedItemPositions();
				for (int i = 0; i < files.size(); i++) {
					if (checked != null && checked.get(i)) {
						results.add(files.get(i));
					}
				}
				if (directoriesOnly) {
					results.add(folder);
				}
				returnResults(results);
			}
		});
		getListView().addFooterView(okButton);
		getListView().setChoiceMode(multiSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		showFolder((LocalFile) getIntent().getParcelableExtra("rootpath"));
	}

	private void showFolder(LocalFile folder) {
		this.folder = folder;
		setTitle(folder.getAbsolutePath());
		files.clear();
		List<String> names = new ArrayList<String>();
		File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() || !directoriesOnly) {
					files.add(new LocalFile(child.getPath()));
					names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, multiSelection
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		LocalFile file = files.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else if (!multiSelection) {
			returnResults(new ArrayList<LocalFile>(Arrays.asList(file)));
		}
	}

	private void returnResults(ArrayList<LocalFile> results) {
		setResult(RESULT_OK, new Intent().putExtra("results", results));
		finish();
	}
}
