// Stands in for the DirectoryPicker library, which no registry serves: a small working picker,
// written from its one caller (PrefsActivity).
package net.bgreco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Lists the sub-folders of extra "startDir" (a File); a tap opens one. Choose ends with RESULT_OK
 * and extra "chosenDir", the path of the folder shown.
 */
public class DirectoryPicker extends Activity
{
	private File mDir;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button choose = new Button(this);
		choose.setText("Choose");
		choose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_OK, new Intent().putExtra("chosenDir", mDir.getPath()));
				finish();
			}
		});
		mList = new ListView(this);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				show(new File(mDir, (String) parent.getItemAtPosition(position)));
			}
		});
		layout.addView(choose);
		layout.addView(mList);
		setContentView(layout);

		show((File) getIntent().getSerializableExtra("startDir"));
	}

	private void show(File dir)
	{
		mDir = dir;
		setTitle(dir.getPath());
		File[] folders = dir.listFiles(new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.isDirectory();
			}
		});
		String[] names = new String[folders == null ? 0 : folders.length];
		for (int i = 0; i < names.length; i++)
			names[i] = folders[i].getName();
		Arrays.sort(names);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
