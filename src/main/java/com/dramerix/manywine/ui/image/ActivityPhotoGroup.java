/*
 * Lets the user pick one image from the device and hands it back through the static
 * PhotoPicker.selectedPhotos list, with only RESULT_OK in the result. Paths are gathered on the
 * shared executor, first from MediaStore newest first, then from the public Pictures folder if
 * that gives none; the worker stores them in photos and calls scheduleLoad(0L), and onLoadTimeout
 * fills the grid.
 */
package com.dramerix.manywine.ui.image;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.PhotoPicker;
import com.dramerix.manywine.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片：传入 num 已选数量；选中的图片路径写入 PhotoPicker.selectedPhotos
 */
public class ActivityPhotoGroup extends BaseActivity {

    private GridView gridView;
    private View blankTip;
    private PhotoAdapter adapter;
    private List<String> photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_photo_group);
        super.onCreate(savedInstanceState);

        gridView = (GridView) findViewById(R.id.photo_grid);
        blankTip = findViewById(R.id.blank_tip);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // num is the count the caller has already picked: 0 replaces any earlier
                // selection, anything else appends, so the list grows by one per visit.
                int num = getIntent().getIntExtra("num", 0);
                if (num == 0) {
                    PhotoPicker.selectedPhotos.clear();
                }
                PhotoPicker.selectedPhotos.add((String) adapter.getItem(position));
                setResult(RESULT_OK);
                finish();
            }
        });

        loadPhotos();
    }

    private void loadPhotos() {
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> list = queryMediaStore();
                // An empty MediaStore result, from no images or a failed query, falls back to
                // scanning the Pictures folder.
                if (list.size() == 0) {
                    list = listPicturesDir();
                }
                photos = list;
                scheduleLoad(0L);
            }
        });
    }

    private List<String> queryMediaStore() {
        List<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA }, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
            // Only rows whose path still exists on disk are kept, dropping entries for deleted
            // files.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    list.add(path);
                }
            }
        } catch (Exception e) {
            // Any failure returns what was collected so far, possibly nothing, which then triggers
            // the folder fallback.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private List<String> listPicturesDir() {
        List<String> list = new ArrayList<String>();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // listFiles returns null for a missing or unreadable folder; that yields an empty list.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Lower-casing makes the extension test case-insensitive, so IMG.JPG matches;
                // subfolders are not searched.
                String name = f.getName().toLowerCase();
                if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    list.add(f.getAbsolutePath());
                }
            }
        }
        return list;
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        adapter.setPhotos(photos);
        // The blank tip shows only when neither source found an image.
        blankTip.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private class PhotoAdapter extends BaseAdapter {

        private List<String> photos;

        public void setPhotos(List<String> photos) {
            this.photos = photos;
            notifyDataSetChanged();
        }

        public int getCount() {
            return photos == null ? 0 : photos.size();
        }

        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            return photos != null && photos.size() > position ? photos.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.photo_img);
            ImageLoader.getInstance().displayImage("file://" + photos.get(position), imageView);
            return convertView;
        }
    }
}
