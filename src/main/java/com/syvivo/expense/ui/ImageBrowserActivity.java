/*
 * Lets the user walk folders, starting from IOUtils.FILE_IMAGES_DIR, and pick an image whose file
 * URI is returned to the caller with RESULT_OK. The list shows the sorted subfolders of
 * currentFolderPath, then its sorted image files. Tapping a folder enters it; tapping an image
 * opens an info panel whose buttons either view the image in another app or return it. The shared
 * state is two fields. currentFolderPath is kept in step with the label and list by changeFolder.
 * filenameToProcess is set and cleared along with the panel by showImageInfo and closeImageInfo.
 * Both fields survive re-creation. Each file action first checks that the file still exists.
 */
package com.syvivo.expense.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivo.expense.R;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.ui.SpinnerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class combines both a Folder Browser + Image Browser.
 */
public class ImageBrowserActivity extends BaseListActivity implements View.OnClickListener {

    /**
     * Bundle keys for the two state fields; onCreate reads them back when the activity is not a
     * clean start.
     */
    private static final String STATE_CURRENT_FOLDER_PATH = "ImageBrowserActivity.path";
    private static final String STATE_FILENAME_TO_PROCESS = "ImageBrowserActivity.filenameToProcess";

    /**
     * The only dialog id this screen creates. It is shown when the target path is on an SD card
     * that cannot be read.
     */
    private static final int DIALOG_NO_READABLE_SDCARD = 0;

    private TextView currentFolderPathLabel, imageFilename;
    private Button toParentBtn, useImageBtn, viewImageBtn;
    private LinearLayout imageInfoContainer;

