/*
 * Screen for filling in one line of a quality check report: it shows the line's requirement,
 * builds an input widget for the line's value type, and manages photos attached to the line. The
 * report, the whole list of lines and the current index arrive as intent extras. Moving to the
 * next or previous line, or to the summary, first checks a range value, then saves the value
 * through QualityCheckReportLineAction.update, puts the saved line back into the list and starts a
 * fresh activity with that list. Pictures are fetched from the server, cached as local files named
 * by report, line and list position, and shown as thumbnails. They are added, replaced or deleted
 * through the camera and QualityCheckReportLinePictureAction, after which the list is reloaded.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

public class QualityReportLineActivity extends AppCompatActivity {

    /**
     * Tracks pending main work by key: "loading" for setup and nonconformance creation, "update"
     * while a line value is being saved.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Tracks picture work by key: "loading" for the list request and "loading_" plus the index for
     * each single file download, so parallel downloads are counted separately.
     */
    LoadingBar imageLoadingSpinner = new LoadingBar(this, R.id.imageLayout);

    QualityCheckReport checkReport;
    ArrayList<QualityCheckReportLine> checkReportLines;
    Integer currentIndex;
    QualityCheckReportLine currentCheckReportLine;
    List<QualityCheckReportLinePicture> linePictures;
    /**
     * Local file per picture, filled by loadPictureList; the value is null when the server
     * returned empty content, and there is no entry when the download failed.
     */
    Map<QualityCheckReportLinePicture, File> imageFiles = new HashMap<>();
    /**
     * Selected picture position; a value equal to linePictures.size() means a new picture that is
     * not on the server yet.
     */
    Integer currentPictureIndex = 0;
    ImageView imageView;
    /**
     * Both derived from currentPictureIndex in updatePictureView; imageFile is where the camera
     * writes and what updatePicture sends.
     */
    String pictureName;
    File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality_report_line);
        ApplicationUtils.setKeepScreenOn(this, true);

        checkReport = (QualityCheckReport) ActivityUtils.getExtra(this, "checkReport");
        checkReportLines = (ArrayList<QualityCheckReportLine>) ActivityUtils.getExtra(this, "checkReportLines");
        currentIndex = (Integer) ActivityUtils.getExtra(this, "currentIndex");
        // A missing index leaves the current line null, and loadCurrentLine in init dereferences
        // it.
        currentCheckReportLine = ValidatorUtils.isNotNull(currentIndex) ? checkReportLines.get(currentIndex) : null;

        init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped by the language helper before any resources are read from it.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nonconformance_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the nonconformance item has an action, but true is returned for every item.
        switch (item.getItemId()) {
            case R.id.action_nonconformance:
                MessageUtils.showQuestionDialog(this, getString(R.string.create_quality_nonconformance), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadingSpinner.add("loading");
                        // After the user confirms, a nonconformance is created for the current
                        // line; on success only the spinner is cleared and the screen stays as it
                        // is.
                        QualityNonconformanceAction.create(currentCheckReportLine.id, new RequestResponseListener() {
                            @Override
                            public void onResponse(String response) {
                                loadingSpinner.remove("loading");
                            }

                            @Override
                            public void onResponseError(Exception error) {
                                MessageUtils.showMessageDialog(QualityReportLineActivity.this, error.getMessage());
                                loadingSpinner.remove("loading");
                            }
                        });
                        dialog.dismiss();
                    }
                });
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    private void init() {
        // The setup steps run synchronously, so this key is only briefly shown; picture loading
        // uses imageLoadingSpinner instead.
        loadingSpinner.add("loading");

        // Up goes to the summary, right to the previous line and left to the next line, each
        // saving the current value first.
        findViewById(R.id.mainLayout).setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                goToSummary();
            }

            public void onSwipeRight() {
                returnPrevious();
            }

            public void onSwipeLeft() {
                continueNext();
            }
        });

        setupPictureView();
        loadCurrentLine();

        loadingSpinner.remove("loading");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera has written the photo into imageFile through EXTRA_OUTPUT, so it is uploaded
        // for the selected index.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            updatePicture();
        }
    }

    private void setupPictureView() {
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onOneTap() {
                // A tap retakes the selected picture and a long press deletes it, both only when
                // ValidatorUtils.isTrue accepts imageFile.
                if (ValidatorUtils.isTrue(imageFile)) {
                    promptTakePicture();
                }
            }

            public void onLongPress() {
                if (ValidatorUtils.isTrue(imageFile)) {
                    promptDeletePicture();
                }
            }

            public void onSwipeTop() {
                goToSummary();
            }

            public void onSwipeRight() {
                returnPrevious();
            }

            public void onSwipeLeft() {
                continueNext();
            }
        });
    }

    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 101;

    private void promptTakePicture() {

        // imageFile must already point at the slot set by setImageIndex or updatePictureView; the
        // FileProvider URI lets the camera app write into this app's file.
        Uri imageFileUri =
                FileProvider.getUriForFile(
                        this,
                        ApplicationUtils.FILE_PROVIDER_AUTHORITY,
                        imageFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no app can handle the capture intent, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }

    }

    private void promptDeletePicture() {
        MessageUtils.showQuestionDialog(this, getString(R.string.question_do_you_want_to_delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            deletePicture();
            dialog.dismiss();
            }
        });
    }

    private void deletePicture() {
        // The file is removed before updatePicture, so the upload callback sees a missing file and
        // treats the call as a deletion.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        updatePicture();
    }

    private void updatePictureCaches() {
        // Moves cached files of the pictures after the deleted one down by one position so names
        // match the server list again. Example: with pictures 0 to 3 and index 1 deleted, file _2
        // becomes _1 and then _3 becomes _2; ascending order matters because each target name was
        // freed in the step before.
        for (Integer i = currentPictureIndex + 1; i < linePictures.size(); i++) {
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
        // Stays null when the index is the new slot at linePictures.size(), so the call adds a
        // picture instead of replacing one.
        QualityCheckReportLinePicture reportLinePicture = null;
        if (currentPictureIndex < linePictures.size()) {
            reportLinePicture = linePictures.get(currentPictureIndex);
        }
        QualityCheckReportLinePictureAction.updatePicture(currentCheckReportLine, reportLinePicture, imageFile, pictureName, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // A missing file after the call means a deletion, so later cached files are
                // renamed before the list is reloaded; on error nothing is reloaded.
                if (!ValidatorUtils.isTrue(imageFile) || !imageFile.exists()) {
                    updatePictureCaches();
                }
                loadLinePictures();
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(QualityReportLineActivity.this, error.getMessage());
            }
        });
    }

    private void updatePictureView() {
        // Re-derives the slot's file from the index, so the shown image and the camera target
        // always follow currentPictureIndex.
        pictureName = getPictureFileName(currentPictureIndex);
        imageFile = FileUtils.newFile(pictureName);

        if (imageFile != null && imageFile.exists()) {
            // The full image file is decoded here, not a thumbnail; with no file the view is
            // cleared.
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private void loadCurrentLine() {
        ViewUtils.setText(this, R.id.tvNeedValue, currentCheckReportLine.requirement.driver.need);
        ViewUtils.setText(this, R.id.tvDriverValue, currentCheckReportLine.requirement.driver);
        ViewUtils.setText(this, R.id.tvCheckReportLineTargetValue, currentCheckReportLine.getDetailedDescription());
        setTitle(currentCheckReportLine.qualityCheckReport + " -> " + currentCheckReportLine.description);
        // The picture list is set up before loading so the add button and layout manager exist
        // when the thumbnails arrive.
        setupPictureList();
        loadLinePictures();
        loadLineValueView();
    }

    private void setupPictureList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.imageList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ImageView imageView = (ImageView) findViewById(R.id.addImage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting index size points imageFile at a file name that does not exist yet,
                // which the camera then writes into. Taps are ignored until the list has loaded.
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
            public void onResponse(String response) {
                // The "result" list of the response becomes the new picture list; its order gives
                // the positions used in cache file names.
                linePictures = DataUtils.mapToObjects((List) DataUtils.jsonToMap(response).get("result"), QualityCheckReportLinePicture.class);
                loadPictureList();
                imageLoadingSpinner.remove("loading");
            }

            @Override
            public void onResponseError(Exception error) {
                MessageUtils.showMessageDialog(QualityReportLineActivity.this, error.getMessage());
                imageLoadingSpinner.remove("loading");
            }
        });
    }

    private void loadPictureList() {
        for (QualityCheckReportLinePicture linePicture : linePictures) {
            // The position is looked up by indexOf and is captured with the key and file name by
            // the download callback below.
            Integer index = linePictures.indexOf(linePicture);
            String loadingKey = "loading_" + index;
            String fileName = getPictureFileName(index);

            imageLoadingSpinner.add(loadingKey);
            File file = FileUtils.newFile(fileName);
            // A cached file is reused without a server call; the main image is refreshed if this
            // is the selected picture.
            if (file != null && file.exists()) {
                imageFiles.put(linePicture, file);
                if (index.equals(currentPictureIndex)) {
                    updatePictureView();
                }
                imageLoadingSpinner.remove(loadingKey);
            } else {
                FileUploadQuery.getFileContent(linePicture.picture.id, new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // The content arrives as base64 under "result"; empty content stores null,
                        // which shows as a blank thumbnail.
                        String base64 = (String) DataUtils.jsonToMap(response).get("result");
                        File file = null;
                        if (!ValidatorUtils.isNullOrEmpty(base64)) {
                            file = FileUtils.base64ToFile(base64, fileName);
                        }
                        imageFiles.put(linePicture, file);
                        // The whole list view is rebuilt after each download so the new thumbnail
                        // appears.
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

        // Runs before async downloads finish, showing cached thumbnails at once and blanks for the
        // pending ones.
        loadPictureListView();
    }

    private void loadPictureListView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.imageList);
        // One entry per picture in server order, so adapter positions equal picture indexes;
        // pictures missing from the map give null.
        List<File> data = new ArrayList<>();
        for (QualityCheckReportLinePicture linePicture : linePictures) {
            File file = imageFiles.get(linePicture);
            data.add(file);
        }

        PictureListAdapter adapter = new PictureListAdapter(getApplicationContext(), data);
        recyclerView.setAdapter(adapter);
    }

    class PictureListAdapter extends RecyclerView.Adapter<PictureViewHolder> {

        Context context;
        List<File> data;

        public PictureListAdapter(Context context, List<File> data) {
            this.context = context;
            this.data = data;
        }

        // Inflate the custom layout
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
            Integer index = position;
            File picture = data.get(index);

            View itemView = holder.itemView;
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            if (ValidatorUtils.isTrue(picture)) {
                // The full file is decoded first and then cut to a 100 by 100 thumbnail.
                imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(picture.getAbsolutePath()), 100, 100));
            } else {
                imageView.setImageDrawable(null);
            }

            // A tap selects the picture for the main view; a long press selects it and then asks
            // to delete it, so deletePicture acts on that picture.
            itemView.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onOneTap() {
                    setImageIndex(index);
                }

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

    /**
     * Input view built by loadLineValueView; getValue reads from it and checkForRange writes the
     * normalised number back into it.
     */
    View lineValue;

    private String getPictureFileName(Integer index) {
        // Cache name from the report, the line and the list position, with spaces turned into
        // underscores; for index 2 it ends in "_2.jpg". Because the position is part of the name,
        // the files must be renamed when an earlier picture is removed.
        String fileName = "QRL-image-" + checkReport + "-" + currentCheckReportLine + "_" + index + ".jpg";
        return fileName.replace(" ", "_");
    }

    private void loadLineValueView() {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.container);
        // A plain View remains for any type not handled below, and getValue then returns null.
        lineValue = new View(this);

        Boolean readOnly = ValidatorUtils.isTrue(currentCheckReportLine.readOnly);

        switch (currentCheckReportLine.type) {
            case TEXT:
                EditText editText = new EditText(this);
                editText.setText(currentCheckReportLine.value);
                editText.setEnabled(!readOnly);
                editText.setWidth(200);
                lineValue = editText;
                break;

            case NUMERIC:
                EditText editNumber = new EditText(this);
                // NUMERIC takes unsigned decimals, while RANGE below also allows a sign.
                editNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editNumber.setText(currentCheckReportLine.value);
                editNumber.setEnabled(!readOnly);
                editNumber.setWidth(200);
                lineValue = editNumber;
                break;

            case RANGE:
                EditText editRangeNumber = new EditText(this);
                editRangeNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                editRangeNumber.setText(currentCheckReportLine.value);
                editRangeNumber.setEnabled(!readOnly);
                editRangeNumber.setWidth(200);
                lineValue = editRangeNumber;
                break;

            case BOOLEAN:
                CheckBox checkBox = new CheckBox(this);
                // Checked only when a target exists and the stored value equals it; getValue maps
                // checked back to targetValue and unchecked to null.
                if (Objects.equals(currentCheckReportLine.value, currentCheckReportLine.targetValue) && currentCheckReportLine.targetValue != null) {
                    checkBox.setChecked(true);
                }
                checkBox.setEnabled(!readOnly);
                checkBox.setWidth(40);
                lineValue = checkBox;
                break;

        }

        viewGroup.addView(lineValue);
    }

    /**
     * The buttons use the same save-then-move paths as the swipes.
     */
    public void onContinueButton(View view) {
        continueNext();
    }

    public void onReturnButton(View view) {
        returnPrevious();
    }

    public void onListButton(View view) {
        goToSummary();
    }

    private void continueNext() {
        if (checkForRange()) {
            loadingSpinner.add("update");
            // Saves the value; the spinner is cleared in updateReportLine on success, or here on
            // error, where the screen stays.
            QualityCheckReportLineAction.update(currentCheckReportLine.id, getValue(currentCheckReportLine), new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    updateReportLine(response);
                    openNext();
                }

                @Override
                public void onResponseError(Exception error) {
                    MessageUtils.showMessageDialog(QualityReportLineActivity.this, error.getMessage());
                    loadingSpinner.remove("update");
                }
            });
        } else {

            // The message shows the requirement's target value so the user sees the allowed
            // bounds.
            MessageUtils.showMessageDialog(this, getString(R.string.value_not_in_range, currentCheckReportLine.requirement.targetValue));
        }
    }

    private void returnPrevious() {
        if (checkForRange()) {
            loadingSpinner.add("update");
            QualityCheckReportLineAction.update(currentCheckReportLine.id, getValue(currentCheckReportLine), new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    updateReportLine(response);
                    openPrevious();
                }

                @Override
                public void onResponseError(Exception error) {
                    MessageUtils.showMessageDialog(QualityReportLineActivity.this, error.getMessage());
                    loadingSpinner.remove("update");
                }
            });
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.value_not_in_range, currentCheckReportLine.requirement.targetValue));
        }
    }

    private boolean checkForRange() {
        // Only RANGE requirements with a non-empty value are checked; every other case passes.
        if (currentCheckReportLine.requirement.type == RequirementType.RANGE && getValue(currentCheckReportLine).length() > 0) {
            // the target value holds both bounds separated by ';', enclosed by one character on each side
            String range = currentCheckReportLine.targetValue.substring(1, currentCheckReportLine.targetValue.length() - 1);

            int semicolonPosition = range.indexOf(';');

            BigDecimal firstNumber = new BigDecimal(range.substring(0, semicolonPosition).trim());
            BigDecimal secondNumber = new BigDecimal(range.substring(semicolonPosition + 1).trim());

            // Everything except digits, dots, commas and minus is dropped, so "2,5 mm" becomes
            // "2,5".
            String value = getValue(currentCheckReportLine).replaceAll("[^0-9.,-]", "");
            // A decimal comma is accepted: "2,5" is read as 2.5. Input that is still not a number
            // after this, such as a lone "-" or ".", counts as out of range.
            BigDecimal decimalValue;
            try {
                decimalValue = new BigDecimal(value.replaceAll(",", "."));
            } catch (NumberFormatException e) {
                return false;
            }
            // The normalised number is written back, so "2,5 mm" is saved as "2.5".
            ViewUtils.setText((EditText) lineValue, decimalValue.toString());

            // Both bounds are inclusive: with bounds 1 and 5, 5 passes and 5.1 fails.
            return firstNumber.compareTo(decimalValue) > 0 || decimalValue.compareTo(secondNumber) > 0 ? false : true;
        }

        return true;
    }

    private void goToSummary() {
        if (checkForRange()) {
            loadingSpinner.add("update");
            QualityCheckReportLineAction.update(currentCheckReportLine.id, getValue(currentCheckReportLine), new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    updateReportLine(response);
                    openSummary();
                }

                @Override
                public void onResponseError(Exception error) {
                    MessageUtils.showMessageDialog(QualityReportLineActivity.this, error.getMessage());
                    loadingSpinner.remove("update");
                }
            });
        } else {
            MessageUtils.showMessageDialog(this, getString(R.string.value_not_in_range, currentCheckReportLine.requirement.targetValue));
        }
    }

    private void updateReportLine(String response) {
        // The entry at the current index is swapped for the saved line from the server, so the
        // list passed to the next screen holds the new value.
        checkReportLines.remove(currentIndex.intValue());
        currentCheckReportLine = (QualityCheckReportLine) DataUtils.mapToObject((Map<String, Object>) DataUtils.jsonToMap(response).get("result"), QualityCheckReportLine.class);
        checkReportLines.add(currentIndex.intValue(), currentCheckReportLine);
        loadingSpinner.remove("update");
    }

    private String getValue(QualityCheckReportLine qualityCheckReportLine) {
        if (lineValue instanceof CheckBox) {
            // A checked box stands for meeting the target, so the target itself is sent as the
            // value.
            return ((CheckBox) lineValue).isChecked() ? qualityCheckReportLine.targetValue : null;
        } else if (lineValue instanceof EditText) {
            return ((EditText) lineValue).getText().toString();
        }

        return null;
    }

    private void openNext() {
        QualityCheckReportLine next = getNext();

        // Past the last line the summary opens instead.
        if (ValidatorUtils.isTrue(next)) {
            switchTo(next, true);
        } else {
            openSummary();
        }
    }

    private void openPrevious() {
        QualityCheckReportLine previous = getPrevious();

        // Before the first line the summary opens instead.
        if (ValidatorUtils.isTrue(previous)) {
            switchTo(previous, false);
        } else {
            openSummary();
        }
    }

    private QualityCheckReportLine getNext() {
        if (currentIndex < checkReportLines.size() - 1) {
            return checkReportLines.get(currentIndex + 1);
        } else {
            return null;
        }
    }

    private QualityCheckReportLine getPrevious() {
        if (currentIndex > 0) {
            return checkReportLines.get(currentIndex - 1);
        } else {
            return null;
        }
    }

    private void switchTo(QualityCheckReportLine reportLine, Boolean forward) {
        Intent intent = new Intent(this, QualityReportLineActivity.class);
        ActivityUtils.fillExtrasFromParent(this, intent);
        intent.putExtra("checkReport", checkReport);
        intent.putExtra("checkReportLines", checkReportLines);
        // The list is sent back with its saved entries, and the new index is found again with
        // indexOf.
        intent.putExtra("currentIndex", checkReportLines.indexOf(reportLine));

        ApplicationUtils.startClearedActivity(this, intent);
        // The slide direction follows the move: forward slides in from the right, back slides in
        // from the left.
        if (forward) {
            overridePendingTransition(R.anim.slide_in_right_short, R.anim.slide_out_left_short);
        } else {
            overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_right_short);
        }
    }

    private void openSummary() {
        Intent intent = new Intent(this, QualityReportSummaryActivity.class);
        ActivityUtils.fillExtrasFromParent(this, intent);
        intent.putExtra("checkReport", checkReport);
        // No index is passed, since the summary covers the whole list.
        intent.putExtra("checkReportLines", checkReportLines);

        ApplicationUtils.startClearedActivity(this, intent);
        overridePendingTransition(R.anim.slide_in_down_short, R.anim.slide_out_up_short);
    }

    private void setImageIndex(Integer index) {
        // The index also chooses the file the camera writes to and the picture that updatePicture
        // replaces or deletes.
        currentPictureIndex = index;
        updatePictureView();
    }

}
