/*
 * Builds list rows for a song history: each row reuses a recycled view or inflates song_item, then
 * shows the Song's title, artist and time and passes its image URL to the ImageLoader, with the
 * avatar drawable as placeholder.
 */
package com.dorlaza.radio51409;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
	
    public ImageLoader imageLoader;

	SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
		ctx = context;
		// The caller's list is stored by reference, so changes to it appear on the next redraw.
		objects = songs;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		imageLoader.clearCache();
	}

	// кол-во елементов в списке
	@Override
	public int getCount() {
		return objects.size();
	}

	// елемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position); 
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow the current order only.
		return position;
	}
	
	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}

		// An out-of-range position returns the view unfilled; a recycled view then keeps its old
		// text.
		if (position < getCount() ) {
			Song p = getSong(position);
			
			// A null entry likewise leaves a recycled row showing its previous song.
			if (p!=null) {
			    
				((TextView) view.findViewById(R.id.songTitle)).setText(p.title);
				((TextView) view.findViewById(R.id.songArtist)).setText(p.artist);
				((TextView) view.findViewById(R.id.songTime)).setText(p.time);
			
				imageLoader.DisplayImage(p.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
			}

		}

		return view;
	}
	

	// песня по позиции
	Song getSong(int position) {
		return (Song) getItem(position);
	}

}
