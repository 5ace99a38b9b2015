/*
 * Lists places as radio-button rows and forwards a tap on a new place to a
 * LocationSelectionListener. The selected row is held in a static index, so it is shared by every
 * instance and outlives any one adapter. It starts at -1, which matches no row. A tap updates the
 * index, calls the listener and then redraws so only the tapped row is checked.
 */
package com.beltarel.romin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beltarel.romin.R;
import com.beltarel.romin.model.PlaceData;
import com.beltarel.romin.util.LocationSelectionListener;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<PlaceData> locations;
    /**
     * Static, so a new adapter starts with the previous selection unless the caller resets it.
     */
    public static int index=-1;
    private LocationSelectionListener listener;

    public LocationAdapter(Context context, ArrayList<PlaceData> locations, LocationSelectionListener listener)
    {
        this.context=context;
        this.locations=locations;
        this.listener=listener;
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call; convertView is ignored.
        View view= LayoutInflater.from(context).inflate(R.layout.other_location_item,null,false);
        RadioButton radioButton = (RadioButton)view.findViewById(R.id.select_rb);
        if(index == position){
            radioButton.setChecked(true);
        }
        else{
            radioButton.setChecked(false);
        }
        ((TextView)view.findViewById(R.id.title_tv)).setText(""+locations.get(position).getName());
        ((TextView)view.findViewById(R.id.address_tv)).setText(""+locations.get(position).getAddress());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row that is already selected does nothing, so the listener never
                // hears the same place twice in a row.
                if(index!=position) {
                    index = position;
                    listener.selectLocation(locations.get(position));
                    notifyDataSetChanged();
                }
            }
        });
        return view;
    }
}
