/*
 * Runs a folder picker: with no start path it lists a set of root locations, otherwise the
 * readable subfolders of that path plus an entry that goes up one level. Tapping an entry opens
 * another DirActivity for that path, or the system tree picker for the "Android" entry. The chosen
 * directory travels back through onActivityResult and returnDir at each level, so every activity
 * in the chain stores it in AppSettings and finishes with RESULT_OK. Listings are built on a
 * background thread and handed to the adapter on the UI thread. The dir field holds the start path
 * from the intent, and both the confirm button and getTop read it.
 */
package join.condi.audios;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import join.condi.audios.adapters.DirsAdapter;
import join.condi.audios.sdk.objects.DirObject;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

public class DirActivity  extends AppCompatActivity {

	/**
	 * Request code for a nested DirActivity; its result is forwarded up the chain in
	 * onActivityResult.
	 */
	public static final int PICK_DIRECTORY = 777;
	public static final String START_DIR = "startDir";
	public static final String CHOSEN_DIRECTORY = "dir";

	private RecyclerListView list;
	private AppBar bar;

	private String dir;

	/**
	 * Saves nothing; on recreation the start path is read again from the intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which is reached a few lines below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		FrameLayout mainContainer = new FrameLayout(this);
		setContentView(mainContainer);

		View view = LayoutInflater.from(this).inflate(R.layout.list_activity, null, false);
		view.setId(R.id.page_view);
		mainContainer.addView(view);

		mainContainer.setBackgroundColor(Color.WHITE);

		findViewById(R.id.page_view).setBackgroundColor(Color.WHITE);

		bar = findViewById(R.id.toolbarList);
		bar.setBack();
		bar.removePlayer();
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final SwipeRefreshLayout refresh = findViewById(R.id.refreshList);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh.setRefreshing(false);
			}
		});

		// -1 is MATCH_PARENT; the top margin clears the app bar and the 50dp bottom margin leaves
		// room for the confirm button.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
		params.setMargins(0, bar.getMarginTop(), 0, UI.dp(50));
		refresh.setLayoutParams(params);

		list = findViewById(R.id.listList);
		list.setClipToPadding(false);
		list.setItemAnimator(null);
		list.setLayoutAnimation(null);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return false;
			}
		};
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(layoutManager);
		list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				DirObject object = ((DirsAdapter) list.getAdapter()).getItem(position);
				if(object != null) {
					// "Android" is the dir of the root entry that opens the system picker rather
					// than a real path.
					if(object.dir.equals("Android")){
						// system document tree picker, result comes back with request code 12
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent, 12);
						}
					} else {
						Intent intent = new Intent(DirActivity.this, DirActivity.class);
						// The up entry is marked by its ".../" title, so its target comes from
						// getTop on this activity's dir, not from the item's own dir.
						if (object.title.equals(".../")) {
							intent.putExtra(START_DIR, getTop());
						} else {
							intent.putExtra(START_DIR, object.dir);
						}
						startActivityForResult(intent, PICK_DIRECTORY);
					}
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			dir = extras.getString(START_DIR, null);
		}

		// A null or empty dir produces the root list.
		setList(dir);

		// The root list has no current folder to confirm, so the button and its shadow are hidden.
		if(TextUtils.isEmpty(dir)) {
			findViewById(R.id.button).setVisibility(View.GONE);
			findViewById(R.id.shadow).setVisibility(View.GONE);
		} else {
			Button button = findViewById(R.id.button);
			button.setBackgroundColor(Color.WHITE);
			button.setTextColor(Color.BLACK);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnDir(dir);
				}
			});
		}
	}

	private void setList(final String path) {
		// Placeholder title until the background thread posts the real one.
		bar.setTitle("Загрузка...");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<DirObject> items = new ArrayList<>();
				ArrayList<String> dirs = new ArrayList<>();
				String title;
				if(TextUtils.isEmpty(path)){
					title = "Выбор папки";

					int length;
					// The seventh slot is the system picker entry, which relies on
					// ACTION_OPEN_DOCUMENT_TREE from Lollipop onward.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						length = 7;
					else length = 6;

					for(int i = 0; i < length; i++ ) {

						String dir = "-04";
						DirObject object = null;

						if (i == 0) {
							dir = AppSettings.getInstance().getFolder();
							if (dir == null) {
								continue;
							}
							object = new DirObject(dir, "Выбаранная папака");
						} else if (i == 1) {
							dir = Helper.getSDFolder();
							if (dir == null) {
								continue;
							}
							object = new DirObject(dir, "Карта памяти");
						} else if (i == 2) {
							dir = Environment.getExternalStorageDirectory().getAbsolutePath();
							object = new DirObject(dir, "Телефон");
						} else if (i == 3) {
							dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
							object = new DirObject(dir, "Папка музыки");
						} else if (i == 4) {
							dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
							object = new DirObject(dir, "Папка загрузок");
						} else if (i == 5) {
							dir = Helper.getFilesDirFixed().getAbsolutePath();
							object = new DirObject(dir, "Папка приложения");
						} else if (i == 6) {
							dir = "Android";
							object = new DirObject(dir, "Системный выборщик");
						}

						// Entries are added in slot order and a path already in dirs is skipped.
						// If the saved folder equals the external storage path, only the slot 0
						// entry is kept. Unreadable paths are dropped, and only the "Android"
						// entry skips these checks.
						if (object != null && dir != null) {
							if (dir.equals("Android")) {
								dirs.add(object.dir);
								items.add(object);
							} else {
								if (dirs.indexOf(object.dir) == -1) {
									File file = new File(object.dir);
									if (file.canRead()) {
										dirs.add(object.dir);
										items.add(object);
									}
								}
							}
						}
					}
				} else {
					title = path;
					try{
						String parts[] = title.split("/");
						// For "/storage/emulated/0/Music" the split yields 5 parts, and the next
						// line gives ".../0/Music". For a one-part path such as "Music", that next
						// line throws on parts[1], so ".../Music" from this line remains.
						title = (".../" + parts[Math.abs(parts.length - 1)]).replaceAll("//", "/" ).replaceAll("//", "/");
						title = (".../" + parts[Math.abs(parts.length - 2)] + "/" + parts[Math.abs(parts.length - 1)]).replaceAll("//", "/" ).replaceAll("//", "/");
					} catch (Throwable ignore){}

					File file = new File(path);
					try{
						// If listFiles returns null, filter throws and the catch leaves only the
						// up entry.
						ArrayList<File> folders = filter(file.listFiles());

						for(File folder : folders) {
							DirObject object = new DirObject(folder.getAbsolutePath(), null);
							if (dirs.indexOf(object.dir) == -1) {
								File file_ = new File(object.dir);
								if (file_.canRead()) {
									dirs.add(object.dir);
									items.add(object);
								}
							}
						}
					} catch (Throwable ignore){
					}
					DirObject object = new DirObject("Выше", ".../");
					// The up entry is always placed first in a subfolder listing.
					items.add(0, object);
				}
				final String t = title;
				Helper.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						bar.setTitle(t);
						list.setAdapter(new DirsAdapter(items));
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Keeps only directories and sorts them by File's natural pathname order.
	 */
	public ArrayList<File> filter(File[] files) {
		ArrayList<File> folders = new ArrayList<>();
		for(File file : files)
			if(file.isDirectory())
				folders.add(file);

		Collections.sort(folders);
		return folders;
	}

