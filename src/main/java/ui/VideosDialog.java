/*
 * Lists each video's title from the shared LaunchActivity.videoList. A pick starts an ACTION_VIEW
 * intent for the link at the same index, so the list positions must match the list's indexes.
 */
package ui;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.shahalam.R;

/** The loaded video list by title; a pick opens the video's link. */
public class VideosDialog extends ListDialog {
    /**
     * The field keeps the list object that was current when the fragment was made; if the static
     * field is later replaced, this dialog still shows the old list.
     */
    private final ArrayList<HashMap<String, Object>> videos = LaunchActivity.videoList;

    @Override
    protected String title() {
        return getString(R.string.videos);
    }

    @Override
    protected List<String> load() {
        List<String> titles = new ArrayList<>();
        for (HashMap<String, Object> video : videos) {
            titles.add(String.valueOf(video.get("title")));
        }
        return titles;
    }

    @Override
    protected void onPick(int position) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(videos.get(position).get("link")))));
    }
}
