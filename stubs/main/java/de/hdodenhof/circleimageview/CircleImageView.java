// Stand-in for CircleImageView: a plain ImageView (no round crop) usable from layouts.
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        // Border attributes from XML are ignored too.
        super(context, attrs);
    }
}
