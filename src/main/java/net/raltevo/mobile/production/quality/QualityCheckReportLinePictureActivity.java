/*
 * Shows the pictures attached to one quality check report line: a large view for the picture at
 * currentPictureIndex and a horizontal strip of thumbnails for all of them. loadLinePictures
 * fetches the picture list from the backend, and loadPictureList then reuses a local file or
 * downloads its content, caching each under a name built from report, line and list index. Taking
 * a photo writes into the current index's file through the camera app, and onActivityResult
 * uploads it with updatePicture. Deleting removes the local file and also goes through
 * updatePicture, whose success path renames later cached files one index down and reloads the
 * list.
 */
package net.raltevo.mobile.production.quality;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.app.OnSwipeTouchListener;
import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FileUploadQuery;
import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.ui.ViewUtils;

public class QualityCheckReportLinePictureActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to recognise the camera's result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 101;
    QualityCheckReportLine currentCheckReportLine;
    QualityCheckReport checkReport;
    List<QualityCheckReportLinePicture> linePictures;
    /**
     * Local file per picture, filled by loadPictureList; an entry is missing while its download is
     * pending or after it fails, and null when the download returned empty content.
     */
    Map<QualityCheckReportLinePicture, File> imageFiles = new HashMap<>();
    /**
     * Two spinners keyed by string tokens: one covers the main layout during setup and uploads,
     * the other the image area while the list and each picture file load.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    LoadingBar imageLoadingSpinner = new LoadingBar(this, R.id.imageLayout);

    /**
     * File and name for the picture at currentPictureIndex, recomputed by updatePictureView; the
     * camera writes into imageFile and upload and delete act on it.
     */
    File imageFile;
    String pictureName;
    /**
     * Index into linePictures; it equals linePictures.size() when the add button prepares a slot
     * for a new picture.
     */
    Integer currentPictureIndex = 0;

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality_report_line_picture);
        ApplicationUtils.setKeepScreenOn(QualityCheckReportLinePictureActivity.this, true);

        // Both extras must be present, since getPictureFileName and loadCurrentLine read them.
        checkReport = (QualityCheckReport) ActivityUtils.getExtra(this, "CheckReport");
        currentCheckReportLine = (QualityCheckReportLine) ActivityUtils.getExtra(this, "CheckReportLine");

        init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = ApplicationUtils.setLanguage(newBase);
        super.attachBaseContext(newBase);
    }

    private void init() {
        loadingSpinner.add("loading");

        setupPictureView();
        loadCurrentLine();

        loadingSpinner.remove("loading");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture starts an upload; the camera has already written into
        // imageFile, passed as EXTRA_OUTPUT. updatePicture's listener removes the loadingScanned
        // token on success and on error.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            loadingSpinner.add("loadingScanned");
            updatePicture();
        }
    }

    private void setupPictureView() {
        imageView = (ImageView) findViewById(R.id.imageView);

        // Swipes left or right leave the screen; tap and long press act only when
        // ValidatorUtils.isTrue accepts the current imageFile.
        imageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeLeft() {
                onBackPressed();
            }

            public void onSwipeRight() {
                onBackPressed();
            }

            public void onSwipeTop() {
            }

            public void onOneTap() {
                if (ValidatorUtils.isTrue(imageFile)) {
                    promptTakePicture();
                }
            }

            public void onLongPress() {
                if (ValidatorUtils.isTrue(imageFile)) {
                    promptDeletePicture();
                }
            }
        });
    }

    public void onListButton(View view) {
        QualityCheckReportLinePictureActivity.this.onBackPressed();
    }

    private void promptTakePicture() {
        // The camera app writes through a FileProvider content URI for imageFile, so
        // updatePictureView must have set imageFile first.
        Uri imageFileUri = FileProvider.getUriForFile(this, ApplicationUtils.FILE_PROVIDER_AUTHORITY, imageFile);

        Intent takePictureIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to take a picture, nothing is started and no result comes back.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void promptDeletePicture() {
        MessageUtils.showQuestionDialog(this,
                getString(R.string.question_do_you_want_to_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is deleted only after the user confirms the question dialog.
                        deletePicture();
                        dialog.dismiss();
                    }
                });
    }

    private void deletePicture() {
        // The local copy goes first, so updatePicture sends a file that no longer exists and its
        // success path shifts the later cached files.
        if (imageFile.exists()) {
            imageFile.delete();
        }

        updatePicture();
    }

    private void updatePictureCaches() {
        // Renames each cached file after the current index to the name for the index below it, so
        // names keep matching list positions once the current picture is gone. With pictures 0 to
        // 3 and index 1, the files of 2 and 3 get the names for 1 and 2. Missing or null entries
        // are skipped.
        for (Integer i = currentPictureIndex + 1; i < linePictures.size(); i ++) {
            QualityCheckReportLinePicture linePicture = linePictures.get(i);

            File file = imageFiles.get(linePicture);

            String newFileName = getPictureFileName(i - 1);
            File renameTo = FileUtils.newFile(newFileName);

            if (ValidatorUtils.isTrue(file) && file.exists()) {
                file.renameTo(renameTo);
            }
        }
    }

    private void updatePicture() {
        // Stays null when the index is one past the last picture, the add case from the add
        // button.
        QualityCheckReportLinePicture reportLinePicture = null;

        if (currentPictureIndex < linePictures.size()) {
            reportLinePicture = linePictures.get(currentPictureIndex);
        }

        // Sends the line, the existing picture record if any, and the local file and its name.
        QualityCheckReportLinePictureAction.updatePicture(currentCheckReportLine, reportLinePicture, imageFile, pictureName, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                // No file left means this update was a delete, so cached names are shifted before
                // the list is reloaded.
                if (!ValidatorUtils.isTrue(imageFile) || !imageFile.exists()) {
                    updatePictureCaches();
                }

                // Reloading rebuilds both the thumbnail strip and the large view in the backend's
                // order.
                loadLinePictures();

                loadingSpinner.remove("loadingScanned");
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(QualityCheckReportLinePictureActivity.this, error.getMessage());
                loadingSpinner.remove("loadingScanned");
            }
        });
    }

    private void updatePictureView() {
        // Recomputes name and file for the current index even when the file does not exist yet; a
        // missing file just clears the large view.
        pictureName = getPictureFileName(currentPictureIndex);
        imageFile = FileUtils.newFile(pictureName);

        if (imageFile != null && imageFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private void loadCurrentLine() {
        ViewUtils.setText(this, R.id.tvCheckReportLineTargetValue,
                currentCheckReportLine.getDetailedDescription());

        setTitle(currentCheckReportLine.qualityCheckReport + " -> " + currentCheckReportLine.description);

        setupPictureList();
        loadLinePictures();
    }

    private void setupPictureList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.imageList);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ImageView imageView = (ImageView) findViewById(R.id.addImage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting index size names a fresh file one past the last picture before the
                // camera starts. Taps are ignored until the list has loaded.
                if (ValidatorUtils.isNotNull(linePictures)) {
                    setImageIndex(linePictures.size());
                    promptTakePicture();
                }
            }
        });
    }

    private void loadLinePictures() {
        imageLoadingSpinner.add("loading");

        QualityCheckReportLinePictureQuery.getPictures(currentCheckReportLine, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                // The pictures arrive under the result key and replace the previous list.
                Map result = DataUtils.jsonToMap(json);

                linePictures = DataUtils.mapToObjects((List) result.get("result"),
                        QualityCheckReportLinePicture.class);
                loadPictureList();

                imageLoadingSpinner.remove("loading");
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(QualityCheckReportLinePictureActivity.this, error.getMessage());
                imageLoadingSpinner.remove("loading");
            }
        });
    }

    private void loadPictureList() {
        // Each cache name comes from the list position, so an index always maps to the same local
        // file. One token per index keeps imageLoadingSpinner up until every file is found or its
        // download ends.
        for (QualityCheckReportLinePicture linePicture : linePictures) {
            // indexOf gives the position of the first element equal to this one.
            Integer index = linePictures.indexOf(linePicture);

            String loadingKey = "loading_" + index;
            String fileName = getPictureFileName(index);

            imageLoadingSpinner.add(loadingKey);

            File file = FileUtils.newFile(fileName);
            // A file already on disk is used without downloading, and its token is cleared at
            // once.
            if (file != null && file.exists()) {
                imageFiles.put(linePicture, file);

                if (index.equals(currentPictureIndex)) {
                    updatePictureView();
                }

                imageLoadingSpinner.remove(loadingKey);
            } else {
                // Otherwise the medium-size file content is fetched by id and written under the
                // cache name; the strip is rebuilt after each download so thumbnails appear as
                // they arrive.
                FileUploadQuery.getFileContent(linePicture.picture.medium.id, new RequestResponseListener() {
                    @Override
                    public void onResponse(String json) {
                        Map jsonResponse = DataUtils.jsonToMap(json);
                        String fileContent = (String) jsonResponse.get("result");

                        File file = null;
                        // Empty content stores null, which the adapter shows as a blank thumbnail.
                        if (!ValidatorUtils.isNullOrEmpty(fileContent)) {
                            file = FileUtils.base64ToFile(fileContent, fileName);
                        }

                        imageFiles.put(linePicture, file);

                        loadPictureListView();

                        if (index.equals(currentPictureIndex)) {
                            updatePictureView();
                        }

                        imageLoadingSpinner.remove(loadingKey);
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        imageLoadingSpinner.remove(loadingKey);
                    }
                });
            }
        }

        // Builds the strip at once from whatever files are known; each download rebuilds it later.
        loadPictureListView();
    }

    private void loadPictureListView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.imageList);

        // Files are listed in linePictures order, so adapter positions equal picture indexes.
        List<File> pics = new ArrayList<>();
        for (QualityCheckReportLinePicture linePicture : linePictures) {
            File file = imageFiles.get(linePicture);
            pics.add(file);
        }

        // Each rebuild sets a new adapter, so the strip always reflects imageFiles at that moment.
        PictureListAdapter listAdapter = new PictureListAdapter(getApplicationContext(), pics);
        recyclerView.setAdapter(listAdapter);
    }

    class PictureListAdapter extends RecyclerView.Adapter<PictureViewHolder> {
        Context context;
        List<File> data;

        public PictureListAdapter(Context context, List<File> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.rv_picture_entry, parent, false);

            PictureViewHolder viewHolder = new PictureViewHolder(contactView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(PictureViewHolder holder, int position) {
            // The bound position is captured so both touch handlers select the matching picture
            // index.
            final Integer index = position;
            File picture = data.get(index);

            final View itemView = holder.itemView;
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            // Null entries, from pending or empty downloads, show no thumbnail.
            if (ValidatorUtils.isTrue(picture)) {
                // Decodes the full file, then scales it to a 100 by 100 thumbnail.
                imageView.setImageBitmap(ThumbnailUtils
                        .extractThumbnail(BitmapFactory.decodeFile(picture.getAbsolutePath()), 100, 100));
            } else {
                imageView.setImageDrawable(null);
            }

            itemView.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onOneTap() {
                    setImageIndex(index);
                }

                // Selecting first makes promptDeletePicture act on this picture's file.
                public void onLongPress() {
                    setImageIndex(index);
                    promptDeletePicture();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    public class PictureViewHolder extends RecyclerView.ViewHolder {
        public PictureViewHolder(View itemView) {
            super(itemView);
        }
    }

    private String getPictureFileName(Integer index) {
        // Joins the string forms of report and line with the index and turns spaces into
        // underscores; index 2 gives a name ending in _2.jpg.
        String fileName = "QRL-image-" + checkReport + "-" + currentCheckReportLine + "_" + index + ".jpg";

        return fileName.replace(" ", "_");
    }

    private void setImageIndex(Integer index) {
        // Every index change refreshes imageFile and pictureName, which the camera, delete and
        // upload paths read.
        currentPictureIndex = index;
        updatePictureView();
    }
}
