/*
 * A FrameLayout that shows a picked image and lets the user replace it from the gallery or the
 * camera, or clear it. Tapping the image opens a dialog, and the chosen button starts another
 * activity with this view's tag, which must be an Integer, as the request code; the host Activity
 * must pass its onActivityResult calls on to this view. The result is downscaled, rotated by the
 * angle ImageUtils reports, recompressed as JPEG in steps toward 300 KB in the app's image folder,
 * and then shown. selectType and file carry state from launching the activity to handling its
 * result.
 */
package com.mellevex.e2wplay.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mellevex.e2wplay.R;
import com.mellevex.e2wplay.util.ImageUtils;
import com.mellevex.e2wplay.util.SDCardUtils;
import com.mellevex.e2wplay.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ImagePicker extends FrameLayout implements View.OnClickListener {
    private ImageView imageView;
    private ImageView deleteImageView;
    private LinearLayout dialogView;
    /**
     * True only after setImagePath has decoded and shown a file; clearImagePicker resets it.
     */
    private boolean hasImage;
    /**
     * A gallery pick keeps the source path here, while a camera pick keeps the path of the
     * compressed copy.
     */
    private String imagePath;
    private String imageName;
    private AlertDialog dialog;
    enum SelectType {PHOTO, CAMERA}

    private SelectType selectType;
    private Bitmap bitmap;
    /**
     * Camera target chosen in showCameraApp; after a capture it is replaced by the compressed
     * copy, and the original is deleted.
     */
    private File file;
    /**
     * Measured in onLayout and used to size the sampled decode in setImagePath; zero before the
     * first layout.
     */
    private int imageViewWidth;
    private int imageViewHeight;
    private Context context;
    /**
     * Pixel limits on the longer side for the downsampling in compressImage.
     */
    private int scaleWidth = 512;
    private int scaleHeight = 512;
    private CloseCallback mCallback;
    /**
     * -1 means no placeholder: an icon is still set, but it is made fully transparent.
     */
    private int mDefaultResId = R.drawable.e2wplay_image_picker_add;
    private boolean mIsVisibilityDeleteImage = true;

    public ImagePicker(Context context) {
        super(context);
        this.context = context;
    }

    public ImagePicker(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
    }

    public ImagePicker(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    public void setScale(int width, int height) {
        this.scaleWidth = width;
        this.scaleHeight = height;
    }

    public boolean hasImage() {
        return hasImage;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return imageName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCallback(CloseCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Decodes the file at about the view's measured size and shows it. A missing or undecodable
     * file clears the picker instead, which also fires the close callback. imageName is the bare
     * file name.
     */
    public void setImagePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            clearImagePicker();
            return;
        }
        bitmap = ImageUtils.getInstance().decodeSampledBitmap(file, imageViewWidth, imageViewHeight);
        if (bitmap == null) {
            clearImagePicker();
            return;
        }
        int read = ImageUtils.getInstance().readPicDegree(path);
        if (read > 0) {
            bitmap = ImageUtils.getInstance().rotateBitmap(read, bitmap);
        }
        imageView.setImageBitmap(bitmap);
        imageName = file.getName();
        hasImage = true;
        if (mIsVisibilityDeleteImage) {
            deleteImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Results whose request code differs from this view's tag are ignored, so several pickers on
     * one screen each take only their own result. A null selectType is handled as a camera result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //当取消时resultCode会为0
        if (resultCode == Activity.RESULT_OK && requestCode == (Integer) getTag()) {
            if (selectType == null) {
                selectType = SelectType.CAMERA;
            }
            switch (selectType) {
                case PHOTO:
                    onPhotoResult(data);
                    break;
                case CAMERA:
                    onCameraResult(data);
                    break;
            }
        }
    }

    /**
     * Shows a compressed copy of the gallery image, while imagePath keeps the source path from
     * Utils.getPath. An IOException and any other failure each show a toast and clear the picker.
     */
    private void onPhotoResult(Intent data) {
        Uri uri = data.getData();
        String url = Utils.getPath(context, uri);
        imagePath = url;
        try {
            File tmpfile = compressImage(url);
            setImagePath(tmpfile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "压缩图片失败", Toast.LENGTH_SHORT).show();
            clearImagePicker();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "图片错误，请重新选择图片！", Toast.LENGTH_SHORT).show();
            clearImagePicker();
        }
    }

    /**
     * The intent is ignored because the camera wrote to file, which was chosen before launch. The
     * full-size capture is deleted after its compressed copy is shown, and file then points at the
     * copy.
     */
    private void onCameraResult(Intent data) {
        try {
            File tmpfile = compressImage(file.getPath());
            setImagePath(tmpfile.getPath());
            imagePath = tmpfile.getPath();
            file.delete();
            file = tmpfile;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "压缩图片失败", Toast.LENGTH_SHORT).show();
            clearImagePicker();
        }
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, only fills outWidth and outHeight;
     * the second decodes with a sample size taken from the longer side.
     */
    private File compressImage(String path) throws IOException {
        File tmpfile;
        int read = ImageUtils.getInstance().readPicDegree(path);
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap1 = BitmapFactory.decodeFile(path, newOpts);// 此时返回bm为空

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // Example: 4000x3000 with the default 512 limit gives be = 4000/512 = 7. A square image
        // matches neither branch, keeps be = 1 and is decoded at full size.
        if (w > h && w > scaleWidth) {//如果宽度大的话根据宽度固定大小缩放
            be = newOpts.outWidth / scaleWidth;
        } else if (w < h && h > scaleHeight) {//如果高度高的话根据高度固定大小缩放
            be = newOpts.outHeight / scaleHeight;
        }
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;//设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        bitmap1 = BitmapFactory.decodeFile(path, newOpts);
        if (read > 0) {
            bitmap1 = ImageUtils.getInstance().rotateBitmap(read, bitmap1);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap1.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                baos);
        int options = 100;
        // Lowers JPEG quality by 10 while the data is above 300 KB by integer division, that is
        // while it is 308,224 bytes or more.
        while (baos.toByteArray().length / 1024 > 300) {
            options -= 10;
            baos.reset();
            bitmap1.compress(
                    Bitmap.CompressFormat.JPEG,
                    options,
                    baos);
        }
        // the picker's tag keeps two pictures picked within a second, and the camera's own file, apart
        String tmpName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance()) + "_" + getTag() + ".jpg";
        tmpfile = new File(SDCardUtils.getImageDir(context), tmpName);
        FileOutputStream b = new FileOutputStream(tmpfile);

        try {
            // finally closes the file stream even when the write fails, and the exception still
            // reaches the caller.
            baos.writeTo(b);
        } finally {
            b.close();
        }
        baos.close();
        return tmpfile;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Missing views are tolerated here, but later methods use imageView and deleteImageView
        // directly, so the layout needs both. The delete icon starts hidden.
        imageView = (ImageView) findViewById(R.id.e2wplay_ImagePicker_ImageView);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        deleteImageView = (ImageView) findViewById(R.id.e2wplay_ImagePicker_ImageDelete);
        if (deleteImageView != null) {
            deleteImageView.setOnClickListener(this);
            deleteImageView.setVisibility(View.GONE);
        }
        // The dialog content is inflated once here and reused by every showImagePickerDialog call.
        dialogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.e2wplay_image_picker_dialog_layout, null);
        if (dialogView != null) {
            Button btn = (Button) dialogView.findViewById(R.id.e2wplay_ImagePicker_PhotoBtn);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
            btn = (Button) dialogView.findViewById(R.id.e2wplay_ImagePicker_CameraBtn);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
            btn = (Button) dialogView.findViewById(R.id.e2wplay_ImagePicker_CancelBtn);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (imageView != null) {
            imageViewWidth = imageView.getWidth();
            imageViewHeight = imageView.getHeight();
        }
    }

    @Override
    public void onClick(View v) {
        Log.e("000", v.getId() + "");
        // A click from a view with id e2wplay_options_line2_frame also opens the dialog.
        switch (v.getId()) {
            case R.id.e2wplay_options_line2_frame:
            case R.id.e2wplay_ImagePicker_ImageView:
                showImagePickerDialog();
                break;
            case R.id.e2wplay_ImagePicker_CameraBtn:
                showCameraApp();
                break;
            case R.id.e2wplay_ImagePicker_PhotoBtn:
                showPhotoApp();
                break;
            case R.id.e2wplay_ImagePicker_CancelBtn:
                closeDialog();
                break;
            case R.id.e2wplay_ImagePicker_ImageDelete:
                clearImagePicker();
                break;
        }
    }

    /**
     * Needs an open dialog. It runs right after an activity is launched, and from the cancel
     * button.
     */
    private void closeDialog() {
        dialog.dismiss();
        dialog = null;
    }

    private void showImagePickerDialog() {
        // A view can have only one parent, so the reused dialogView is detached from the previous
        // dialog before a new one takes it.
        ViewGroup root = (ViewGroup) dialogView.getParent();
        if (root != null) {
            root.removeView(dialogView);
        }
        dialog = new AlertDialog.Builder(context).setTitle("图片选择").setView(dialogView).create();
        dialog.show();
    }

    private void showPhotoApp() {
        // context must be an Activity, since the result comes back through that activity's
        // onActivityResult.
        selectType = SelectType.PHOTO;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) context).startActivityForResult(intent, (Integer) getTag());
        closeDialog();
    }

    private void showCameraApp() {
        if (!SDCardUtils.hasSDCard()) {
            Toast.makeText(context, "请插入sd卡", Toast.LENGTH_SHORT).show();
        } else {
            String tmpName = DateFormat.format("yyyyMMddhhmmss", Calendar.getInstance()) + ".jpg";
            file = new File(SDCardUtils.getImageDir(context), tmpName);
            selectType = SelectType.CAMERA;
            // From API 24 the camera receives a content URI from the FileProvider. Below that a
            // plain file URI is passed, which API 24 and later reject once it leaves the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                doTakePhotoIn7(file.getAbsolutePath());
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                ((Activity) context).startActivityForResult(intent, (Integer) getTag());
            }
            // The dialog closes whether the camera started or an error toast was shown. Without
            // storage the dialog stays open after the toast.
            closeDialog();
        }
    }

    private void doTakePhotoIn7(String path) {
        try {
            // MediaStore takes no file path from an app since Android 10: the camera writes to the
            // file at path through the app's FileProvider
            Uri mCameraTempUri = FileProvider.getUriForFile(context, "com.mellevex.e2wplay.fileprovider", new File(path));
            takePhoto((Activity) context, (Integer) getTag(), mCameraTempUri);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    public static void takePhoto(Activity context, int requestCode, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app write the picture to the content URI owned by this
        // app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Applies at once and on every later clear. -1 shows an invisible icon, so the view keeps its
     * area and click handling while showing nothing.
     */
    public void setDefaultImage(int resId) {
        mDefaultResId = resId;
        if (resId != -1) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageResource(R.drawable.e2wplay_user_icon_normal);
            imageView.setAlpha(0f);
        }
    }

    /**
     * Affects only later successful setImagePath calls; an icon already shown is not hidden.
     */
    public void setVisibilityDeleteImage(boolean isVisibility) {
        this.mIsVisibilityDeleteImage = isVisibility;
    }

    /**
     * Resets the shown image and flags and notifies the callback on every call, including after a
     * failed load. bitmap and imageName keep their last values.
     */
    public void clearImagePicker() {
        hasImage = false;
        imagePath = null;
        if (mDefaultResId != -1) {
            imageView.setImageResource(mDefaultResId);
        } else {
            imageView.setImageResource(R.drawable.e2wplay_user_icon_normal);
            imageView.setAlpha(0f);
        }
        deleteImageView.setVisibility(View.GONE);
        if (mCallback != null) {
            mCallback.CloseImageListener(this);
        }
    }

    public interface CloseCallback {
        void CloseImageListener(ImagePicker view);
    }
}
