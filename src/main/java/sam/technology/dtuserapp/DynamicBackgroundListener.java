/*
 * Glide listener that shows the home background image only when its load succeeds and hides it
 * when the load fails, so a bad address leaves no empty frame. Both callbacks return false, which
 * lets Glide go on to set the image, or run its error handling, on the target as usual.
 */
package sam.technology.dtuserapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class DynamicBackgroundListener implements RequestListener<Drawable> {
    final LaunchActivity activity;
    final ImageView view;

    DynamicBackgroundListener(LaunchActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model,
                     Target<Drawable> target, boolean isFirstResource) {
        view.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onResourceReady(
            Drawable resource, Object model,
            Target<Drawable> target,
            DataSource dataSource,
            boolean isFirstResource) {
        view.setVisibility(View.VISIBLE);
        return false;
    }
}
