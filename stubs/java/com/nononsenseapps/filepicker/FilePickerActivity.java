// Stand-in for NoNonsense-FilePicker's FilePickerActivity (folder mode): lists the folders from the start path down, and returns the chosen one as a file:// Uri in the result's data.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends Activity {

    private final List<File> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private File dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the start path extra is read. The library's mode, multiple-selection and
        // create-folder extras are ignored, so this screen always picks exactly one folder.
        String start = getIntent().getStringExtra("nononsense.intent.START_PATH");

        pathView = new TextView(this);
        Button choose = new Button(this);
        choose.setText("Choose this folder");
        choose.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
            finish();
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> show(folders.get(position)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pathView);
        root.addView(choose);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show(new File(start != null ? start : "/"));
    }

    // Opens folder: its parent ("..") first, then its sub-folders by name.
    private void show(File folder) {
        dir = folder;
        pathView.setText(folder.getAbsolutePath());
        folders.clear();
        adapter.clear();
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                folders.add(child);
                adapter.add(child.getName());
            }
        }
    }
}
