/*
 * Keeps the check mark and title views of a date header cell, stored as that cell's view tag.
 */
package app.gallery;

import android.widget.ImageView;
import android.widget.TextView;

public class HeaderHolder {
    public ImageView checkMark;
    public TextView title;

    public HeaderHolder(ImageView checkMark, TextView title) {
        this.checkMark = checkMark;
        this.title = title;
    }
}
