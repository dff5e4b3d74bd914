package com.lansosdk.aex.parser;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.lansosdk.aex.AeDrawable;
import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.AexImage;
import com.lansosdk.aex.LSOAexJson;
import com.lansosdk.aex.OnLSOAexJsonLoadedListener;
import com.lansosdk.aex.model.AexFontAsset;
import com.lansosdk.aex.model.AexKeyframes;
import com.lansosdk.aex.model.layer.AexLayer;
import com.lansosdk.box.LSOLog;
import com.lansosdk.util.IntSparseArray;
import com.lansosdk.util.LongSparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a bodymovin JSON (w, h, ip, op, fr, assets, layers) into an AeDrawable on a worker thread
 * and hands it to the listener on the main thread as an LSOAexJson, or null when it can't be read.
 */
public class AexJsonLoadTask extends AsyncTask<JsonReader, Void, AeDrawable> {
    private final OnLSOAexJsonLoadedListener listener;

    public AexJsonLoadTask(Context context, OnLSOAexJsonLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AeDrawable doInBackground(JsonReader... readers) {
        try {
            return parse(readers[0]);
        } catch (Exception e) {
            LSOLog.e("AexJsonLoadTask: json parse error", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AeDrawable drawable) {
        listener.onCompositionsLoaded(drawable == null ? null : new LSOAexJson(drawable));
    }

    public static AeDrawable parse(JsonReader reader) throws IOException {
        AeDrawable drawable = new AeDrawable();
        drawable.setComposition(parseComposition(reader));
        return drawable;
    }

    /** Reads the JSON's composition and closes the reader. */
    public static AexComposition parseComposition(JsonReader reader) throws IOException {
        int width = 0, height = 0;
        float startFrame = 0, endFrame = 0, frameRate = 0;
        List<AexLayer> layers = new ArrayList<>();
        Map<String, List<AexLayer>> precomps = new HashMap<>();
        Map<String, AexImage> images = new HashMap<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "w": width = reader.nextInt(); break;
                    case "h": height = reader.nextInt(); break;
                    case "ip": startFrame = (float) reader.nextDouble(); break;
                    case "op": endFrame = (float) reader.nextDouble(); break;
                    case "fr": frameRate = (float) reader.nextDouble(); break;
                    case "assets": readAssets(reader, images, precomps); break;
                    case "layers": readLayers(reader, layers); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
        LongSparseArray<AexLayer> byId = new LongSparseArray<>();
        for (AexLayer layer : layers) {
            byId.put(layer.id, layer);
        }
        AexComposition comp = new AexComposition();
        comp.init(new Rect(0, 0, width, height), startFrame, endFrame, frameRate, layers, byId, precomps, images,
                new IntSparseArray<AexKeyframes>(), new HashMap<String, AexFontAsset>());
        comp.setSize(width, height);
        return comp;
    }

    private static void readLayers(JsonReader reader, List<AexLayer> layers) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            layers.add(AexLayer.read(reader));
        }
        reader.endArray();
    }

    /** Image assets (id, w, h, u = folder, p = file) and precomps (id, layers). */
    private static void readAssets(JsonReader reader, Map<String, AexImage> images,
            Map<String, List<AexLayer>> precomps) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String id = null, dir = "", file = null;
            int w = 0, h = 0;
            List<AexLayer> layers = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id": id = reader.nextString(); break;
                    case "w": w = reader.nextInt(); break;
                    case "h": h = reader.nextInt(); break;
                    case "u": dir = reader.nextString(); break;
                    case "p": file = reader.nextString(); break;
                    case "layers": layers = new ArrayList<>(); readLayers(reader, layers); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            if (layers != null) {
                precomps.put(id, layers);
            } else if (file != null) {
                images.put(id, new AexImage(w, h, id, file, dir));
            }
        }
        reader.endArray();
    }
}
