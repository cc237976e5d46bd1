// Stand-in for the image-slider library's slide: an image loaded by Glide from a URL with the
// caller's request options, a bundle for the caller's data, and a click listener.
package slides;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public abstract class BaseSlide {
    public interface OnSlideClickListener {
        void onSlideClick(BaseSlide slide);
    }

    private final Context context;
    private String url;
    private RequestOptions options = new RequestOptions();
    private boolean loadingIndicator;
    private OnSlideClickListener listener;
    private Bundle bundle;

    protected BaseSlide(Context context) {
        this.context = context;
    }

    public BaseSlide image(String url) {
        this.url = url;
        return this;
    }

    public BaseSlide setImageOptions(RequestOptions options) {
        this.options = options;
        return this;
    }

    /** Shows a grey placeholder while the image loads. */
    public BaseSlide setLoadingIndicator(boolean loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
        return this;
    }

    public BaseSlide setOnSlideClickListener(OnSlideClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public View getView() {
        ImageView imageView = new ImageView(context);
        imageView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSlideClick(this);
            }
        });
        Glide.with(context).load(url)
                .apply(options)
                .placeholder(loadingIndicator ? new ColorDrawable(Color.LTGRAY) : null)
                .into(imageView);
        return imageView;
    }
}
