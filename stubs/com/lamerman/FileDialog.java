/*
 * Stand-in for the file-picker library, which no registry serves: a small activity that starts at
 * START_PATH, takes a file name and returns the full path as RESULT_PATH.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Shows START_PATH (root when absent), a name field and Save; Save with a non-blank trimmed name
 * returns RESULT_OK with that name joined to START_PATH.
 */
public class FileDialog extends Activity {

	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";

	private String startPath;
	private EditText fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startPath = getIntent().getStringExtra(START_PATH);
		if (startPath == null) {
			startPath = "/";
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView path = new TextView(this);
		path.setText(startPath);
		fileName = new EditText(this);
		fileName.setHint("File name");
		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = fileName.getText().toString().trim();
				if (name.length() > 0) {
					setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, new File(startPath, name).getPath()));
					finish();
				}
			}
		});
		layout.addView(path);
		layout.addView(fileName);
		layout.addView(save);
		setContentView(layout);
	}
}
