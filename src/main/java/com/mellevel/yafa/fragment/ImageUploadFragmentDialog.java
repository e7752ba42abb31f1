/*
 * Lets the user take a photo or pick one from the gallery, crops it to a square with UCrop, and
 * hands the resulting file to a listener. A tap on either option starts another activity: the
 * camera after a CAMERA permission check, or a chooser over the media store pick action.
 * onActivityResult routes each result by request code. Camera and gallery results go to startCrop,
 * and the crop result ends the flow by calling the listener and dismissing. Permission answers
 * arrive in onRequestPermissionsResult and resume at launchCamera or startCrop, and the two Uri
 * fields carry state between these callbacks through the saved instance state.
 */
package com.mellevel.yafa.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.InternalErrorType;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageUploadFragmentDialog extends DialogFragment {

    /**
     * Set only through newInstance, so a dialog recreated by the framework after a configuration
     * change has a null listener, and its result then goes to no one.
     */
    private OnImageResultListener resultListener;
    /**
     * Content Uri returned by the gallery pick, kept in a field because the crop may only start
     * later from onRequestPermissionsResult, which receives no Uri of its own.
     */
    private Uri pickedUri;
    /**
     * FileProvider Uri of the cache file the camera app writes into; it is set in launchCamera
     * before the capture starts and read again when request 100 returns, since the capture result
     * is not read for a Uri.
     */
    private Uri cameraOutputUri;

    /**
     * Built in onCreateView and used only for the text of error toasts, so onActivityResult relies
     * on onCreateView having run first.
     */
    private ErrorDescriptor errorDescriptor;
    /**
     * Create a new instance of ImageUploadFragmentDialog that reports to the given listener.
     */
    public static ImageUploadFragmentDialog newInstance(OnImageResultListener onImageResultListener) {
        // No argument bundle is used; the listener is assigned directly on the new instance.
        ImageUploadFragmentDialog f = new ImageUploadFragmentDialog();
        f.resultListener = onImageResultListener;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature must be called before the dialog's content is set, which is why it runs
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.fragment_dialog_image_upload, container, false);

        errorDescriptor = new ErrorDescriptor(getActivity());
        // The camera's output and the picked image outlive a recreation while another app runs.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            cameraOutputUri = savedInstanceState.getParcelable("cameraOutputUri");
            pickedUri = savedInstanceState.getParcelable("pickedUri");
        }

        // Launch default camera app to capture image
        LinearLayout linearCamera = (LinearLayout) rootView.findViewById(R.id.linear_camera);
        linearCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission the camera does not start here; both branches below end
                // in a request with code 545, and onRequestPermissionsResult launches the camera
                // once it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (FragmentCompat.shouldShowRequestPermissionRationale(ImageUploadFragmentDialog.this,
                            Manifest.permission.CAMERA)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        Log.d("Permission", "shouldShowRequestPermissionRationale : true");
                        //Prompt the user once explanation has been shown
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.label_ask_camera_permission))
                                .setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                    // Only the positive button sends the request; closing the
                                    // explanation any other way leaves the camera unstarted until
                                    // the next tap.
                                    public void onClick(DialogInterface dialog, int which) {
                                        FragmentCompat.requestPermissions(ImageUploadFragmentDialog.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                545);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        Log.d("Permission", "shouldShowRequestPermissionRationale : false");
                        FragmentCompat.requestPermissions(ImageUploadFragmentDialog.this,
                                new String[]{Manifest.permission.CAMERA},
                                545);
                    }
                }
                else
                {
                    // Permission is already held, so the capture starts at once.
                    launchCamera();
                }
            }
        });

        // Pick image from gallery
        LinearLayout linearGallery = (LinearLayout) rootView.findViewById(R.id.linear_gallery);
        linearGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images Uri returns the chosen image's content Uri as
                // the result data, which case 101 in onActivityResult reads.
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // createChooser shows the list of apps on every tap instead of using a remembered
                // default; request code 101 routes the result.
                startActivityForResult(Intent.createChooser(intent, "select picture"), 101);
            }
        });

        // Fills the screen while the view is built; onResume then sets WRAP_CONTENT on each
        // resume.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return rootView;
    }

    /**
     * Does nothing when no installed app handles ACTION_IMAGE_CAPTURE. The photo goes to a new
     * file in the cache directory named "Yafa_" plus a local timestamp to the second, so the name
     * only changes from one second to the next.
     */
    private void launchCamera() {
        Intent captureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (captureFromCameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            String imageFileName = "Yafa_" + timeStamp;
            File photoFile = new File(getActivity().getCacheDir(), imageFileName);

            // getUriForFile throws IllegalArgumentException if the file lies outside the paths
            // configured for this provider authority.
            cameraOutputUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.mellevel.yafa.fileprovider", photoFile);

            List<ResolveInfo> resInfoList =
                    getActivity().getPackageManager().queryIntentActivities(captureFromCameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Grants read and write on the Uri to every package that can handle the capture
            // intent, because the camera app that will run is not known in advance and it must
            // write into this app's cache file.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, cameraOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // With EXTRA_OUTPUT the camera writes the full image to the Uri, so case 100 takes the
            // image from cameraOutputUri rather than from the result Intent.
            captureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

            startActivityForResult(captureFromCameraIntent, 100);
        }
    }

    /**
     * Starts UCrop on the given image for a 1:1 crop of at most 1080 by 1080 pixels, saved as JPEG
     * at quality 80. The result comes back to this fragment's onActivityResult under
     * UCrop.REQUEST_CROP.
     */
    private void startCrop(@NonNull Uri uri) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimary));
        options.setToolbarTitle(getString(R.string.label_activity_title_image_crop));
        options.setCompressionQuality(80);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

        // The destination is one fixed cache file, so each crop overwrites the previous one, and
        // its path is what the listener later receives.
        UCrop.of(uri,
                Uri.fromFile(new File(getActivity().getCacheDir(), "RecipeTempImage.jpeg")))
                .withMaxResultSize(1080, 1080)
                .withAspectRatio(1, 1)
                .withOptions(options)
                .start(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on resultCode first and request code second, so RESULT_CANCELED from any of
        // the three activities shows the same toast and leaves the dialog open.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // Final step of the flow: the cropped file is delivered and the dialog closes.
                    case UCrop.REQUEST_CROP:
                        Uri croppedImageUri = UCrop.getOutput(data);
                        if (croppedImageUri == null) {
                            Toast.makeText(getActivity(), errorDescriptor.getAppError(InternalErrorType.UnknownInternalError), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The crop output was built with Uri.fromFile, so its path is a plain file
                        // system path.
                        File croppedImage = new File(croppedImageUri.getPath());
                        if (resultListener != null)
                            resultListener.onSuccess(croppedImage);
                        dismiss();
                        break;
                    case 100:
                        // The photo is already in cameraOutputUri, kept in the saved state if the
                        // fragment was recreated while the camera ran.
                        startCrop(cameraOutputUri);
                        break;
                    case 101:
                        // Stored in the field before the permission check so that request 584 can
                        // resume the crop with it.
                        pickedUri  = data.getData();
                        if (pickedUri == null) {
                            Toast.makeText(getActivity(), errorDescriptor.getAppError(InternalErrorType.UnknownInternalError), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Below JELLY_BEAN there is no READ_EXTERNAL_STORAGE check, and the crop
                        // starts directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Mirrors the camera check, but uses request code 584 and ends in
                            // startCrop instead of launchCamera.
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                // Should we show an explanation?
                                if (FragmentCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    // Show an explanation to the user *asynchronously* -- don't block
                                    // this thread waiting for the user's response! After the user
                                    // sees the explanation, try again to request the permission.
                                    Log.d("Permission", "shouldShowRequestPermissionRationale : true");
                                    //Prompt the user once explanation has been shown
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString(R.string.label_ask_gallery_permission))
                                            .setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FragmentCompat.requestPermissions(ImageUploadFragmentDialog.this,
                                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                            584);
                                                }
                                            })
                                            .create()
                                            .show();
                                } else {
                                    // No explanation needed, we can request the permission.
                                    Log.d("Permission", "shouldShowRequestPermissionRationale : false");
                                    FragmentCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            584);
                                }
                            }
                            else
                            {
                                startCrop(pickedUri);
                            }
                        }
                        else
                        {
                            startCrop(pickedUri);
                        }
                        break;

                }
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(getActivity(), getString(R.string.error_user_cancel), Toast.LENGTH_SHORT).show();
                break;
            // Unlike a cancel, a crop error also reports onError and closes the dialog. The UCrop
            // message is shown when there is one, followed by the generic error toast.
            case UCrop.RESULT_ERROR:
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    Log.e("CROP_TAG", "handleCropError: ", cropError);
                    Toast.makeText(getActivity(), cropError.getMessage(), Toast.LENGTH_LONG).show();
                }
                Toast.makeText(getActivity(), errorDescriptor.getAppError(InternalErrorType.UnknownInternalError), Toast.LENGTH_SHORT).show();
                if (resultListener != null)
                    resultListener.onError();
                dismiss();
                break;
        }

    }

    /**
     * Only the first result is checked because each request here asks for a single permission. An
     * empty array means the request was interrupted and is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 545 :    // camera
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    launchCamera();
                }
                else
                {
                    // Permission denied
                    Toast.makeText(getActivity(), getString(R.string.error_no_camera_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case 584:     // read external
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    startCrop(pickedUri);
                }
                else
                {
                    // Permission denied
                    Toast.makeText(getActivity(), getString(R.string.error_no_read_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both Uris may still be null at this point if their flow has not started; a Bundle stores
        // null values.
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraOutputUri", cameraOutputUri);
        outState.putParcelable("pickedUri", pickedUri);
    }

    @Override
    public void onResume() {
        // Resets the size set in onCreateView so the dialog wraps its content whenever it resumes.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    public interface OnImageResultListener {
        /**
         * Receives the cropped JPEG in the cache directory.
         */
        void onSuccess(File imageFile);
        /**
         * Called only on a UCrop error, not on a cancel or a denied permission.
         */
        void onError();
    }
}
