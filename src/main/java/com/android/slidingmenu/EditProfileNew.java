/*
 * Lets the user edit their profile status and avatar, keeping the preferences object held by
 * Utility, its local store and the server in step. Status edits and avatar deletion are written
 * into the preferences, saved locally and then sent. A tap on the avatar offers camera or gallery:
 * the camera writes to a file whose path getTempUri puts in imagePath, and onActivityResult turns
 * either result into an UploadPhoto request. After a successful upload, the returned link becomes
 * the avatar link and is saved, shown and sent like the other edits. imagePath survives activity
 * recreation through the saved instance state.
 */
package com.android.slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.talrodor.Chatandlearn.utility.ImageFilePath;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.UploadPhoto;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditProfileNew extends Activity implements OnClickListener {
    private ImageButton btnBack;
    private Button btnDelete;
    private ImageView ivAvatar;
    private TextView tvHeader;
    private Button btnSubmitStatus;
    private EditText etStatus;

    /**
     * Path of the photo being shot or picked; getTempUri sets it before the camera starts,
     * onActivityResult sets it for gallery picks, and the camera upload reads it back.
     */
    private String imagePath;

    /**
     * Request codes that tell onActivityResult which chooser entry produced a result.
     */
    private static final int RESULT_LOAD_IMAGE = 101;
    private static final int CAMERA_REQUEST_CODE = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // imagePath
        if (savedInstanceState != null) {
            // Restores the camera output path, which would otherwise be null if the activity is
            // recreated while the camera app is open, leaving the camera upload without a file.
            imagePath = savedInstanceState.getString("imagePath");
        }

        setContentView(R.layout.edit_profile_new);
        initViews();
        // Shows the stored avatar link at once; deleting and uploading call this again after
        // changing the link.
        updatePhoto();
    }



    private void initViews() {
        // Status edit
        etStatus = (EditText) findViewById(R.id.edtStatusS);
        String status = Utility.getInstance().getPreferences().status();
        // A null status gives an empty field; otherwise the cursor is placed after the last
        // character, so typing appends.
        if (status == null) {
            etStatus.setText("");
        } else {
            etStatus.setText(status);
            etStatus.setSelection(status.length());
        }
        // Font
        Typeface RobotoSlabRegular = Utility.getInstance().getFont(Utility.RobotoSlabRegular);

        btnDelete = (Button) findViewById(R.id.deletebutton);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // При удалении аватара ставим вместо него facebook-аватар.
                Utility.getInstance().getPreferences().avatarLink(Utility.getInstance().getPreferences().facebookAvatarLink());
                // The change is saved locally and shown before it is sent to the server.
                Utility.getInstance().savePreferencesToKeys();
                updatePhoto();

                Utility.getInstance().sendPreferences(EditProfileNew.this);
            }
        });

        btnBack = (ImageButton) findViewById(R.id.back_button);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout deleteandeditbuttonlayout = (LinearLayout) findViewById(R.id.deleteandeditbuttonlayout);
        deleteandeditbuttonlayout.setVisibility(View.VISIBLE);
        ivAvatar = (ImageView) findViewById(R.id.userprofilpicture);
        ivAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogForChoose();

            }
        });

        tvHeader = (TextView) findViewById(R.id.editprofileTextivew);
        tvHeader.setTypeface(RobotoSlabRegular);
        tvHeader.setTextColor(Color.WHITE);
        tvHeader.setTextSize(20);

        btnSubmitStatus = (Button) findViewById(R.id.btnEditProfileSubmit);
        btnSubmitStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.getInstance().getPreferences().status(etStatus.getText().toString());
                Utility.getInstance().savePreferencesToKeys();
                // Only success is overridden here; its toast is posted to the UI thread because
                // the callback is not assumed to run there.
                Utility.getInstance().sendPreferences(new SetPreferences.Callback(EditProfileNew.this) {
                    @Override
                    public void success() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(EditProfileNew.this, getString(R.string.toast_profile_updated),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }


    private void updatePhoto() {
        AQuery aq = new AQuery(this);
        // AQuery loads the image at the stored link into ivAvatar.
        aq.id(EditProfileNew.this.ivAvatar).image(Utility.getInstance().getPreferences().avatarLink());
    }

    @Override
    public void onClick(View v) {

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap b = null;
        // This camera branch is empty: the photo is read from imagePath further down, so b stays
        // null for it.
        if (CAMERA_REQUEST_CODE == requestCode && resultCode == RESULT_OK ) {
        }

        else if (requestCode == RESULT_LOAD_IMAGE
                && resultCode == RESULT_OK && null != data) {

            // Get the photo from user
            imagePath = ImageFilePath.getPath(this, data.getData());
            // The gallery URI is turned into a file path and decoded with 300 × 300 as the
            // requested bounds. If that gives null, imagePath falls back to the URI string and the
            // bitmap is decoded through the content resolver instead.
            b = BitmapUtilities.decodeSampledBitmapFromFile(this.imagePath, 300, 300);
            if (null == b) {
                imagePath = data.getData().toString();
                b = BitmapUtilities.decodeSampledBitmapFromUri(getContentResolver(), data.getData(), 300, 300);
            }
        }


        UploadPhoto uploadPhoto;
        // Any result other than RESULT_OK, such as a cancel, skips the upload entirely.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                try {
                    // Camera photos are uploaded as a file with a rotation read from EXIF:
                    // ORIENTATION_ROTATE_90 gives 90, and any orientation without a case here,
                    // normal or mirrored, gives 0.
                    ExifInterface exifInterface = new ExifInterface(imagePath);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    int rotate = 0;

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                    }

                    AppLog.Error("Orientation", "Фото необходимо повернуть на %d градусов.", rotate);

                    uploadPhoto = new UploadPhoto(Utility.getInstance().getPreferences().userId(), imagePath, rotate);
                } catch (IOException e) {
                    // Without its orientation the photo is sent unrotated.
                    e.printStackTrace();
                    uploadPhoto = new UploadPhoto(Utility.getInstance().getPreferences().userId(), imagePath, 0);
                }
            } else {
                // Every other successful result sends the decoded bitmap b.
                uploadPhoto = new UploadPhoto(Utility.getInstance().getPreferences().userId(), b);
            }

            uploadPhoto.send(new UploadPhoto.Callback(EditProfileNew.this) {
                @Override
                public void success() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // image is the value received by the UploadPhoto callback; its link is
                            // appended to Constants.IMAGE_URL to form the full avatar URL.
                            String large_image_url = Constants.IMAGE_URL + image.link();
                            Utility.getInstance().getPreferences().avatarLink(large_image_url);
                            Utility.getInstance().savePreferencesToKeys();
                            updatePhoto();

                            // Same order as the other edits: store the value, save locally,
                            // refresh the view, then send.
                            Utility.getInstance().sendPreferences(EditProfileNew.this);

                            Toast.makeText(EditProfileNew.this, getString(R.string.toast_upload_image_success),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void fail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditProfileNew.this, getString(R.string.toast_upload_image_failure),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private String getRealPathFromURI(Uri contentURI) {
        // With no cursor, the URI's own path is returned; otherwise the result is the DATA column
        // of the first row.
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {

            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.getString(idx);
            cursor.close();
            return result;
        }

    }

    private Uri getTempUri() {

        // The file is named after the current local time to the second, as
        // Camera_yyyyMMdd_HHmmss.jpg, so shots taken in different seconds get distinct files.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = simpleDateFormat.format(new Date());

        String path = Environment.getExternalStorageDirectory() + "/Chatandlearn";
        // onActivityResult reads this path for the camera upload, so this method must run before
        // the camera is launched.
        imagePath = path + "/Camera_" + currentDateandTime + ".jpg";

        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last directory level, and its result is ignored.
            file.mkdir();
        }

        file = new File(imagePath);

        if (!file.exists()) {
            try {
                // A failed creation is only printed; the URI is returned regardless.
                file.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(file);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString("imagePath", imagePath);
    }

    private void ShowDialogForChoose() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(new ArrayAdapter(EditProfileNew.this, android.R.layout.simple_list_item_1, new String[]{"Camera","Gallery"}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indices match the adapter array: 0 is "Camera" and 1 is "Gallery".
                        if (which == 0) {
                            Uri fileUri = getTempUri();
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes its photo to this file, which is why
                            // onActivityResult reads imagePath rather than the returned data.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                            startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                        } else if (which == 1) {
                            Intent i = new Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // The pick comes back as a content URI in data, which onActivityResult
                            // resolves.
                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        }

                    }
                });
        AlertDialog cameraChooseDialog = builder.create();
        cameraChooseDialog.show();

    }
}
