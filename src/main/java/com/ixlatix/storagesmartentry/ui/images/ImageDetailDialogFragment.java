/*
 * A dialog fragment that displays whatever bitmap was set on it, in an ImageView built in code
 * without a layout file.
 */
package com.ixlatix.storagesmartentry.ui.images;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

/** Shows one photo full size. */
public class ImageDetailDialogFragment extends DialogFragment {
    /**
     * Must be set through setBitmap before the view is created; a null bitmap leaves the view
     * empty.
     */
    private Bitmap bitmap;

    public Bitmap getBitmap() { return bitmap; }

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        // Lets the view resize its bounds to keep the bitmap's aspect ratio.
        view.setAdjustViewBounds(true);
        view.setImageBitmap(bitmap);
        return view;
    }
}
