// Stand-in for the image-slider library's image options: how a slide's image fills its view.
package imaging;

import android.widget.ImageView;

public class ImageOptions {
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public ImageOptions prepare() {
        return this;
    }
}
