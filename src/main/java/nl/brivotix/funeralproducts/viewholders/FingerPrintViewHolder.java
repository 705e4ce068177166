/*
 * Displays a fingerprint in a RecyclerView row by decoding the model's image bytes into a bitmap
 * shown in the row's image view.
 */
package nl.brivotix.funeralproducts.viewholders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import nl.brivotix.funeralproducts.models.FingerPrintModel;

public class FingerPrintViewHolder extends RecyclerView.ViewHolder {
    private ImageView mFingerPrintImageView;

    public FingerPrintViewHolder(View itemView) {
        super(itemView);

        // The row's root view must itself be an ImageView, or this cast throws.
        mFingerPrintImageView = (ImageView) itemView;
    }

    public void bind(FingerPrintModel fingerPrint) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(fingerPrint.getImage(), 0, fingerPrint.getImage().length);

        mFingerPrintImageView.setImageBitmap(bitmap);
    }
}
