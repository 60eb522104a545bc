package com.torlerio.tripmeterdemo;

import android.content.Context;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/********************************************************************
* Tile URL provider of the tile map types (3-8).
********************************************************************/
public class TileUrlProvider extends UrlTileProvider {

    private final Context context;
    private final int mapType;

    public TileUrlProvider(Context context, int width, int height, int mapType) {
        super(width, height);
        this.context = context;
        this.mapType = mapType;
    }

    /****************************************************************
    * Get the URL of a tile.
    * @param x Tile column
    * @param y Tile row
    * @param zoom Zoom level
    * @return URL, or null for a map type without tiles
    ****************************************************************/
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        String url;

        switch (mapType) {
            case 3:
                url = String.format(Locale.US, "https://1.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/normal.day/%d/%d/%d/256/png8?apiKey=%s",
                        zoom, x, y, context.getString(R.string.here_api_key));
                break;
            case 4:
                url = String.format(Locale.US, "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/%d/%d/%d", zoom, y, x);
                break;
            case 5:
                url = String.format(Locale.US, "https://tile.openstreetmap.org/%d/%d/%d.png", zoom, x, y);
                break;
            case 6:
                url = String.format(Locale.US, "https://tile.opentopomap.org/%d/%d/%d.png", zoom, x, y);
                break;
            case 7:
                url = String.format(Locale.US, "https://tile.thunderforest.com/outdoors/%d/%d/%d.png?apikey=%s",
                        zoom, x, y, context.getString(R.string.thunderforest_api_key));
                break;
            case 8:
                url = String.format(Locale.US, "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/%d/%d/%d", zoom, y, x);
                break;
            default:
                return null;
        }

        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            MainActivity.logMessage("bad tile URL: " + e);
            return null;
        }
    }

    /****************************************************************
    * Create the options of a tile overlay with these tiles.
    * @return Tile overlay options
    ****************************************************************/
    public TileOverlayOptions createTileOverlayOptions() {
        return new TileOverlayOptions().tileProvider(this);
    }
}
