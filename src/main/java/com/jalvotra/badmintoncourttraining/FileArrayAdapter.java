/*
 * Turns each BadmintonFile in the list into a row showing its name and a folder or file icon. The
 * list is the same one FileActivity refills, so notifyDataSetChanged there brings in the new
 * entries.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.badmintoncourttraining.files.BadmintonFile;

import java.util.List;

/**
 * Адаптер для списка файлов
 */
public class FileArrayAdapter extends ArrayAdapter
{
	private final Context context;
	private final List<BadmintonFile> values;

	/**
	 * Конструктор
	 * @param context контекст (activity)
	 * @param values массив файлов
	 */
	public FileArrayAdapter(Context context, List<BadmintonFile> values) {
		super(context, R.layout.file_layout, values);
		this.context = context;
		this.values = values;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row from file_layout; convertView is not reused.
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.file_layout, parent, false);

		TextView textView = rowView.findViewById(R.id.textViewFileName);
		ImageView imageView = rowView.findViewById(R.id.imageViewFile);

		BadmintonFile file = values.get(position);

		textView.setText(file.getName());

		// isFolder alone picks the icon; the name is shown as stored.
		if (file.isFolder()) {
			imageView.setImageResource(R.drawable.folder);
		} else {
			imageView.setImageResource(R.drawable.file);
		}

		return rowView;
	}
}
