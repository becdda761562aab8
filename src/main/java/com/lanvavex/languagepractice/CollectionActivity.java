/*
 * Lets the user browse a collection of downloadable texts grouped in sections, download or delete
 * them, open one and unlock the full collection through an in-app purchase. Each section's file
 * names and display names come from paired resource arrays; changeListContent loads a section into
 * files_status, fillFilesStatus fills it from disk and the LoaderEngine queue, and
 * setListViewIndicator draws each row from that status. LoaderEngine reports download progress
 * through a listener that is registered in onResume and removed in onPause, and these callbacks
 * update the same status array and rows. The layout may hold either a section spinner or a section
 * list; every use of one checks the other for null. Static fields keep the section and scroll
 * position across activity recreation, and static helpers check and build the access key.
 */
package com.lanvavex.languagepractice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavex.languagepractice.util.IabHelper;
import com.lanvavex.languagepractice.util.IabResult;
import com.lanvavex.languagepractice.util.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists a section's texts with a status icon per row. Clicking a row opens, downloads,
 * stops or unlocks the text depending on its status, and a long click deletes files.
 */
@SuppressWarnings("deprecation")
public class CollectionActivity extends Activity {

	/**
	 * When true and access has not been granted, the market_* resource arrays are used instead of
	 * the full ones, so the available sections and files change.
	 */
	private static boolean isMarket = true;
	
	/**
	 * First visible list row saved in onDestroy on a configuration change and reapplied once in
	 * changeListContent; -1 means no saved position.
	 */
	private static int list_position = -1;
	/**
	 * Section index of the text last opened or requested; openText stores it under
	 * "spinner_item_selected".
	 */
	private int section_item_opened;
	private int list_item_opened;
	/**
	 * Name of the file shown highlighted in the list; set to "example.mp3" when the stored file no
	 * longer exists.
	 */
	private String filename_opened;
	private static int sSection_selected = -1; //position of currently selected section item
	/**
	 * True until changeListContent has applied the initial scroll position once.
	 */
	private boolean isJustOpened;
	/**
	 * Parallel to texts_names: index i is the file name for display name i in the current section.
	 */
	private String[] files_names;
	/**
	 * Each entry is the id of a string array that lists one section's file names, in the same
	 * order as the entries of names_resources.
	 */
	private TypedArray files_resources;
	private int files_array_id;
	private TypedArray names_resources;
	private int names_array_id;
	private String[] texts_names;
	private String mSizeLabel;
	private String mMBLabel;
	/**
	 * Rebuilt by each changeListContent call for the newly chosen section.
	 */
	private BaseAdapter list_adapter;
	private Resources res;
	private AlertDialog infoDialog;
	private ListView listView;
	private Spinner spinner;
	private int mSpinner_position = -1;
	private ListView sectionsList;
	private int theme = 0; // LanguagePracticeActivity.WHITE_THEME or BLACK_THEME
	private Drawable toLoad;
	private Drawable loaded;
	private Drawable locked;
	private Button accessButton;
	private Button adButton;
	/**
	 * Row views indexed by list position, filled by getView so that loader callbacks can update a
	 * visible row directly; reallocated for each section.
	 */
	private RelativeLayout[] visibleListViews;
	/**
	 * Set to false by a dialog's positive button so that the following dismiss listener keeps the
	 * loader queue; the listener sets it back to true.
	 */
	private boolean dismissTaskFlag = true;

	private static boolean shared_warning = false; //true if warning about sharing has shown
	private static boolean access = false; //user access to all app functions
	/**
	 * Used only through getD(), which puts a fixed prefix before it.
	 */
	private static String sDva = "Rxr3HkXCMxSoVMOyWENkSahIW+QlWQcS6dCfQ7fJa5EkL8gE8qizk9cBzXPzzkHGzzGyZM1se0H6xMf1P";
	/**
	 * Returns "27" (9 * 3) followed by sDva.
	 */
	private static String getD() {
		return (Integer.toString(9 * 3).concat(sDva));
	}
	/**
	 * Joins getD() with LoaderEngine.getT().
	 */
	public static String getDT() {
		return getD().concat(LoaderEngine.getT());
	}
	/**
	 * One status code (NOT_LOADED, LOADING, LOADED or CLOSED) per file of the current section,
	 * parallel to files_names.
	 */
	private int[] files_status;
	/**
	 * Kind codes passed to showInfoDialog; each code picks the message and buttons, and codes that
	 * match no branch give a dialog with no message or buttons.
	 */
	public static final int DIALOG_NO_ACCESS = 0;
	public static final int DIALOG_NO_INTERNAL_STORAGE_ON_LOADING = 1;
	public static final int DIALOG_CANNOT_SAVE_FILE = 4;
	public static final int DIALOG_SINGLE_FILE_OR_SECTION = 7;
	public static final int DIALOG_YES_NO = 13;
	public static final int DIALOG_YES_CANCEL = 14;
	public static final int DIALOG_CLOSE = 15;
	
	/**
	 * Row status codes stored in files_status and read by setListViewIndicator and the click
	 * handlers.
	 */
	private static final int NOT_LOADED = 0;
	private static final int LOADING = 1;
	private static final int LOADED = 2;
	private static final int CLOSED = 3;
	
	/**
	 * Used by the section list's touch listener to tell a tap from a drag: the slop is the
	 * platform's scaled touch slop, mFirstSectionY is where the press began, and isSectionClicked
	 * stays true only while the gesture still counts as a tap.
	 */
	private int mTouchSlop;
    private float mFirstSectionY;
    private boolean isSectionClicked;
	
	public static void setShared_warning(boolean shared_warning) {
		CollectionActivity.shared_warning = shared_warning;
	}
	
	public static boolean isAccess() {
		return access;
	}
	
	/**
	 * Sets the static access flag from a serial and a key. Because && short-circuits, the numeric
	 * comparison runs only when checkDiversity passes. Access is granted when the serCalc value of
	 * the serial equals the key with its odd-indexed characters removed. Integer.valueOf throws
	 * NumberFormatException when either string is not a decimal int.
	 */
	public static void verifyAccess(String ser, String key) {
		if (checkDiversity(ser, key) &&
			(Integer.valueOf(serCalc(ser)).intValue() - Integer.valueOf(modifyKey(key)).intValue() == 0)) 
		{
			access = true;
		} else access = false;
	}
	
	/**
	 * Stage counter for the NOT_LOADED click path: 0 after the reset, 1 once a connection exists,
	 * 2 once the Wi-Fi check passes. A later stage runs only when the counter equals its number.
	 */
	private int check_sum = 0;
	private void resetCheckSum() {
		check_sum = 0;
	}
	private void incrementCheckSum() {
		check_sum++;
	}
	private int getCheckSum() {
		return check_sum;
	}
	
