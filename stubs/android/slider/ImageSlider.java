// Stand-in for an image-slider library that no registry serves: shows its slides one at a time and
// moves to the next every few seconds.
package slider;

import android.content.Context;
import android.widget.ViewFlipper;

import slides.BaseSlide;

public class ImageSlider extends ViewFlipper {
    public ImageSlider(Context context) {
        super(context);
        setFlipInterval(4000);
        setAutoStart(true);
    }

    public void addSlide(BaseSlide slide) {
        addView(slide.getView());
    }
}
