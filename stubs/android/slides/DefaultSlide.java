// Stand-in for the image-slider library's plain image slide.
package slides;

import android.content.Context;

public class DefaultSlide extends BaseSlide {
    public DefaultSlide(Context context) {
        super(context);
    }
}