	/**
	 * Applies the theme, reads the section and file arrays, wires the section picker and the
	 * list's click handlers, restores the last selection and wakes the loader.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// theme
		res = getResources();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The "background" preference is stored as a string; "1" selects the white theme and "2"
		// the black one. Any other number leaves theme at 0 and the status icons unset, and
		// non-numeric text makes Integer.valueOf throw.
		switch (Integer.valueOf(sharedPref.getString("background", "1"))) {
		case 1: 
			theme = LanguagePracticeActivity.WHITE_THEME;
			setTheme(R.style.WhiteTheme);
			toLoad = res.getDrawable(R.drawable.toload);
			loaded = res.getDrawable(R.drawable.loaded);
			locked = res.getDrawable(R.drawable.locked);
			break;
		case 2: 
			theme = LanguagePracticeActivity.BLACK_THEME;
			setTheme(R.style.BlackTheme);
			setTitleColor(Color.rgb(225, 225, 225));
			toLoad = res.getDrawable(R.drawable.toload_dark);
			loaded = res.getDrawable(R.drawable.loaded_dark);
            locked = res.getDrawable(R.drawable.locked);
			break;
		}
		
		// setting up design
		setContentView(R.layout.activity_collection);
		
		sectionsHeader = (TextView) findViewById(R.id.sectionsHeader);
		
		textsHeader = (TextView) findViewById(R.id.textsHeader);
		
		collectionRoot = (LinearLayout) findViewById(R.id.collection_root);
		
		// The header views exist only in the layout that has them, so only the root is coloured
		// when sectionsHeader is null.
		if (theme == LanguagePracticeActivity.WHITE_THEME) {
			collectionRoot.setBackgroundColor(getResources().getColor(R.color.white));
			if (sectionsHeader != null) {
				sectionsHeader.setBackgroundColor(getResources().getColor(R.color.dark_green));
				textsHeader.setBackgroundColor(getResources().getColor(R.color.dark_green));
			}
		} 
		if (theme == LanguagePracticeActivity.BLACK_THEME) {
			collectionRoot.setBackgroundColor(getResources().getColor(R.color.black));
			if (sectionsHeader != null) {
				sectionsHeader.setBackgroundColor(getResources().getColor(R.color.grey_header));
				textsHeader.setBackgroundColor(getResources().getColor(R.color.grey_header));
			}
		}
		
		// getting resources
		isJustOpened = true;
		// Prebuilt so that getView only concatenates the size between them, e.g. label + "3.2" + "
		// MB"-style text.
		mSizeLabel = getString(R.string.size) + " ";
		mMBLabel = " " + getString(R.string.mb);
		// Without access in market mode, the reduced arrays are used; the spinner and section list
		// below make the same choice, so section positions line up with these typed arrays.
		if (isMarket && !isAccess()) {
			names_resources = res.obtainTypedArray(R.array.market_names_resources);
			files_resources = res.obtainTypedArray(R.array.market_files_resources);
		} else {
			names_resources = res.obtainTypedArray(R.array.names_resources);
			files_resources = res.obtainTypedArray(R.array.files_resources);
		}
		
		// buttons
		
		accessButton = (Button) findViewById(R.id.accessButton);
		// The button exists only in some layouts, hence the null check.
		if (accessButton != null) {
			accessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAccessDialog();
				}
			});
		}
		
		// The ad button is hidden once access is granted.
		adButton = (Button) findViewById(R.id.ad_btn);
		if (adButton != null) {
			if (isAccess()) {
				adButton.setVisibility(View.GONE);
			} else adButton.setVisibility(View.VISIBLE);
		}
		
		// spinners and lists
		
		listView = (ListView) findViewById(R.id.collectionList);
		spinner = (Spinner) findViewById(R.id.collection_spinner);
		// Spinner layout: choosing a section triggers changeListContent, which itself skips a
		// position that is already shown.
		if (spinner != null) {
			ArrayAdapter<CharSequence> spinner_adapter;
			if (isMarket && !isAccess()) {
				spinner_adapter = ArrayAdapter.createFromResource(this,
						R.array.market_collection_sections_array, android.R.layout.simple_spinner_item);
			} else {
				spinner_adapter = ArrayAdapter.createFromResource(this,
						R.array.collection_sections_array, android.R.layout.simple_spinner_item);
			}
			spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinner_adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					changeListContent(position);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			}); 
		} 
			
		sectionsList = (ListView) findViewById (R.id.sectionsList);
		// Section-list layout: the selection is tracked by hand in sSection_selected instead of by
		// the ListView's own choice mode.
		if (sectionsList != null) {
			String[] sectionArray;
			if (isMarket && !isAccess()) {
				sectionArray = getResources().getStringArray(R.array.market_collection_sections_array);
			} else {
				sectionArray = getResources().getStringArray(R.array.collection_sections_array);
			}
			// Highlights the row equal to sSection_selected; every other row gets the plain
			// background because recycled views may still carry the highlight.
			ArrayAdapter<String> sectionsAdapter = new ArrayAdapter<String>(this, R.layout.section_item, sectionArray) {
				@Override
				public View getView (int position, View convertView, ViewGroup parent) {
					TextView tv = (TextView) super.getView(position, convertView, parent);
					if (position == sSection_selected) {
						if (theme == LanguagePracticeActivity.WHITE_THEME) {
							tv.setBackgroundColor(res.getColor(R.color.selected_item));
						} else {
							tv.setBackgroundColor(res.getColor(R.color.selected_item_dark));
						}
					} else {
						if (theme == LanguagePracticeActivity.WHITE_THEME) {
							tv.setBackgroundColor(res.getColor(R.color.white));
						} else tv.setBackgroundColor(res.getColor(R.color.black));
					}
					return tv;
				}
			};
			sectionsList.setAdapter(sectionsAdapter); 	
			
			// Scaled for the screen density, so the drag threshold is the same physical distance
			// on every device.
			mTouchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
			
			sectionsList.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override		
				public boolean onTouch(View v, MotionEvent event) {	
					// A new press starts a possible tap and records its starting height.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isSectionClicked = true;
                        mFirstSectionY = event.getY();
                    }
					
					// A second finger means the gesture is no longer a tap.
					if (event.getPointerCount() > 1) {
                        isSectionClicked = false;
                    }
					
					// Vertical movement beyond the slop turns the gesture into a scroll, e.g. with
					// a slop of 16 px a press at y=100 moved to y=120 differs by 20 and is no
					// longer a tap.
					if (Math.abs(mFirstSectionY - event.getY()) > mTouchSlop) {
                        isSectionClicked = false;
                    }
					
					// Only a release that is still a tap selects a section; tapping the already
					// selected section reloads nothing.
					if ((event.getAction() == MotionEvent.ACTION_UP) && isSectionClicked) {
						int item_selected = sectionsList.pointToPosition((int)event.getX(), (int)event.getY()); 
						// a tap outside of any item gives no position
						if (item_selected != AdapterView.INVALID_POSITION && item_selected != sSection_selected) {
							sSection_selected = item_selected;
							sectionsList.invalidateViews();
							changeListContent(sSection_selected);
						}
					}
					// Returning false lets the ListView keep handling scrolling and flinging.
					return false;
				} 
			});
		} 
		
		// getting previously selected options
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		
		// Reads the values that openText stored; negative stored values are clamped to 0.
		section_item_opened = sharedPref.getInt("spinner_item_selected", 0);
		if (section_item_opened < 0) section_item_opened = 0;
		list_item_opened = sharedPref.getInt("list_item_selected", 0);
		if (list_item_opened < 0) list_item_opened = 0;
		filename_opened = sharedPref.getString("selected_text", "example.mp3");
		
		// If the remembered file is gone from storage, the list falls back to the top row and the
		// default file.
		if (!LoaderEngine.isFileExists(getApplicationContext(), filename_opened)) {
			list_item_opened = 0;
			filename_opened = "example.mp3";
		}	
			
		// A static section from a recreated activity takes priority over the stored preference.
		// Selecting position - 1 scrolls so that one row stays visible above the chosen section.
		if (sSection_selected >= 0) {
			if (spinner != null) spinner.setSelection(sSection_selected);
			if (sectionsList != null) sectionsList.setSelection(sSection_selected - 1);
			
		} else {
			if (spinner != null) spinner.setSelection(section_item_opened);
			if (sectionsList != null) {
				sectionsList.setSelection(section_item_opened - 1);
				sSection_selected = section_item_opened; 
			}
		}
		
		// Long click offers deletion. It does something only when at least one file is loaded and
		// nothing is loading: a LOADED row asks to delete it (or one/all when several are loaded),
		// and a NOT_LOADED row asks to delete every loaded file of the section. Every other status
		// is ignored.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick (AdapterView<?> parent, View v, int position, long id) {
				final int selected_position = position;
				
				if (hasLoadedTexts() && !isLoading()) { // if there are loaded files and nothing is loading
					
					if (files_status[position] == LOADED) { 		
						// isSingle is true here with exactly one loaded file, since hasLoadedTexts
						// already guaranteed at least one.
						if (isSingle()) { 
							// Asking "Do you really want to delete?" - only one file loaded
							infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_YES_NO, 
	            					getString(R.string.delete_file), new android.content.DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int which) {
	            					if (which == DialogInterface.BUTTON_POSITIVE) {
	            						if (LoaderEngine.deleteFile(getApplicationContext(), files_names[selected_position])) {
	            							modifyListView(files_names[selected_position], NOT_LOADED);
	            						}
	            					}
	            				}
							});     					
						} else {		
							// Asking "Do you want to delete one or all files?" - more than one file loaded
							infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_SINGLE_FILE_OR_SECTION, null, 
									new android.content.DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int which) {		            		
									if (which == DialogInterface.BUTTON_POSITIVE) { 
										if (LoaderEngine.deleteFile(getApplicationContext(), files_names[selected_position])) {
											modifyListView(files_names[selected_position], NOT_LOADED);
										}
									}		            		
									// "All" asks a second confirmation before clearing the whole
									// section in the background.
									if (which == DialogInterface.BUTTON_NEUTRAL) {						
				            			// Asking "Do you really want to delete all files?" - all files
				            			infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_YES_CANCEL, 
				            					getString(R.string.confirm_delete_from_section), new android.content.DialogInterface.OnClickListener() {
				            				public void onClick(DialogInterface dialog, int which) {		            		
				            					if (which == DialogInterface.BUTTON_POSITIVE) {
				            						startClearSection();		            						
				            					}     				
				            				}		            				
				            			});	
									}
				            	}	
							});		
						}
						
					} else if (files_status[position] == NOT_LOADED) { 
						// Asking "Do you want to delete all files from the section?"
			            infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_YES_CANCEL, 
			            		getString(R.string.delete_from_section), new android.content.DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {		            		
			            		if (which == DialogInterface.BUTTON_POSITIVE) {
			            			
			            			// Asking "Do you really want to delete all files?"
			            			infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_YES_CANCEL, 
			            					getString(R.string.confirm_delete_from_section), new android.content.DialogInterface.OnClickListener() {
			            				public void onClick(DialogInterface dialog, int which) {		            		
			            					if (which == DialogInterface.BUTTON_POSITIVE) {
			            						startClearSection();		            						
			            					}     				
			            				}		            				
			            			});        					
			            		}     				
			            	}		            				
			            });  					
					} 
					
				}
				
				// Consuming the long click keeps the ordinary click handler from also running.
				return true;	
			}
		});
		
		// Click handling reads files_status with separate if blocks in the order CLOSED, LOADED,
		// LOADING, NOT_LOADED. Each branch either leaves the status unchanged or returns, so only
		// one branch acts per click.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
				
				// if access is denied
				if (files_status[position] == CLOSED) { 		
					// Called before the access prompt in both layouts.
					AccessActivity.receiveKey(getApplicationContext());
					// The spinner layout sends the user to AccessActivity; the other layout shows
					// the access dialog in place.
					if (spinner != null) {
						infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_NO_ACCESS, null, new android.content.DialogInterface.OnClickListener() {		            		
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent (CollectionActivity.this, AccessActivity.class);
								startActivity(intent);
							}
						});
					} else { 
						showAccessDialog();
					}
				} // end if access is denied
				
				// if file has loaded, opening it
				if (files_status[position] == LOADED) {
					// Records the row and section so openText can store them before finishing.
					list_item_opened = position;
					if (spinner != null) {
						section_item_opened = spinner.getSelectedItemPosition();
					} 
					if (sectionsList != null) {
						section_item_opened = sSection_selected;
					}
					openText(files_names[position]);
				} // end if file has loaded
				
				// if file is queued or loading
				if (files_status[position] == LOADING) {				
					
					// if not loading now, then stopping task and setting to NOT_LOADED
					if (!LoaderEngine.isLoading(files_names[position])) {					
						// A file that is queued but not yet downloading is dropped from the queue
						// without asking.
						LoaderEngine.removeTask(files_names[position]);
						files_status[position] = NOT_LOADED;
						listView.invalidateViews();					
						// Returning here keeps the NOT_LOADED block below from immediately queuing
						// the file again.
						return;
						
						// else asking "Do you really want to stop loading?"
					} else {
						// The file is downloading right now, so stopping needs confirmation; the
						// status changes later through the loader callbacks.
						infoDialog = showInfoDialog (CollectionActivity.this, DIALOG_YES_NO, getString(R.string.stop_loading),
								new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									LoaderEngine.stopLoading();
								}
							}
						}
						);
					} 			
					
				} // end if loading in process
					
				// if file has not loaded
				if (files_status[position] == NOT_LOADED) { 	
					// Stages for a new download: a connection must exist (stage 1), Wi-Fi must not
					// be required or be in use (stage 2), then storage is checked and loading
					// starts. For example, on mobile data with the Wi-Fi preference on, the
					// counter stays at 1, the Wi-Fi question is shown and the storage step is
					// skipped.
					resetCheckSum();
					int connectionStatus = LoaderEngine.getConnectionStatus(getApplicationContext());

			    	// if no available internet connection
			    	if (connectionStatus == LoaderEngine.NOT_CONNECTED) {        		 
			    		
			    		infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_CLOSE, getString(R.string.not_connected), null);       	    	  	       	    
			    		
			    	} else {
			    		incrementCheckSum();
			    	}
			    	
			    	// if no wifi connection
			    	if (getCheckSum() == 1) {
			    		
			    		// connectionStatus is compared with the Wi-Fi network type constant; any
			    		// other connected type needs the Wi-Fi warning when LoaderEngine
			    		// emphasizes Wi-Fi.
			    		if (connectionStatus != ConnectivityManager.TYPE_WIFI && LoaderEngine.isWifiEmphasized()) {
			    			infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_YES_NO, getString(R.string.not_wifi),
									new android.content.DialogInterface.OnClickListener() {
	    	        			
	    	        			public void onClick(DialogInterface dialog, int which) {
	    	        				if (which == DialogInterface.BUTTON_POSITIVE) {
	    	        					LoaderEngine.setWifiEmphasized(false);
	    	        					// After the user accepts mobile data, the click is
	    	        					// replayed with the emphasis off so that it passes stage 2
	    	        					// this time.
	    	        					onItemClick(null, v, position, 0);
	    	        				}
	    	        			}
	    	        		});
			    		} else {
			    			incrementCheckSum();
			    		}
			    	}
			    			    	
			    	// if loader is empty then ask for permission to use internal storage
			    	if (getCheckSum() == 2) { 
			    		// Permission for internal storage is asked only when nothing is queued,
			    		// external storage is not writable and internal storage has not been
			    		// allowed yet; otherwise loading starts at once.
			    		if (LoaderEngine.isLoaderEmpty() && !LoaderEngine.isExternalStorageWritable() && !LoaderEngine.isInternalStorageAllowed()) {
			    			infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_NO_INTERNAL_STORAGE_ON_LOADING, null, new android.content.DialogInterface.OnClickListener() {
	        	        			
	        	        		public void onClick(DialogInterface dialog, int which) {
	        	        			if (which == DialogInterface.BUTTON_POSITIVE) {
	        	        				LoaderEngine.setInternalStorageAllowed(true);
	        	        				startTextLoading(v, position);
	        	        				list_item_opened = position;
	        	   	    				if (spinner != null) {
	        	    	    				section_item_opened = spinner.getSelectedItemPosition();
	        	    	    			} 
	        	    	    			if (sectionsList != null) {
	        	    	    				section_item_opened = sSection_selected;
	        	    	    			}
	        	        			}
	        	        		}
	    	        		});
			    		} else {
			    			startTextLoading(v, position);
	    					list_item_opened = position;
	    					if (spinner != null) {
	    	    				section_item_opened = spinner.getSelectedItemPosition();
	    	    			} 
	    	    			if (sectionsList != null) {
	    	    				section_item_opened = sSection_selected;
	    	    			}
			    		}
			    	}
				} // end if file has not loaded	
			}
			
			// Marks the row as LOADING and redraws it before queuing the file, so the spinner
			// shows even before the first loader callback.
			private void startTextLoading(View v, int position) {
				files_status[position] = LOADING;
				listView.invalidateViews();
    	        LoaderEngine.loadFile(getApplicationContext(), files_names[position]);   	        
			}
		
		}); // end setOnItemClickListener
		
		// Asks the loader to resume work on its queue when this screen opens.
		LoaderEngine.pingLoader();
		
	}
	
	/**
	 * Short-circuits at the first LOADED entry; an empty section gives false.
	 */
	private boolean hasLoadedTexts() {
		for (int i = 0; i < files_status.length; i++) {
			if (files_status[i] == LOADED) return true;
		}
		return false;
	}
	
