/*
 * Shows the station's song history in a list. On each resume a thread fetches "History" from the
 * API and splits each track title into artist and title at the first " - ". It builds a Song entry
 * for each track, with the small artwork URL included only for a live stream. The finished list
 * then replaces the list's contents on the UI thread, through the attached activity.
 */
package com.dorlaza.radio51409;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View rootView;
    Activity activity;
    ArrayList<Song> songs = new ArrayList<Song>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept for runOnUiThread in getHistory; a context that is not an activity
        // leaves the field null.
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // The history is fetched again on every resume, so returning to the screen shows the
        // latest tracks.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        // The adapter is given the songs list itself; later refreshes clear and refill this same
        // list and notify the adapter instead of creating a new one.
        songHistoryListAdapter =
                new SongHistoryListAdapter(rootView.getContext(), songs);

        ListView lvMain = rootView.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // The network call runs off the UI thread; songs, which the adapter reads, is only changed
        // on the UI thread, once the whole list has loaded.
        Thread thread = new Thread() {
            public void run() {
                final JSONObject data = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (data != null) {
                    try {
                        JSONArray json = data.getJSONArray("tracks");

                        // Parsing fills a separate list, so a JSONException part-way through
                        // leaves the shown songs unchanged.
                        final ArrayList<Song> loaded = new ArrayList<Song>();

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonObject = json.getJSONObject(i);
                            String title;
                            String artist;
                            if (!jsonObject.getString("title").contains(" - ")) {
                                title = jsonObject.getString("title");
                                artist = "";
                            } else {
                                // A leading separator leaves the artist empty: " - Intro" splits
                                // into "" and "Intro".
                                String[] dataSplit = jsonObject.getString("title").split(" - ", 2);
                                if (dataSplit.length != 0) {
                                    if (dataSplit.length != 1) {
                                        title = dataSplit[1];
                                        artist = dataSplit[0];
                                    } else {
                                        title = dataSplit[0];
                                        artist = "";
                                    }
                                } else {
                                    title = "";
                                    artist = "";
                                }
                            }
                            // Only live streams carry artwork_url; the large image URL and the
                            // time are always left empty here.
                            if (config.getLive()) {
                                loaded.add(new Song(title, artist, jsonObject.getString("artwork_url"), "", ""));
                            } else {
                                loaded.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // The list and the adapter are changed together on the UI thread, which is
                        // also where the list is drawn.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        thread.start();
    }

}
