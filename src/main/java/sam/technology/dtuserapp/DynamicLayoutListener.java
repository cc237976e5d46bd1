/*
 * Glide listener for the dynamic button's icon. It hides the whole button layout when the icon
 * fails to load and shows it when the icon arrives, so the button only appears with a picture.
 * Returning false from both callbacks keeps Glide's own handling, which places the image into the
 * target.
 */
package sam.technology.dtuserapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class DynamicLayoutListener implements RequestListener<Drawable> {
    final LaunchActivity activity;
    final LinearLayout layout;

    DynamicLayoutListener(LaunchActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model,
                     Target<Drawable> target, boolean isFirstResource) {
        layout.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onResourceReady(
            Drawable resource, Object model,
            Target<Drawable> target,
            DataSource dataSource,
            boolean isFirstResource) {
        layout.setVisibility(View.VISIBLE);
        return false;
    }
}