    private File currentFolderPath;
    /**
     * Name of the panel's image, relative to currentFolderPath. It is null until showImageInfo
     * runs and again after closeImageInfo.
     */
    private String filenameToProcess;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.image_browser_activity);
       
      currentFolderPathLabel = (TextView) findViewById(R.id.path);
      toParentBtn = (Button) findViewById(R.id.to_parent);
      imageInfoContainer = (LinearLayout) findViewById(R.id.image_info_container);
      useImageBtn = (Button) findViewById(R.id.use_image_btn);
      viewImageBtn = (Button) findViewById(R.id.view_image_btn);
      imageFilename = (TextView) findViewById(R.id.image_filename);
      
      // A clean start opens the default images folder. Otherwise the saved folder and any open
      // image panel are restored, so re-creation keeps the user's place.
      if (isCleanStart) {
        currentFolderPath = IOUtils.FILE_IMAGES_DIR;
        currentFolderPathLabel.setText(currentFolderPath.toString());
      }
      else {
        currentFolderPath = new File(savedInstanceState.getString(STATE_CURRENT_FOLDER_PATH));
        currentFolderPathLabel.setText(currentFolderPath.toString());
        
        String restoredFilenameToProcess = savedInstanceState.getString(STATE_FILENAME_TO_PROCESS);
        // A null value means no image panel was open when the state was saved.
        if (restoredFilenameToProcess != null) {
          showImageInfo(restoredFilenameToProcess);
        }
      }
      
      toParentBtn.setOnClickListener(this);
      viewImageBtn.setOnClickListener(this);
      useImageBtn.setOnClickListener(this);
      
      // Runs after either branch has settled the folder, so the list always matches the label.
      resetListAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      outState.putString(STATE_CURRENT_FOLDER_PATH, this.currentFolderPath.toString());
      
      // May be null; onCreate then restores no image panel.
      outState.putString(STATE_FILENAME_TO_PROCESS, this.filenameToProcess);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Nothing else to restore, because onCreate has already read both fields from the same
      // bundle.
      super.onRestoreInstanceState(savedInstanceState);
      
    }



    @Override
    protected Dialog onCreateDialog(int id) {
      return id == DIALOG_NO_READABLE_SDCARD?
                     AlertDialogHelper.getDialog((byte) 0, this, id, 
                                                 R.string.image_browser_activity_dialog_no_readable_sdcard_title, 
                                                 R.string.image_browser_activity_dialog_no_readable_sdcard_msg):
                     super.onCreateDialog(id);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      log("onListItemClick: entered, position = " + position);
      // Entries are plain names, resolved against currentFolderPath.
      String filename = (String) getListAdapter().getItem(position);
      log("onListItemClick: filename = " + filename);
      
      if (filename != null) {
      
        File file = new File(currentFolderPath, filename);
        
        log("onListItemClick: selected file = " + file + ", going to process it..");
          
        if (checkForExistance(file)) {    // verify user did not remove the sdcard
          
          // The list holds only folders and image files, so a name without an image extension is
          // taken to be a folder and entered.
          if (IOUtils.isImageExtension(filename)) {
            showImageInfo(filename);
          }
          else {
            closeImageInfo();
            changeFolder(file);
          }
            
        }
      
      } // end if (filename != null)
      
    }



    @Override
    public void onClick(View v) {
      if (toParentBtn == v) {   // Navigate up to parent folder
        // getParentFile returns null at the file system root, and then the click does nothing.
        File parent = currentFolderPath.getParentFile();
        
        log("onClick: toParentBtn clicked, parent = " + parent);
        
        if (parent != null) {
          if (imageInfoContainer.getVisibility() == View.VISIBLE) {
            closeImageInfo();
          }
        
          changeFolder(parent);
        }
        
      }
      else if (useImageBtn == v) {   // Select image
      
        // Relies on the filenameToProcess that showImageInfo stored when the panel opened.
        File file = new File(currentFolderPath, filenameToProcess);
        
        log("onClick: useImageBtn clicked, file = " + file);
          
        if (checkForExistance(file)) {    // verify user did not remove the sdcard
          useImage(file);
        }
      
      }
      else if (viewImageBtn == v) {   // View image

        File file = new File(currentFolderPath, filenameToProcess);
        
        log("onClick: viewImageBtn clicked, file = " + file);
          
        if (checkForExistance(file)) {    // verify user did not remove the sdcard
        
          Intent i = new Intent(Intent.ACTION_VIEW);

            // A file URI with a generic image type lets any installed image viewer take it; if
            // none can, the toast below is shown.
            i.setDataAndType(Uri.fromFile(file), "image/*");

            try {
                startActivity(i);
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.img_viewer_not_available, Toast.LENGTH_SHORT).show();
            }

        }
      
      }
    
    }
    

    @Override
    public void onBackPressed() {
      // Back first closes an open image panel and leaves the screen only when no panel is shown.
      if (imageInfoContainer.getVisibility() == View.VISIBLE) {
        closeImageInfo();
      }
      else {
        super.onBackPressed();  
      }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      log("onConfigurationChanged");
      super.onConfigurationChanged(newConfig);
    }



    private void showImageInfo(String filename) {
      this.filenameToProcess = filename;
      
      imageFilename.setText(filename);   // display the filename of selected image
      imageInfoContainer.setVisibility(View.VISIBLE);
    }
    
    
    
    private void closeImageInfo() {
      imageInfoContainer.setVisibility(View.GONE);
      
      this.filenameToProcess = null;

    }
    

    
    /**
     * Verify a selected item exists. If it does not, it may indicate the user removed the sdcard
     * and we need to indicate this to them.
     * 
     * @param File file
     * @return boolean
     */
    private boolean checkForExistance(File file) {
      if (!file.exists()) {
        
        // log it
        log("checkForExistance: '" + file + "' does not exist");
        
        // if the file is not on the sdcard, display Toast, as showing
        // dialog would be confusing
        if (!IOUtils.isPathOnSdCard(file) || IOUtils.isSDCardReadable()) {
          // The dialog is kept for one case: the path is on the SD card and the card is not
          // readable. A file missing from a readable card, or from a path off the card, gets only
          // the toast.
          Toast.makeText(this, R.string.image_browser_activity_file_not_found_toast_msg, Toast.LENGTH_SHORT).show();
        }
        else {
          showDialog(DIALOG_NO_READABLE_SDCARD);
        }
        
        return false;
      }
  
      return true;  // file exists
    }
    
    
    
   /** Returns the selected image to the calling activity. */
    private void useImage(File file) {
      Intent data = new Intent();
      data.setData(Uri.fromFile(file));
      // The URI goes in the result intent's data field for the activity that started this one for
      // a result; finish then closes the browser.
      setResult(RESULT_OK, data);
      finish();
    }
    
    
    
    /** 
     * @param File newFolder - folder to change to 
     */
    private void changeFolder(File newFolder) {
      this.currentFolderPath = newFolder;
      currentFolderPathLabel.setText(currentFolderPath.toString());
      resetListAdapter();
    }
    
    
    
    private void resetListAdapter() {
      // The adapter is rebuilt from disk on every call, so the list reflects files added or
      // removed since the folder was last shown.
      setListAdapter(getListAdaper(currentFolderPath, this));
    }
    
    
    
    /** 
     * Returns ArrayAdapter to use with this ListActivity, which is a list
     * of folders and images within the specified folder.
     * 
     * @param File currentFolder
     * @return ArrayAdapter
     */
    private static ArrayAdapter<String> getListAdaper(File currentFolder, ImageBrowserActivity context) {
      ArrayList<String> list = new ArrayList<String>();
      
      // After the dialog or the toast an empty adapter is still returned, so an unreadable or
      // missing folder shows an empty list instead of the previous folder's entries.
      if (IOUtils.isPathOnSdCard(currentFolder) && !IOUtils.isSDCardReadable()) {
        context.showDialog(DIALOG_NO_READABLE_SDCARD);
      }
      else if (!currentFolder.exists()) {
        Toast.makeText(context, R.string.image_browser_activity_folder_not_found_toast_msg, Toast.LENGTH_SHORT).show();
      }
      else {
    
        // listFiles returns null when the path is not a readable directory, which also yields an
        // empty list.
        File[] files = currentFolder.listFiles();
    
       	if (files != null) {
            int len = files.length;
            
            // Filter out folders from files, and add both individually to
            // show them in order, folders then files
            ArrayList<String> folders = new ArrayList<String>();
            ArrayList<String> images = new ArrayList<String>();
            
            for (int i=0; i<len; i++) {
              File file = files[i];
                
              String filename = file.getName();
                
              if (file.isDirectory()) folders.add(filename);
                
              // Only image files are shown
              else if (IOUtils.isImageExtension(filename)) images.add(filename);
            }
            
            // String's natural order is case-sensitive, so "Zoo" sorts before "apple".
            Collections.sort(folders);
            Collections.sort(images);
            
            // Add folders first
            int foldersLen = folders.size();
            for (int i=0; i<foldersLen; i++) {
              list.add(folders.get(i));
            }
            
            // Add files second
            int imagesLen = images.size();
            for (int i=0; i<imagesLen; i++) {
              list.add(images.get(i));
            }
            
        } // end if files != null
      
      }
      
      return SpinnerUtils.getAdapter(context, list);
    }
    
    
    
}
