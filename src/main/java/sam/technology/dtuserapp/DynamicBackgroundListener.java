package sam.technology.dtuserapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import i2.f_2;

import j2.h_2;

import s1.q_2;

class DynamicBackgroundListener implements f_2<Drawable> {
    final LaunchActivity activity;
    final ImageView view;

    DynamicBackgroundListener(LaunchActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean b(q_2 e, Object model,
                     h_2<Drawable> target, boolean isFirstResource) {
        view.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean a(
            Drawable resource, Object model,
            h_2<Drawable> target,
            q1.a_2 dataSource,
            boolean isFirstResource) {
        view.setVisibility(View.VISIBLE);
        return false;
    }
}
