/*
 * Lets the user browse folders under external storage and hand a full file path back to the
 * calling activity, either to open an existing file or to save under a typed name. The intent's
 * Open flag picks the layout and the mode. The current folder lives in path, and each navigation
 * step changes path and then calls loadFiles. loadFiles refills the files list that
 * FileArrayAdapter shows and updates the path label. The chosen path goes back through setResult
 * with RESULT_OK, under PARAM_FILE_NAME, and the activity finishes.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.files.BadmintonFile;
import com.jalvotra.badmintoncourttraining.files.BadmintonFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity для работы с файлами
 */
public class FileActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	// строка для передачи/получения пути к файлу от внешнего activity
	public static String PARAM_FILE_NAME = "FileName";
	// строка для передачи/получения параметра открытия от внешнего activity
	public static String PARAM_OPEN = "Open";
	// строка для сохранения текущего пути в состоянии activity
	public static String PARAM_PATH = "Path";

	// параметр открытия
	private boolean open;

	// поле для ввода имени файла при сохранении
	private EditText editTextFileName;
	// текстовое поле, в котором отрисовывается текущий путь в списке файлов
	private TextView textViewPath;
	// список файлов
	private List<BadmintonFile> files;
	// адаптер для списка файлов
	private FileArrayAdapter adapter;

	// корневой путь
	private String storagePath = "";
	// текущий путь
	private String path = "";

	/**
	 * Загрузка списка файлов
	 */
	private void loadFiles() {
		// Cleared first so entries from the previous folder never mix with the new listing.
		files.clear();
		File rootFile = Environment.getExternalStorageDirectory();
		storagePath = rootFile.getAbsolutePath();
		// An empty path means the first load, so browsing starts at the storage root; storagePath
		// is read again on every load.
		if (path.isEmpty()) {
			path = storagePath;
		} else {
			rootFile = new File(path);
		}

		// listFiles returns null when the folder cannot be read; the list then stays empty, but
		// the adapter is still notified so the old rows disappear.
		File[] filesArray = rootFile.listFiles(new BadmintonFileFilter());
		if (filesArray != null) {
			for (File file : filesArray) {
				files.add(new BadmintonFile(file.getName(), file.isDirectory()));
			}
			Collections.sort(files);
		}

		adapter.notifyDataSetChanged();

		setPath();
	}

	/**
	 * Выставление текста в текстовое поле с текущим путем
	 */
	private void setPath() {
		String text = File.separator;
		// Shows path relative to the storage root: with root /sdcard and path /sdcard/Train/A the
		// label reads /Train/A. The +1 skips the separator after the root, and the root itself
		// shows as a bare separator.
		if (path.length() > storagePath.length()) {
			text += path.substring(storagePath.length() + 1);
		}
		textViewPath.setText(text);
	}

	/**
	 * Переход на папку назад
	 */
	private void back() {
		// Never climbs above the storage root: from /sdcard/Train the path becomes /sdcard and the
		// list reloads, while at the root the button does nothing.
		if (path.length() > storagePath.length()) {
			int pos = path.lastIndexOf(File.separator);
			if (pos != -1) {
				path = path.substring(0, pos);
				loadFiles();
			}
		}
	}

	/**
	 * Сохранение файла
	 */
	private void save() {
		String fileName = editTextFileName.getText().toString().trim();
		if (fileName.isEmpty()) {
			Toast.makeText(this, R.string.no_file_name, Toast.LENGTH_SHORT).show();
			return;
		}
		// The name is trimmed and .bct is appended, so typing " drills " in /sdcard/Train gives
		// /sdcard/Train/drills.bct.
		String fileNameWithPath = path + File.separator + fileName + ".bct";
		Intent intent = new Intent();
		intent.putExtra(FileActivity.PARAM_FILE_NAME, fileNameWithPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Выбор файла для открытия
	 *
	 * @param file выбранный файл
	 */
	private void choice(BadmintonFile file) {
		String fileNameWithPath = path + File.separator + file.getName();
		Intent intent = new Intent();
		intent.putExtra(FileActivity.PARAM_FILE_NAME, fileNameWithPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.setLanguage(this);

		// Open mode is the default when the caller passes no flag; the save button is wired only
		// in save mode.
		open = getIntent().getBooleanExtra(PARAM_OPEN, true);
		if (open) {
			setTitle(R.string.loading_training);
			setContentView(R.layout.activity_open_file);
		} else {
			setTitle(R.string.saving_training);
			setContentView(R.layout.activity_save_file);
			findViewById(R.id.buttonFileSave).setOnClickListener(this);
		}

		// The list and the adapter must exist before loadFiles, which fills the list and notifies
		// the adapter.
		files = new ArrayList<>();

		textViewPath = findViewById(R.id.textViewPath);

		ListView listViewFiles = findViewById(R.id.listViewFiles);
		adapter = new FileArrayAdapter(this, files);
		listViewFiles.setAdapter(adapter);
		listViewFiles.setOnItemClickListener(this);

		// A folder saved across recreation is restored before the first load, so browsing resumes
		// where it was.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString(PARAM_PATH, "");
		}
		loadFiles();

		findViewById(R.id.buttonFileCancel).setOnClickListener(this);
		findViewById(R.id.buttonFileBack).setOnClickListener(this);

		editTextFileName = findViewById(R.id.editTextFileName);

		String fileName = getIntent().getStringExtra(PARAM_FILE_NAME);
		if (fileName != null) {
			editTextFileName.setText(fileName);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the current folder across recreation; onCreate reads it back.
		outState.putString(PARAM_PATH, path);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonFileBack:
				back();
				break;

			case R.id.buttonFileSave:
				save();
				break;

			case R.id.buttonFileCancel:
				finish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BadmintonFile file = files.get(position);
		// Folders are entered in both modes, but a plain file is returned only in open mode, so in
		// save mode tapping a file does nothing.
		if (file.isFolder()) {
			path = path + File.separator + file.getName();
			loadFiles();
		} else if (open) {
			choice(file);
		}

	}
}
