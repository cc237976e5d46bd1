package sam.technology.dtuserapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import i2.f_2;

import j2.h_2;

import s1.q_2;

class DynamicLayoutListener implements f_2<Drawable> {
    final LaunchActivity activity;
    final LinearLayout layout;

    DynamicLayoutListener(LaunchActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public boolean b(q_2 e, Object model,
                     h_2<Drawable> target, boolean isFirstResource) {
        layout.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean a(
            Drawable resource, Object model,
            h_2<Drawable> target,
            q1.a_2 dataSource,
            boolean isFirstResource) {
        layout.setVisibility(View.VISIBLE);
        return false;
    }
}
