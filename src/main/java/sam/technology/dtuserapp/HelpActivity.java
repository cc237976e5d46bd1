/*
 * Shows a help screen with a helpline number and WhatsApp and Telegram links, all read from
 * LaunchActivity.prefs. It also shows a slider of help images whose URLs are stored there as one
 * comma-separated string. bindViews must run before loadHelpImages, which writes to the views it
 * finds. Tapping a slide opens a dialog that loads the full image through Glide. Each slide's URL
 * travels in the slide's bundle under "url".
 */
package sam.technology.dtuserapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Arrays;

import slider.ImageSlider;
import slides.BaseSlide;
import slides.DefaultSlide;

import sam.technology.shahalam.R;

public class HelpActivity extends AppCompatActivity {
    private TextView helplineText;
    private LinearLayout bannerLayout;

    private void bindViews(){
        Toolbar toolBar = findViewById(R.id.toolBar);
        toolBar.setNavigationOnClickListener(this::onBackClicked);

        helplineText = findViewById(R.id.helpLine_number);
        bannerLayout = findViewById(R.id.slidingBannerLinear);
        ImageView whatsAppChat = findViewById(R.id.whatsappChat);
        ImageView tgChat = findViewById(R.id.telegramChat);

        helplineText.setOnClickListener(this::callHelpline);
        whatsAppChat.setOnClickListener(this::openWhatsapp);
        tgChat.setOnClickListener(this::openTelegram);
    }

    private void loadHelpImages(){
        helplineText.setText(LaunchActivity.prefs.getString("helplineNumber", ""));
        // With no image list saved, the slider area is hidden and no slider is built.
        if(LaunchActivity.prefs.getString("helpImgs", "").equals("")) {
            bannerLayout.setVisibility(View.GONE);
        }
        else
        try {
            // A value such as "a.png,b.png" gives two slides, in that order.
            ArrayList<String> helpImages = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("helpImgs", "").split(",")));
            ImageSlider slider = new ImageSlider(this);
            slider.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            bannerLayout.addView(slider);
            RequestOptions imageOptions = new RequestOptions().fitCenter();

            for (String img : helpImages) {
                BaseSlide slide = new DefaultSlide(getApplicationContext());
                slide
                        .image(img)
                        .setImageOptions(imageOptions)
                        .setLoadingIndicator(true)
                        .setOnSlideClickListener(this::showImageDialog);
                // The bundle carries the image URL to showImageDialog, which gets only the slide.
                slide.setBundle(new Bundle());
                slide.getBundle().putString("url", img);
                slider.addSlide(slide);
            }
        }catch (Exception ignored){
        }
    }

    private void onBackClicked(View v){
        onBackPressed();
    }

    private void callHelpline(View v){
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // Failures, such as no app able to handle the intent, are ignored.
            startActivity(new Intent().setAction(Intent.ACTION_DIAL)
                    .setData(Uri.parse("tel:" + helplineText.getText().toString())));
        }catch (Exception ignored){
        }
    }

    private void openWhatsapp(View v){
        try {
        // The WhatsApp send link is built from the stored "whatsappNumber" and opened in whatever
        // app handles it.
        startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://api.whatsapp.com/send?phone=" + LaunchActivity.prefs.getString("whatsappNumber", ""))));
            }catch (Exception ignored){
            }
    }

    private void openTelegram(View v){
        try {
        // The Telegram t.me link is built from the stored "tgNumber".
        startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://t.me/" + LaunchActivity.prefs.getString("tgNumber", ""))));
        }catch (Exception ignored){
        }
    }

    /**
     * Matches the dialog button listener signature so it can be passed as a method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    // Places the loaded image below the (empty) dialog message.
    private static void addImageToDialog(AlertDialog ad, ImageView imageView, DialogInterface dialog) {
        ((ViewGroup)ad.findViewById(android.R.id.message).getParent()).addView(imageView);
    }

    private void showImageDialog(BaseSlide slide) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An empty message is set so the dialog has a message view, whose parent later takes the
        // image.
        builder.setMessage("");
        ImageView imageView = new ImageView(this);
        com.bumptech.glide.Glide.with(this)
                .load(Uri.parse(String.valueOf(slide.getBundle().getString("url"))))
                .into(imageView);
        builder.setPositiveButton("Dismiss", HelpActivity::dismissDialog);
        AlertDialog alertDialog = builder.create();
        // The image is added from the show listener because the dialog's message view can be found
        // only once the dialog is shown.
        alertDialog.setOnShowListener(dialog -> addImageToDialog(alertDialog, imageView, dialog));
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyNavBar(this, ActivityThemeHelper.readNavBar(this));
        ActivityThemeHelper.applyStatusBar(this, ActivityThemeHelper.readStatusBar(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
        bindViews();
        loadHelpImages();
    }
}
