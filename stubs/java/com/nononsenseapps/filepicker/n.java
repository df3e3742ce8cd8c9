// Stand-in for NoNonsense-FilePicker's Utils (minified name n): the picked Uris of a result, and the File behind a picked Uri.
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class n {

    // getSelectedFilesFromResult(Intent): a single pick comes as the result's data
    public static List<Uri> c(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    // getFileForUri(Uri)
    public static File b(Uri uri) {
        return new File(uri.getPath());
    }
}