	private boolean isLoading() {
		for (int i = 0; i < files_status.length; i++) {
			if (files_status[i] == LOADING) return true;
		}
		return false;
	}
	
	/**
	 * Counts LOADED entries and stops at the second one; it also returns true when none are
	 * loaded, which callers rule out with hasLoadedTexts.
	 */
	private boolean isSingle() {
		int test = 0;
		for (int i = 0; i < files_status.length; i++) {
			if (files_status[i] == LOADED) {
				test++;
				if (test == 2) return false;
			}
		}
		return true;
	}
	
	/**
	 * Collects every loaded file of the current section and deletes them off the UI thread; an
	 * empty list gives a task with no work that reports success.
	 */
	private void startClearSection() {
		List<String> task = new ArrayList<String>();
		for (int i = 0; i < files_status.length; i++) {
			if (files_status[i] == LOADED) {
				task.add(files_names[i]);
			}
		}		
		new ClearSection().execute(task.toArray(new String[0]));
	}
	
	private LinearLayout collectionRoot;
	private TextView sectionsHeader;
	private TextView textsHeader;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collection, menu);
		return true;
	}
	
	/**
	 * Only the section-list layout loads its content here; in the spinner layout the spinner's
	 * selection callback does it.
	 */
	@Override
	protected void onStart() {
		if (sectionsList != null) changeListContent(sSection_selected);
		super.onStart();
	}
	
	/**
	 * Statuses are rebuilt on every resume because downloads may have finished or failed while the
	 * screen was paused.
	 */
	@Override
	protected void onResume() {
		fillFilesStatus();
		refreshListViews();
		
		// The listener is removed in onPause, so callbacks arrive only while this activity is in
		// the foreground. Each callback first checks that a section has been loaded.
		LoaderEngine.setLoaderEngineListener(new LoaderEngine.LoaderEngineListener() {
			
			@Override			
			public void onStartLoading(String fileName) {
				// Shows the progress bar (row child 3) of the row for this file, from zero. Rows
				// outside the visible range are redrawn later by getView from files_status.
				if (files_names == null || listView == null || visibleListViews == null)  return;
				for (int i = 0; i < files_names.length; i++) {
					if (files_names[i].equals(fileName)) {
						if (i >= listView.getFirstVisiblePosition() && i <= listView.getLastVisiblePosition()) {
							RelativeLayout ll = visibleListViews[i];
							if (ll != null) {
								((ProgressBar)ll.getChildAt(3)).setProgress(0);
								((ProgressBar)ll.getChildAt(3)).setVisibility(View.VISIBLE);
								listView.invalidateViews();
							}
						}
					}
				}
			}			
			
			@Override
			public void onLoadingProgress(String fileName, int progress) {
				if (files_names == null || listView == null || visibleListViews == null)  return;
				for (int i = 0; i < files_names.length; i++) {
					if (files_names[i].equals(fileName)) {
						if (i >= listView.getFirstVisiblePosition() && i <= listView.getLastVisiblePosition()) {
							RelativeLayout ll = visibleListViews[i];
							if (ll != null) {
								((ProgressBar)ll.getChildAt(3)).setProgress(progress);
							}
						}
					}
				}
			}
			
			@Override
			public void onFileLoaded(String fileName, boolean isSuccessful) {
				// Offers to open the text when a single-file task succeeds, unless another dialog
				// is already on screen. Then the matching row's status becomes LOADED or
				// NOT_LOADED.
				if (files_names == null || listView == null || visibleListViews == null || files_status == null)  return;
				if (isSuccessful && LoaderEngine.getTaskType() == LoaderEngine.SINGLE_TASK) {
					final String filename = fileName;
					if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
    	           		infoDialog = showInfoDialog (CollectionActivity.this, DIALOG_YES_NO, getString(R.string.open_loaded_text), 
									new android.content.DialogInterface.OnClickListener() {
	    	        			
	    	        			public void onClick(DialogInterface dialog, int which) {
	    	        				if (which == DialogInterface.BUTTON_POSITIVE) {
	    	        					openText(filename);
	    	        				}	    	        				
	    	        			}
	    	        		});	
					}
				}  
					
				for (int i = 0; i < files_names.length; i++) {
					if (files_names[i].equals(fileName)) {	
						if (isSuccessful) {
							files_status[i] = LOADED;
						} else files_status[i] = NOT_LOADED;
						if (i >= listView.getFirstVisiblePosition() && i <= listView.getLastVisiblePosition()) {
							listView.invalidateViews();
						}
						// File names are unique within a section, so the search stops at the first
						// match.
						return;
					}
				}
			}
			
			@Override
			public void onIOException(String fileName) {
				if (files_names == null || listView == null || visibleListViews == null)  return;
				    				    			
    			if (infoDialog != null && infoDialog.isShowing()) {
    				infoDialog.dismiss();
    			}
    			// Any open dialog is closed first, so the storage error replaces it; the file name
    			// is appended to the message after a space.
    			infoDialog = showInfoDialog (CollectionActivity.this, DIALOG_CANNOT_SAVE_FILE, " " + fileName, null);
    			
    			// resetting items
    			fillFilesStatus();
    			refreshListViews();
			}
			
			@Override
			public void onResourceUnavailable(int alert) {
				if (files_names == null || listView == null || visibleListViews == null)  return;
				if (infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
				// Both alerts share one rule: the positive button keeps the queue and wakes the
				// loader, while any other way of closing the dialog clears the queue and resets
				// every row.
				if (alert == LoaderEngine.CONNECTION_ALERT) {
					infoDialog = showInfoDialog (CollectionActivity.this, DIALOG_YES_NO, getString(R.string.not_wifi),
    						new android.content.DialogInterface.OnClickListener() {	    	        			
    	        			public void onClick(DialogInterface dialog, int which) {
    	        				if (which == DialogInterface.BUTTON_POSITIVE) {
    	        					LoaderEngine.setWifiEmphasized(false);
    	        					LoaderEngine.pingLoader();
    	        					// Positive button listeners run before the dialog dismisses,
    	        					// so this flag is already false when onDismiss checks it.
    	        					dismissTaskFlag = false;
    	        				}	    	        				
    	        			}
    	        		});
					infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (dismissTaskFlag) {
								LoaderEngine.clearLoader();
							    fillFilesStatus();
							    refreshListViews();
							}
							// Resetting the flag makes the next dialog start from the clearing
							// behaviour.
							dismissTaskFlag = true;
						}
					});
				}
				// The storage alert reuses the same kind of dialog as the storage question asked
				// before loading.
				if (alert == LoaderEngine.STORAGE_ALERT) {
					infoDialog = showInfoDialog(CollectionActivity.this, DIALOG_NO_INTERNAL_STORAGE_ON_LOADING, null, new android.content.DialogInterface.OnClickListener() {		            		
		        		public void onClick(DialogInterface dialog, int which) {
		        			if (which == DialogInterface.BUTTON_POSITIVE) {
		        				LoaderEngine.setInternalStorageAllowed(true);
		        				LoaderEngine.pingLoader();
		        				dismissTaskFlag = false;
		        			}
		        		}
					});
					infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (dismissTaskFlag) {
								LoaderEngine.clearLoader();
							    fillFilesStatus();
							    refreshListViews();
							}
							dismissTaskFlag = true;
						}
					});
				}
			}

			// Redraws rows so that CLOSED rows unlock once access arrives.
			@Override
			public void onAccessReceived() {				
				if (files_names == null || listView == null || visibleListViews == null)  return;
				fillFilesStatus();
				refreshListViews();
			}
			
		});
		
		// inform user once about shared external storage
		if (!shared_warning && LoaderEngine.isExternalStorageShared()) {
			// shared_warning is static, so this notice shows at most once per process.
			infoDialog = showInfoDialog (this, DIALOG_CLOSE, getString(R.string.storage_shared), null);
			shared_warning = true;
		} 
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Stops loader callbacks from touching this screen while it is paused.
		LoaderEngine.removeLoaderEngineListener();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Closes any dialog so that it does not outlive the stopped activity's window.
		if ((infoDialog != null) && infoDialog.isShowing()) {
			infoDialog.dismiss();
		}
		super.onStop();		
	}
	
	@Override
	protected void onDestroy() {
		// Both typed arrays were obtained in onCreate and must be recycled exactly once.
		names_resources.recycle();
		files_resources.recycle();
		// A zero mask means the activity is really ending, so the saved scroll and section are
		// dropped. Otherwise they are kept in the static fields for the recreated instance.
		if (getChangingConfigurations() == 0) { // if it is not because of orientation or locale change
			list_position = -1;
			sSection_selected = -1;
		} else {
			list_position = listView.getFirstVisiblePosition(); 
			if (spinner != null) {
				sSection_selected = spinner.getSelectedItemPosition();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Stores the row, section and file name so onCreate can restore them next time, then returns
	 * the file name to the caller as RESULT_OK and closes the screen.
	 */
	public void openText(String filename) {		
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("list_item_selected", list_item_opened);
		editor.putInt("spinner_item_selected", section_item_opened);
		editor.putString("selected_text", filename);	
		// commit writes synchronously, so the values are saved before finish().
		editor.commit();
		
		Intent data = new Intent();	   
		data.putExtra("selected_text", filename);
		setResult(RESULT_OK, data);
		finish();		 
	}
	
	/**
	 * Shows the section at position: reads its file and name arrays, rebuilds the status and
	 * row-view arrays, and replaces the list adapter. With a spinner, a position equal to the last
	 * one shown is ignored, so repeated selection callbacks don't rebuild the list.
	 */
	private void changeListContent(int position) {
		
		if (spinner != null) {
			if (mSpinner_position == spinner.getSelectedItemPosition()) {
				return;
			} else mSpinner_position = spinner.getSelectedItemPosition();
		}
		
		// Each typed-array entry is a resource id of a string array; 0 is the default when the
		// entry has no id.
		names_array_id = names_resources.getResourceId(position, 0);
		files_array_id = files_resources.getResourceId(position, 0);
		files_names = res.getStringArray(files_array_id);
		texts_names = res.getStringArray(names_array_id);
		
		// Both arrays are sized from files_names, so texts_names must have the same length for
		// getView's indexes to stay in range.
		visibleListViews = new RelativeLayout[files_names.length];
		files_status = new int[files_names.length];
		fillFilesStatus();
			
		// Row layout children used by index: 0 status icon, 1 busy spinner, 2 title, 3 download
		// progress bar, 4 size label.
		list_adapter = new BaseAdapter() {
			
			@Override
				public int getCount() {
					return texts_names.length;
				}
				
			@Override
				public Object getItem(int position) {
					return texts_names[position];
				}
				
			@Override
				public long getItemId(int position) {
					return position;
				}
				
			@SuppressLint("InflateParams")
			@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// New rows are inflated with the theme's layout; recycled rows keep theirs.
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater)
							    getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						if (theme == LanguagePracticeActivity.WHITE_THEME) {
							convertView = inflater.inflate(R.layout.collection_item, null);
						} else {
							convertView = inflater.inflate(R.layout.collection_item_dark, null);
						}
					}
					
					((TextView) ((RelativeLayout)convertView).getChildAt(2)).setText(texts_names[position]);
					((TextView) ((RelativeLayout)convertView).getChildAt(4)).setText(mSizeLabel + LoaderEngine.getSizeLabel(files_names[position]) + mMBLabel);
					// Every indicator is set on each call because a recycled view may still show
					// another row's state.
					setListViewIndicator(position, convertView);		
					if (files_names[position].equals(filename_opened)) {
						if (theme == LanguagePracticeActivity.WHITE_THEME) {
							convertView.setBackgroundColor(res.getColor(R.color.selected_item));
						} else {
							convertView.setBackgroundColor(res.getColor(R.color.selected_item_dark));
						}
					} else {
						if (theme == LanguagePracticeActivity.WHITE_THEME) {
							convertView.setBackgroundColor(res.getColor(R.color.white));
						} else convertView.setBackgroundColor(res.getColor(R.color.black));
					}			
					
					// Keeps the last view handed out for this position so loader callbacks can
					// reach it.
					visibleListViews[position] = (RelativeLayout) convertView;
					
					return convertView;
			}
		};	
			
		listView.setAdapter(list_adapter);	
		// The first content load after creation restores the scroll position; later section
		// changes leave the list at its top. Without a saved scroll, the list scrolls one row
		// above the last opened item.
		if (isJustOpened) {
			if (list_position >= 0) {
				listView.setSelection(list_position);
			} else {
				listView.setSelection(list_item_opened - 1);
			}
			isJustOpened = false;
		}
			
	}
	
	/**
	 * The section list takes priority when both widgets exist; with neither, the index is 0.
	 */
	private int getSelectedSectionIndex() {
		int index = 0;
		if (spinner != null) {
			index = spinner.getSelectedItemPosition();
		}
		if (sectionsList != null) {
			index = sSection_selected;
		}
		return index;
	}
	
	/**
	 * Without access, every section except index 0 is CLOSED. Otherwise a file on storage is
	 * LOADED, a file in the loader queue is LOADING, and anything else is NOT_LOADED. files_status
	 * must already have the length of files_names.
	 */
	private void fillFilesStatus() {    
		String[] filesBeingLoaded = LoaderEngine.getLoaderQueue();
    	if (files_names != null) {
    		for (int i = 0; i < files_names.length; i++) {
    			if (!isAccess() && getSelectedSectionIndex() != 0) {
    				// if access is denied, only the first section is open
    	        	files_status[i] = CLOSED;		        	    		
    			} else if (LoaderEngine.isFileExists(this, files_names[i])) {
    				files_status[i] = LOADED;				
    			} else {
    				files_status[i] = NOT_LOADED;
    				if (filesBeingLoaded != null) {
	    				for (int j = 0; j < filesBeingLoaded.length; j++) {
	    					if (files_names[i].equals(filesBeingLoaded[j])) {
	    						files_status[i] = LOADING;
	    						break;
	    					}
	    				}
    				}
    			}
	    	}
    	}        	    			
    }
	
	/**
	 * Redraws only visible rows; rows that are off screen get their state from getView when they
	 * scroll back in.
	 */
	private void refreshListViews() {
    	if (visibleListViews != null) {
    		for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
	    		RelativeLayout ll = visibleListViews[i];
	    		if (ll != null) {
	    			setListViewIndicator(i, ll);
	    		}	
	    	}
    	}
	}
	
	/**
	 * Updates one file's status and redraws its row if visible.
	 */
	private void modifyListView(String filename, int status) {
		
		// if deleted selected file set default opened file
		if (filename.equals(filename_opened) && !LoaderEngine.isFileExists(getApplicationContext(), filename)) {
			 // A deleted opened file stops being highlighted, because the highlight moves to the
			 // default name.
			 filename_opened = "example.mp3";		
		}
		
		for (int i = 0; i < files_names.length; i++) {
			if (files_names[i].equals(filename)) {				
				files_status[i] = status;
				if (i >= listView.getFirstVisiblePosition() && i <= listView.getLastVisiblePosition()) {
					if (visibleListViews != null) {
						RelativeLayout ll = visibleListViews[i];
						if (ll != null) {
							setListViewIndicator(i, ll);
						}
					}
				}
				break;
			}
		}		
	}
	
	/**
	 * Deletes files in the background. Each successful deletion is published so that
	 * onProgressUpdate, on the UI thread, can mark its row NOT_LOADED at once.
	 */
	private class ClearSection extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Turns false if any deletion fails; the remaining files are still tried.
			Boolean result = true;
			for (String filename : params) {
				if (LoaderEngine.deleteFile(getApplicationContext(), filename)) {
					publishProgress(filename);
				} 
				else result = false;
			}
			return result;
		}
		
		@Override 
		protected void onProgressUpdate(String... values) {			
			for (String filename : values) {
				modifyListView(filename, NOT_LOADED);
			}
		}
		
		/**
		 * Runs on the UI thread after all deletions; failure shows a single message for the whole
		 * section.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			refreshListViews();
			if (!result) {
    			infoDialog = showInfoDialog (CollectionActivity.this, DIALOG_CLOSE, getString(R.string.not_all_deleted), null);
    		}
		}
	}
	
	/**
	 * Builds, shows and returns an InfoDialog whose message and buttons follow kind. The caller
	 * keeps the returned dialog to dismiss it or add a dismiss listener. A null listener leaves
	 * the buttons just closing the dialog.
	 */
	public static AlertDialog showInfoDialog (Context context, int kind, String message, DialogInterface.OnClickListener listener) {
		Resources res = context.getResources();
		AlertDialog infoDialog;
		// Holo dialog themes exist only from Honeycomb on; older versions use the default
		// constructor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			infoDialog = new InfoDialog(context);
		} else {
			// The dialog theme follows LanguagePracticeActivity.sTheme, not this activity's theme
			// field.
			if (LanguagePracticeActivity.sTheme == LanguagePracticeActivity.WHITE_THEME) {
				infoDialog = new InfoDialog(context, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				infoDialog = new InfoDialog(context, AlertDialog.THEME_HOLO_DARK);
			}
		}
		
		// Button addition, "Do you want access" dialog
		if (kind == DIALOG_NO_ACCESS) {
			infoDialog.setMessage(res.getString(R.string.dialog_access));
	        // Button "Access"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.button_access), listener);
		}
		
		// Button addition, "Do you want to download files?" dialog
		if (kind == DIALOG_NO_INTERNAL_STORAGE_ON_LOADING) {   
			
			if (LoaderEngine.isExternalStorageShared()) {
				infoDialog.setMessage(res.getString(R.string.storage_shared_question));
			} else {
				infoDialog.setMessage(res.getString(R.string.storage_question));
			}

	        // Button "Yes"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.yes), listener);
	        // Button "No"
	        infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
	        		res.getString(R.string.no), listener);
		}
		
		// Button addition, "Could not save!" dialog
		if (kind == DIALOG_CANNOT_SAVE_FILE) {
			if (message != null) {
				infoDialog.setMessage(res.getString(R.string.not_saved) + message);
			} else {
				infoDialog.setMessage(res.getString(R.string.not_saved));
			}
			
	        // Button "Close"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.button_close), listener);
		}
		
		if (kind == DIALOG_SINGLE_FILE_OR_SECTION) {
			
			infoDialog.setMessage(res.getString(R.string.delete_one_or_all));
	        // Button "One"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.one), listener);
	        // Button "All"
	        infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
	        		res.getString(R.string.all), listener);
	        // Button "Cancel"
	        infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
	        		res.getString(R.string.cancel), listener);
		}
		
		if (kind == DIALOG_YES_NO) {
			infoDialog.setMessage(message);
			
	        // Button "Yes"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.yes), listener);
	        // Button "No"
	        infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
	        		res.getString(R.string.no), listener);
		}
		
		if (kind == DIALOG_YES_CANCEL) {
			infoDialog.setMessage(message);
			
	        // Button "Yes"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.yes), listener);
	        // Button "Cancel"
	        infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
	        		res.getString(R.string.cancel), listener);
		}
		
		// Button addition, general dialog
		if (kind == DIALOG_CLOSE) {
			infoDialog.setMessage(message);
			
	        // Button "Close"
	        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        		res.getString(R.string.button_close), listener);
		}
		
		// The dialog is shown before it is returned, so callers that add listeners afterwards do
		// so on a visible dialog.
		infoDialog.show();
		
		return infoDialog;
	}
	
	/**
	 * Draws a row from files_status: LOADING shows the busy spinner in place of the icon, and
	 * shows the progress bar only while that file is actually downloading, so a queued file shows
	 * the spinner alone. Every other status hides both bars, resets the progress and picks the
	 * icon. The background then marks the opened file.
	 */
	private void setListViewIndicator(int position, View convertView) {
		if (files_status[position] == LOADING) {
			((ProgressBar) ((RelativeLayout)convertView).getChildAt(1)).setVisibility(View.VISIBLE);
			((ImageView) ((RelativeLayout)convertView).getChildAt(0)).setVisibility(View.GONE);
			// A LOADING status covers both queued and active files; LoaderEngine.isLoading tells
			// them apart.
			if (LoaderEngine.isLoading(files_names[position])) {
				((ProgressBar) ((RelativeLayout)convertView).getChildAt(3)).setVisibility(View.VISIBLE);
			} else {
				((ProgressBar) ((RelativeLayout)convertView).getChildAt(3)).setVisibility(View.GONE);
				((ProgressBar) ((RelativeLayout)convertView).getChildAt(3)).setProgress(0);
			}
		} else {
			((ProgressBar) ((RelativeLayout)convertView).getChildAt(1)).setVisibility(View.GONE);
			((ProgressBar) ((RelativeLayout)convertView).getChildAt(3)).setVisibility(View.GONE);
			((ProgressBar) ((RelativeLayout)convertView).getChildAt(3)).setProgress(0);
			((ImageView) ((RelativeLayout)convertView).getChildAt(0)).setVisibility(View.VISIBLE);
		}
		if (files_status[position] == LOADED) {
    		((ImageView) ((RelativeLayout)convertView).getChildAt(0)).setImageDrawable(loaded); 
    	}
		
    	if (files_status[position] == NOT_LOADED) {
    		((ImageView) ((RelativeLayout)convertView).getChildAt(0)).setImageDrawable(toLoad); 
    	}
    	
    	if (files_status[position] == CLOSED) {
    		((ImageView) ((RelativeLayout)convertView).getChildAt(0)).setImageDrawable(locked); 
    	}
		
    	// Same highlight rule as in getView, so refreshes through refreshListViews keep it.
    	if (files_names[position].equals(filename_opened)) {
			if (theme == LanguagePracticeActivity.WHITE_THEME) {
				convertView.setBackgroundColor(res.getColor(R.color.selected_item));
			} else {
				convertView.setBackgroundColor(res.getColor(R.color.selected_item_dark));
			}
		} else {
			if (theme == LanguagePracticeActivity.WHITE_THEME) {
				convertView.setBackgroundColor(res.getColor(R.color.white));
			} else convertView.setBackgroundColor(res.getColor(R.color.black));
		}	
	}
	
	/**
	 * Shows the access dialog with a holo theme matching this screen. When the user chose to buy,
	 * closing the dialog clears that choice and starts the purchase.
	 */
	public void showAccessDialog() {
		if (theme == LanguagePracticeActivity.WHITE_THEME) {
			infoDialog = new AccessDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			infoDialog = new AccessDialog(this, AlertDialog.THEME_HOLO_DARK);
		}
		((AccessDialog)infoDialog).inflate(getApplicationContext());
		((AccessDialog)infoDialog).initiate();
		// The purchase starts only after the dialog has closed, and the buy flag is reset first so
		// that a later dismissal does not start it again.
		infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				AccessDialog.setVisibility(false);
				if (AccessDialog.isBuy()) {
					AccessDialog.resetBuy();
					startPurchase();
				}
			}
		});
	}
	
	/**
	 * Launches the purchase of the full-access product only when the shared billing helper exists,
	 * is set up and has billing available. Otherwise it shows a message, unless another dialog is
	 * on screen.
	 */
	public void startPurchase() {
		if (LanguagePracticeActivity.sHelper != null && LanguagePracticeActivity.sHelper.isBillingAvailable() && 
			LanguagePracticeActivity.sHelper.isSetupDone())
		{
			final String SKU_FULL_ACCESS = "english_practice.access.full";
            int RC_REQUEST = 10001; 
            String payload = "ry37ehsj498569cmjkisikm485jfnciu";
            
            // The request code passed here reaches onActivityResult, where the helper takes the
            // result.
            LanguagePracticeActivity.sHelper.launchPurchaseFlow(this, SKU_FULL_ACCESS, RC_REQUEST,
            		mPurchaseFinishedListener, payload);
            
		} else {
			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
				infoDialog = showInfoDialog(this, CollectionActivity.DIALOG_CLOSE, getString(R.string.billing_not_available), null);	
			}
		}	
	}
	
	/**
	 * The billing helper gets the activity result first; only results it does not handle go to the
	 * default implementation.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!LanguagePracticeActivity.sHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles the purchase outcome. Failures show one message per listed response code and
        // nothing for other codes. A purchase that fails the developer payload check shows an
        // error. A full-access purchase grants access or reports the payment as held, then
        // disposes of the helper and reports the result in the background.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	// Every message here appears only when no other dialog is showing, so an open dialog
        	// is never replaced.
        	if (result.isFailure()) {	
	          		if (result.getResponse() == 5) {
	          			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	          				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.developer_error), null);
	          			}
	          		}
	          		if (result.getResponse() == 6) {
	         			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	         				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.fatal_error), null);
	         			}
	          		}
	          		if (result.getResponse() == -1004) {
	         			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	         				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.intent_failed), null);
	         			}
	          		}
	          		if (result.getResponse() == -1001) {
	         			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	         				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.remote_exception), null);
	         			}
	         		}
	          		if (result.getResponse() == -1002) {
	          			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	          				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.bad_response), null);
	          			}
	          		}
	          		if (result.getResponse() == -1008) {
	          			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	          				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.unknown_error), null);
	          			}
	          		}
	          		if (result.getResponse() == -1003) {
	          			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	          				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.verification_failed), null);
	          			}
	          		}
	          		if (result.getResponse() == -1006) {
	          			if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	          				infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.unknown_response), null);
	          			}
	          		}
	        } else if (!LanguagePracticeActivity.verifyDeveloperPayload(purchase)) {
	        	// The purchase succeeded but LanguagePracticeActivity.verifyDeveloperPayload
	        	// rejected it.
	        	if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	    			infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.wrong_upload), null);
	    		}
	        } else if (purchase.getSku().equals("english_practice.access.full")) {
	        	// Sent with the purchase report and changed to "detained" when the order id lacks
	        	// the expected prefix.
	        	String status = "successful";
	        	LanguagePracticeActivity.fullOrderNum = purchase.getOrderId();
	        	// Access is granted only for order ids that start with a fixed prefix; substring
	        	// needs the order id to be at least as long as that prefix.
	        	if (purchase.getOrderId().substring(0, "12999763169054705758".length()).equals("12999763169054705758")) { 
	        		access = true;
	        		fillFilesStatus();
	        		refreshListViews();
	    			// Records the purchase in the "tmp" preferences, and mix stores a key there
	    			// that verifyAccess accepts for this device's id.
	    			SharedPreferences sharedPref = getSharedPreferences("tmp", Activity.MODE_PRIVATE);
	    			SharedPreferences.Editor editor = sharedPref.edit();
	    			editor.putBoolean ("purchase", true);
	        		editor.commit();
	        		mix(getApplicationContext());
	        	} else {
	        		status = "detained";
	        		if (infoDialog == null || ((infoDialog != null) && (!infoDialog.isShowing()))) {
	        			infoDialog = showInfoDialog(CollectionActivity.this, CollectionActivity.DIALOG_CLOSE, getString(R.string.detained_payment), null);
	        		}
	        	}
        		
        		// The helper is released and the shared reference cleared after any full-access
        		// result, granted or held.
        		if (LanguagePracticeActivity.sHelper != null) {
        			LanguagePracticeActivity.sHelper.dispose();
        		}
        		LanguagePracticeActivity.sHelper = null;
        		
        		// Sends the product name, status, order id and program id through LoaderEngine off
        		// the UI thread.
        		new AsyncTask<String, Void, Void>() {
        			
					@Override
					protected Void doInBackground(String... data) {
						LoaderEngine.sendPurchaseInfo(data[0], data[1], data[2], data[3], data[4]);
						return null;
					}
					
        		}.execute(new String[]{"english_practice", status, LanguagePracticeActivity.fullOrderNum,
        				LanguagePracticeActivity.getProgId(), ""});
	        }
        }
    };

    /**
     * Computes a number from a serial by ignoring its first character and last six. For example,
     * "0" + "12345678" + six more characters gives the core "12345678". Its last four digits plus
     * 2736 give 8414, which followed by "5418" is 84145418. The first seven digits plus the digits
     * from index 4 on give 1234567 + 5678 = 1240245, and the result is "85385663".
     */
    public static String serCalc(String ser) {
		// The serial needs at least 14 characters so that the core has the 7 digits read below.
		String ser4Calc = ser.substring(1, ser.length()-6);
		int changer = Integer.valueOf(ser4Calc.substring(ser4Calc.length()-4, ser4Calc.length())).intValue() + 2736;
		String changed_mask = Integer.toString(changer) + "5418";
		// The core must be digits that fit in an int, or Integer.valueOf throws
		// NumberFormatException.
		int filler = Integer.valueOf(ser4Calc.substring(0, 7)).intValue() + Integer.valueOf(ser4Calc.substring(4, ser4Calc.length())).intValue();
		return Integer.toString(Integer.valueOf(changed_mask).intValue()+filler);
	}
	
	/**
	 * Removes the characters at indexes 1, 3, 5, 7 and 9, e.g. "a1b2c3d4e5xyz" gives "abcdexyz";
	 * the key needs at least 10 characters.
	 */
	public static String modifyKey(String key) {
		String modifiedKey = key.substring(0, 1) + key.substring(2, 3) + 
				key.substring(4, 5) + key.substring(6, 7) + key.substring(8, 9) + key.substring(10, key.length());
		return modifiedKey;
	}
	
	/**
	 * Takes the characters at indexes 1, 3, 5, 7 and 9 of the key, e.g. "12345" from
	 * "a1b2c3d4e5xyz", and requires them to equal the last five characters of the serial.
	 */
	public static boolean checkDiversity(String ser, String key) {
		String div = key.substring(1, 2) + key.substring(3, 4) + key.substring(5, 6) + key.substring(7, 8) + key.substring(9, 10);
		return div.equals(ser.substring(ser.length()-5));
	}	
	
	/**
	 * Builds the key that verifyAccess accepts for this program id. It puts the first five
	 * characters of serCalc's result at the even indexes 0 to 8, the serial's last five characters
	 * at the odd indexes 1 to 9, and the rest of the result after them. modifyKey and
	 * checkDiversity take this interleaving apart again.
	 */
	public static void mix(Context context) {
		String ser = LanguagePracticeActivity.getProgId();
		String div = ser.substring(ser.length()-5);
		String span = CollectionActivity.serCalc(ser);
		// span needs at least five characters; serCalc's result has eight or more digits for any
		// core that parses.
		String result = span.substring(0, 1) + div.substring(0, 1) + span.substring(1, 2) + div.substring(1, 2)
				+ span.substring(2, 3) + div.substring(2, 3) + span.substring(3, 4) + div.substring(3, 4)
				+ span.substring(4, 5) + div.substring(4, 5) + span.substring(5, span.length());
		// The key is kept in LanguagePracticeActivity and also written to the "tmp" preferences.
		LanguagePracticeActivity.setProgKey(result);
		SharedPreferences shPref = context.getSharedPreferences("tmp", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shPref.edit();
		editor.putString("sec", LanguagePracticeActivity.getProgKey());
		editor.commit();
	}
	
	/**
	 * Opens the app's store page through a market: URI; startActivity throws
	 * ActivityNotFoundException when no installed app handles that scheme.
	 */
	public void openAd(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.example.phrasebook"));
		startActivity(intent);
	}
	
}