	// parent of the current directory, built from its path segments
	private String getTop(){
		// Rejoins every segment except the last. "/storage/emulated/0" becomes
		// "/storage/emulated". "/storage" becomes "", which the new activity treats as empty and
		// shows the root list.
		String[] parts = new File(this.dir).getAbsolutePath().split("/");
		String path = "";
		for (int i = 0; i < Math.abs(parts.length - 1); i++) {
			if (i == 0) {
				path = path + parts[i];
			} else {
				path = path + "/" + parts[i];
			}
		}

		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_DIRECTORY && resultCode == RESULT_OK) {
			// A directory picked deeper in the chain is passed on to this activity's own caller.
			String dir = (String) data.getExtras().get(CHOSEN_DIRECTORY);
			returnDir(dir);
		} else if (requestCode == 12 && data != null && data.getData() != null) {
			// The tree picker returns a content URI, and its string form is stored as the folder.
			returnDir(String.valueOf(data.getData()));
		}
	}

	/**
	 * Stores the folder in AppSettings before finishing with it as the result; each activity in
	 * the chain repeats this on the way back.
	 */
	private void returnDir(String dir){
		AppSettings.getInstance().setFolder(dir);
		Intent retIntent = new Intent();
		retIntent.putExtra(CHOSEN_DIRECTORY, dir);
		setResult(RESULT_OK, retIntent);
		finish();
	}

}
