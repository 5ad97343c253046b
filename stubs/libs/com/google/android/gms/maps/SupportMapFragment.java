// Stand-in for the Maps API's SupportMapFragment (not served at a version that holds it): a plain
// view in place of the map, and its one GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xcf, 0xe8, 0xc8));
        return view;
    }

    public GoogleMap getMap() {
        // Never null here; the real getMap() gives null until its view exists.
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }
}
