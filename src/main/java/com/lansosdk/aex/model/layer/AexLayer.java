package com.lansosdk.aex.model.layer;

import android.util.JsonReader;

import com.lansosdk.aex.model.AexKeyframes;

import java.io.IOException;

/**
 * One layer of a bodymovin composition: ind, parent, ty (2 = image), nm, refId, the in and out
 * frames ip/op, the start frame st, and the transform ks (position p, scale s, rotation r,
 * opacity o).
 */
public class AexLayer {
    public static final int TYPE_IMAGE = 2;

    public long id;
    public long parentId = -1;
    public int type;
    public String name;
    public String refId;
    public float inFrame;
    public float outFrame;
    public float startFrame;
    public AexKeyframes position = new AexKeyframes(0, 0);
    public AexKeyframes scale = new AexKeyframes(100, 100);
    public AexKeyframes rotation = new AexKeyframes(0);
    public AexKeyframes opacity = new AexKeyframes(100);

    public static AexLayer read(JsonReader reader) throws IOException {
        AexLayer layer = new AexLayer();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "ind": layer.id = reader.nextLong(); break;
                case "parent": layer.parentId = reader.nextLong(); break;
                case "ty": layer.type = reader.nextInt(); break;
                case "nm": layer.name = reader.nextString(); break;
                case "refId": layer.refId = reader.nextString(); break;
                case "ip": layer.inFrame = (float) reader.nextDouble(); break;
                case "op": layer.outFrame = (float) reader.nextDouble(); break;
                case "st": layer.startFrame = (float) reader.nextDouble(); break;
                case "ks": layer.readTransform(reader); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return layer;
    }

    private void readTransform(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "p": position = AexKeyframes.read(reader, 0, 0); break;
                case "s": scale = AexKeyframes.read(reader, 100, 100); break;
                case "r": rotation = AexKeyframes.read(reader, 0); break;
                case "o": opacity = AexKeyframes.read(reader, 100); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
    }

    public String toString(String prefix) {
        return prefix + name + " (id " + id + ", type " + type + ", frames " + inFrame + "-" + outFrame + ")\n";
    }
}
