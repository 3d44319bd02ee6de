/*
 * Shows the preference screen built from XML and adds one extra entry for the storage folder.
 * Tapping that entry opens DirectoryPicker. The chosen directory comes back through
 * onActivityResult, becomes the entry's title and is saved under the key "folder". onCreate reads
 * the same key to set the title.
 */
package com.pellevan.XnRetro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.bgreco.DirectoryPicker;

public class PrefsActivity extends PreferenceActivity 
{

    private static final int FOLDER_REQUEST_CODE = 1;


    private Preference mFolderPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

		// When no folder has been saved yet, the title falls back to the external storage root.
		// XnRetroActivity uses the same default.
		String folder = getPreferenceManager().getSharedPreferences().getString("folder", Environment.getExternalStorageDirectory().toString());
        
		mFolderPicker = new MyFolderPickerPreference(this);
        mFolderPicker.setKey("folder");
        mFolderPicker.setTitle(folder);
		mFolderPicker.setSummary(R.string.folder_used);
        getPreferenceScreen().addPreference(mFolderPicker);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // This code must match the one passed to startActivityForResult in
        // MyFolderPickerPreference.onClick. A cancel or any other code leaves the saved folder
        // unchanged.
        if (requestCode == 43522432 && resultCode == RESULT_OK) 
		{
            String chosenDir = (String) data.getExtras().get("chosenDir");
            mFolderPicker.setTitle(chosenDir);
            
			// commit() writes synchronously, so the new folder is stored before the main screen
			// next reads it.
			getPreferenceManager().getSharedPreferences().edit().putString("folder", chosenDir).commit();
        }
    }


    private class MyFolderPickerPreference extends Preference 
	{

        public MyFolderPickerPreference(Context context) 
		{
            super(context);
        }


        @Override
        protected void onClick() 
		{
            super.onClick();
            
			final Intent intent = new Intent(PrefsActivity.this, DirectoryPicker.class);
            // The picker always starts at the storage root, not at the folder currently saved.
            intent.putExtra("startDir", Environment.getExternalStorageDirectory());
            startActivityForResult(intent, 43522432);
        }

    }


    
}
