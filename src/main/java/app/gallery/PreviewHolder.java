/*
 * Keeps the square thumbnail and check mark views of an image cell, stored as that cell's view
 * tag.
 */
package app.gallery;

import android.widget.ImageView;

import com.mirotix.app.siegetreasure.customview.SquareImageViewByWidth;

public class PreviewHolder {
    public ImageView checkMark;
    public SquareImageViewByWidth image;

    public PreviewHolder(SquareImageViewByWidth image, ImageView checkMark) {
        this.image = image;
        this.checkMark = checkMark;
    }
}
