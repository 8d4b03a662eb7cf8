package com.dorteno.Alarma.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorteno.Alarma.R;

/**
 * Shows a two-field row (artist and song title) for each entry, with alternating row shading.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {

	//******************************************************//
	// Instance variables		
	//******************************************************//

	Context context;
	int layoutResourceId;	
	String[] data = null;
	
	//******************************************************//
	// Constructor		
	//******************************************************//
	
    public CustomArrayAdapter(Context context, int layoutResourceId, String[] data) {
        // The context must be an Activity, because getView casts it to obtain the layout inflater.
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data=data;
    }
    
    //******************************************************//
	// Inflating method -Overrriden		
	//******************************************************//
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //define if position is even or odd to proceed drawing even rows of the list
        //with different backgrounds than odd ones
        boolean evenRow=false;
        // Rows 0, 2, 4… get rgb(30,30,30) and rows 1, 3, 5… get rgb(50,50,50).
        if (position % 2 ==0) {
        	evenRow=true;
        }
               
        //a new row is inflated for every position
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);
       
        //holder to keep reference to views in the layout
        RowInfo holder = new RowInfo();
        // The row layout must contain both songArtist and songTitle.
        holder.artist = (TextView) row.findViewById(R.id.songArtist);
        holder.song = (TextView) row.findViewById(R.id.songTitle);
        
        if(evenRow) {
            holder.song.setBackgroundColor(Color.rgb(30, 30, 30));
            holder.artist.setBackgroundColor(Color.rgb(30, 30, 30));
        }else{
            holder.song.setBackgroundColor(Color.rgb(50, 50, 50));
            holder.artist.setBackgroundColor(Color.rgb(50, 50, 50));
        }
       
        //storing the holder in the row
        row.setTag(holder);    
       
        //Set the appropriate song title and artist
        String[] splitted=data[position].split("#separator#");
        // Each entry must have the form "artist#separator#title", e.g. "A#separator#B" shows
        // artist "A" and title "B". An entry without the marker has no element at index 1.
        holder.artist.setText(splitted[0]);
        holder.song.setText(splitted[1]);
       
        return row;
    }
    
    //******************************************************//
	// Song struct		
	//******************************************************//
    class RowInfo{
        TextView artist;
        TextView song;
    }
}
