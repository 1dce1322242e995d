/*
 * Shows each integer in the list as an image row, both for the selected item and for the drop-down
 * list. The value picks one of eight drawables, points0 to points7.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PointsArrayAdapter extends ArrayAdapter
{
	private final Context context;
	private final List<Integer> values;

	public PointsArrayAdapter(Context context, List<Integer> values) {
		super(context, R.layout.points_layout, values);
		this.context = context;
		this.values = values;
	}

	/**
	 * Each call inflates a new row from file_layout and reuses only its image and text views;
	 * convertView is passed in but not reused.
	 */
	private View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.file_layout, parent, false);

		TextView textView = rowView.findViewById(R.id.textViewFileName);
		ImageView imageView = rowView.findViewById(R.id.imageViewFile);

		// Values 0 to 7 pick the matching drawable. Any other value leaves the image view as the
		// inflated layout has it, and the text view is never filled.
		int num = values.get(position);

		switch (num) {
			case 0:
				imageView.setImageResource(R.drawable.points0);
				break;
			case 1:
				imageView.setImageResource(R.drawable.points1);
				break;
			case 2:
				imageView.setImageResource(R.drawable.points2);
				break;
			case 3:
				imageView.setImageResource(R.drawable.points3);
				break;
			case 4:
				imageView.setImageResource(R.drawable.points4);
				break;
			case 5:
				imageView.setImageResource(R.drawable.points5);
				break;
			case 6:
				imageView.setImageResource(R.drawable.points6);
				break;
			case 7:
				imageView.setImageResource(R.drawable.points7);
				break;
		}

		return rowView;
	}

	@Override
	public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
}
