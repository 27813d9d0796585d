/*
 * Profile-photo screen: the user picks a gallery image or takes a camera shot, the image is
 * uploaded, and the returned link is stored as the avatar link in preferences. Only a successful
 * upload sets image_selected, and the finish button checks that flag before it sends preferences
 * and moves on to MainActivity with the same user id. imagePath is the shared state. It is a file
 * path, a content URI string, or the camera output path, and setPhoto redraws from it. It survives
 * recreation through the saved-state bundle. With no path, setPhoto shows a placeholder, or loads
 * and uploads the Facebook avatar when an fbid exists.
 */
package com.lorvino.chatlearn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.talrodor.Chatandlearn.utility.ImageFilePath;
import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.chatlearn.api.v1.SetPreferences;
import com.lorvino.chatlearn.api.v1.UploadPhoto;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityPhoto extends Activity {

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    static int PICK_IMAGE = 100;
    static int CAMERA_REQUEST_CODE = 101;

    /**
     * Set by getTempUri before the camera starts, or by onActivityResult after a pick. When the
     * picked image cannot be decoded from a file, it holds the content URI string instead.
     */
    String imagePath;
    String avatarLink;
    /**
     * Turned true only inside upload-success callbacks, or restored from saved state; false blocks
     * the finish button.
     */
    boolean image_selected = false;

    /**
     * Plain width and height pair returned by scaleSameRatio.
     */
    public static class Rect{
        int width;
        int height;

        public Rect(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Fits the longer side into imageScaledWidth and keeps the ratio, multiplying before dividing
     * so integer division truncates only once. For example, 1600x1200 with 800 gives 800x600, and
     * 1000x2000 gives 400x800. A 600x400 image is already within the limit and comes back
     * unchanged. A square image takes the first branch.
     */
    public static Rect scaleSameRatio(int imageWidth, int imageHeight, int imageScaledWidth){
        int resultWidth, resultHeight;
        if(imageWidth >= imageHeight && imageWidth > imageScaledWidth){
            resultWidth = imageScaledWidth;
            resultHeight = imageScaledWidth * imageHeight/imageWidth;
            return new Rect(resultWidth,resultHeight);
        } else if(imageHeight > imageWidth && imageHeight > imageScaledWidth){
            resultHeight = imageScaledWidth;
            resultWidth = imageWidth*imageScaledWidth/imageHeight;
            return new Rect(resultWidth,resultHeight);
        } else {
            return new Rect(imageWidth,imageHeight);
        }
    }

    /**
     * Also stores the built path in imagePath as a side effect, so onActivityResult can later find
     * the camera output. The file name carries a timestamp to the second. mkdir creates only the
     * last directory level.
     */
    private Uri getTempUri() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dt = sdf.format(new Date());
        String rootPath = Environment.getExternalStorageDirectory() + "/Chatandlearn";
        imagePath = rootPath + "/Camera_" + dt + ".jpg";

        File rootDir = new File(rootPath);
        if(!rootDir.exists())
            rootDir.mkdir();

        File imageFile = new File(imagePath);
        return Uri.fromFile(imageFile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gga_photo);

        // The extras must exist, because getExtras() is used directly; this id is passed on
        // unchanged to MainActivity.
        final long user_id = getIntent().getExtras().getLong("id");

        Button btnChoose = (Button) findViewById(R.id.btnChoose);
        btnChoose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
            }
        });

        Button btnShot = (Button) findViewById(R.id.btnShot);
        btnShot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getTempUri must run before the camera starts, so that imagePath already names
                // the file the camera writes through EXTRA_OUTPUT.
                Uri uri = getTempUri();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                AppLog.wtf("ActivityPhoto", "imagePath=%s", imagePath);
                startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
            }
        });

        Button btnFinish = (Button) findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent until an upload has succeeded.
                if (!image_selected)
                    Toast.makeText(ActivityPhoto.this, getString(R.string.toast_upload_image_warning), Toast.LENGTH_LONG).show();
                else {
                    Utility.getInstance().sendPreferences(new SetPreferences.Callback(ActivityPhoto.this) {
                        @Override
                        public void success() {
                            // Both callbacks hop to the UI thread before touching dialogs or
                            // toasts.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Dialog d = new Dialog(ActivityPhoto.this);
                                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    d.setContentView(R.layout.ggd_registration_success);
                                    Button btnChat = (Button) d.findViewById(com.facebook.R.id.button);
                                    btnChat.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                            // The activity is finished before MainActivity starts,
                                            // so back does not return to this screen.
                                            finish();

                                            Intent i = new Intent(ActivityPhoto.this, MainActivity.class);
                                            i.putExtra("id", user_id);
                                            startActivity(i);

                                        }
                                    });
                                    // Not cancelable, so the button is the only way out of the
                                    // dialog.
                                    d.setCancelable(false);
                                    d.show();
                                }
                            });

                        }

                        @Override
                        public void fail() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityPhoto.this,
                                            getString(R.string.toast_settings_saving_failure), Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    });
                }
            }
        });
        // A recreated screen draws its photo in onRestoreInstanceState, once the path is back.
        if (savedInstanceState == null)
            setPhoto();
    }

    /**
     * Picks the source by state. With no path and no fbid it shows the add-image placeholder. With
     * no path and an fbid it downloads the avatar and uploads it. With a path it decodes, rotates
     * and scales the local image. Each call without a path starts a new download and upload.
     */
    private void setPhoto(){
        ImageView iv = (ImageView) findViewById(R.id.ivPhoto);

        if (imagePath == null) {
            if (Utility.getInstance().getPreferences().fbid() == null)
                iv.setImageResource(R.drawable.add_image);
            else {

                AQuery aq = new AQuery(this);
                aq.id(iv).image(Utility.getInstance().getPreferences().facebookAvatarLink(),
                        true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                // A failed download resets the flag, so the finish button stays
                                // blocked.
                                if (bm == null) {
                                    image_selected = false;
                                    iv.setImageResource(R.drawable.add_image);
                                } else {
                                    UploadPhoto up = new UploadPhoto(Utility.getInstance().getUserId_2(),
                                            bm.copy(bm.getConfig(), true));
                                    up.send(new UploadPhoto.Callback(ActivityPhoto.this) {
                                        @Override
                                        public void success() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The stored avatar link is Constants.IMAGE_URL
                                                    // followed by the link the upload callback exposes.
                                                    String path = Constants.IMAGE_URL + image.link();
                                                    Utility.getInstance().getPreferences().avatarLink(path);
                                                    image_selected = true;
                                                    iv.setImageBitmap(bm);
                                                }
                                            });
                                        }

                                        @Override
                                        public void fail() {
                                            showError(getString(R.string.toast_upload_image_failure));
                                        }
                                    });
                                }
                            }
                        });
            }
        } else {

            // When EXIF cannot be read, for example because imagePath is a content URI string,
            // orientation stays normal.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try{
                ExifInterface exif = new ExifInterface(imagePath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }catch (Exception e){
            }
            // Tries imagePath as a file first, then as a URI string, the same two forms
            // onActivityResult can store.
            Bitmap b = BitmapUtilities.decodeSampledBitmapFromFile(imagePath, 300, 300);
            if ( b == null )
                b = BitmapUtilities.decodeSampledBitmapFromUri(getContentResolver(), Uri.parse(imagePath), 300, 300);
            if ( b == null )
                iv.setImageResource(R.drawable.profile_image_boader);
            else{
                // Rotation comes before scaling, so the 800 limit applies to the width and height
                // as displayed.
                b = BitmapUtilities.rotateBitmap(b, orientation);

                Rect rect = scaleSameRatio(b.getWidth(), b.getHeight(), 800);

                final Bitmap b_sc = Bitmap.createScaledBitmap(b, rect.width, rect.height, true);
                iv.setImageBitmap(b_sc);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a gallery pick only when it succeeded and returned a URI.
        if ((requestCode == PICK_IMAGE && resultCode == RESULT_OK
                && data.getData() != null)) {

            // Resolves the URI to a file path. If that file cannot be decoded, imagePath switches
            // to the URI string, which setPhoto later decodes through the content resolver.
            imagePath = ImageFilePath.getPath(ActivityPhoto.this, data.getData());
            Bitmap b = BitmapUtilities.decodeSampledBitmapFromFile(imagePath, 300, 300);
            if ( b == null ) {
                imagePath = data.getData().toString();
                b = BitmapUtilities.decodeSampledBitmapFromUri(getContentResolver(), data.getData(), 300, 300);
            }
            // A picture that cannot be decoded is not uploaded. A content URI string has no file
            // for EXIF, so it keeps ORIENTATION_NORMAL, as in setPhoto.
            try {
                if ( b == null )
                    throw new IOException("cannot decode " + imagePath);
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                // EXIF is read only when imagePath is a real file path, which is the case when it
                // differs from the URI string.
                if ( !imagePath.equals(data.getData().toString()) )
                    orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Maps EXIF orientation to degrees. Any value other than 90, 180 or 270 rotation,
                // such as normal or flipped, gives 0.
                int rotate = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
                // The decoded bitmap is sent unrotated, together with the rotation in degrees.
                final UploadPhoto up = new UploadPhoto(Utility.getInstance().getUserId_2(), b, rotate);
                up.send(new UploadPhoto.Callback(ActivityPhoto.this) {
                    @Override
                    public void success() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String path = Constants.IMAGE_URL + image.link();
                                Utility.getInstance().getPreferences().avatarLink(path);
                                // Redraws from the local imagePath, not from the uploaded link,
                                // before the flag is set.
                                setPhoto();
                                image_selected = true;
                            }
                        });

                    }

                    @Override
                    public void fail() {
                        showError(getString(R.string.toast_upload_image_failure));
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ActivityPhoto.this, getString(R.string.toast_upload_image_failure), Toast.LENGTH_SHORT).show();
            }
        } else if ( (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && imagePath != null )) {

            try {
                // Decodes the full-size shot, to be shrunk below before upload.
                Bitmap b = BitmapFactory.decodeFile(imagePath);
                final Rect bounds = scaleSameRatio(b.getWidth(), b.getHeight(), 800);

                // Orientation is read before the file is overwritten, because the JPEG written by
                // compress carries no EXIF orientation.
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int rotate = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }

                // The scaled JPEG at quality 85 replaces the camera file in place, so the upload
                // sends the smaller file. For example, a 4000x3000 shot becomes 800x600.
                final Bitmap b_sc = Bitmap.createScaledBitmap(b, bounds.width, bounds.height, true);
                FileOutputStream fos = new FileOutputStream(imagePath);
                b_sc.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.close();

                // This branch uploads by file path and takes the user id from preferences, while
                // the other uploads take it from getUserId_2.
                final UploadPhoto up = new UploadPhoto(Utility.getInstance().getPreferences().userId(), imagePath, rotate);
                up.send(new UploadPhoto.Callback(ActivityPhoto.this) {
                    @Override
                    public void success() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String path = Constants.IMAGE_URL + image.link();
                                Utility.getInstance().getPreferences().avatarLink(path);
                                setPhoto();
                                image_selected = true;
                                Toast.makeText(ActivityPhoto.this, getString(R.string.toast_upload_image_success), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void fail() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityPhoto.this, getString(R.string.toast_upload_image_failure), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
            } catch (IOException e) {
                // An IOException here is only logged, with no toast.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the path and the flag so a recreated activity can finish a pending camera result
        // and redraw.
        outState.putString("path", imagePath);
        outState.putBoolean("image_selected", image_selected);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // putString stores the key even when imagePath is null, so a saved null comes back as
        // null.
        if (savedInstanceState.containsKey("path"))
            imagePath = savedInstanceState.getString("path");
        if (savedInstanceState.containsKey("image_selected"))
            image_selected = savedInstanceState.getBoolean("image_selected");
        // This is where a recreated screen draws its photo, since onCreate skips setPhoto when
        // state is present.
        setPhoto();
    }
}
