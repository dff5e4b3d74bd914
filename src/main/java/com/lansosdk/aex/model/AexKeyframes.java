/*
 * Reads one property from a JsonReader into four parallel lists, then getValue samples it at any
 * frame. read looks only at "k": a bare number or number array becomes a single keyframe at frame
 * 0, while an array of objects goes through readKeyframe once per keyframe. getValue scans the
 * lists in the order they were read and assumes the t values rise; with no keyframes it returns
 * the fallback.
 */
package com.lansosdk.aex.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One animated property of a layer (bodymovin {"a":..,"k":..}): a fixed value, or keyframes with
 * the frame t, start value s, optional end value e, and h=1 for a hold. Values between keyframes
 * are linear; the i/o easing handles are not read.
 */
public class AexKeyframes {
    /**
     * Index i refers to the same keyframe in every list, because add is the only place that
     * appends and it appends to all four together.
     */
    private final List<Float> times = new ArrayList<>();
    private final List<float[]> starts = new ArrayList<>();
    private final List<float[]> ends = new ArrayList<>();
    private final List<Boolean> holds = new ArrayList<>();
    /**
     * Returned as is, not copied, by getValue when no keyframe was read, e.g. when the object has
     * no "k".
     */
    private final float[] fallback;

    public AexKeyframes(float... fallback) {
        this.fallback = fallback;
    }

    public static AexKeyframes read(JsonReader reader, float... fallback) throws IOException {
        AexKeyframes kf = new AexKeyframes(fallback);
        reader.beginObject();
        while (reader.hasNext()) {
            // "a" and every other key are skipped, so whether the property is animated is judged
            // only from the shape of k.
            if (!"k".equals(reader.nextName())) {
                reader.skipValue();
            } else if (reader.peek() == JsonToken.NUMBER) {
                // A bare number is a static value: one keyframe at frame 0, so getValue returns it
                // for every frame.
                kf.add(0, new float[]{(float) reader.nextDouble()}, null, false);
            } else {
                reader.beginArray();
                // The first element tells keyframe objects from a static vector such as [x, y]; an
                // empty array goes to the vector branch and adds one keyframe with an empty value.
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    while (reader.hasNext()) {
                        kf.readKeyframe(reader);
                    }
                } else {
                    List<Float> v = new ArrayList<>();
                    while (reader.hasNext()) {
                        v.add((float) reader.nextDouble());
                    }
                    kf.add(0, toArray(v), null, false);
                }
                reader.endArray();
            }
        }
        reader.endObject();
        return kf;
    }

    private void readKeyframe(JsonReader reader) throws IOException {
        float t = 0;
        float[] s = null, e = null;
        boolean hold = false;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "t": t = (float) reader.nextDouble(); break;
                case "s": s = readValue(reader); break;
                case "e": e = readValue(reader); break;
                // Only an integer 1 counts as a hold; any other number leaves the keyframe
                // interpolated.
                case "h": hold = reader.nextInt() == 1; break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        // The older format ends with a keyframe that has only t: the previous one's e is its value.
        if (s == null && !ends.isEmpty()) {
            s = ends.get(ends.size() - 1);
        }
        // A keyframe with neither s nor an earlier e is dropped.
        if (s != null) {
            add(t, s, e, hold);
        }
    }

    private static float[] readValue(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NUMBER) {
            return new float[]{(float) reader.nextDouble()};
        }
        List<Float> v = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            v.add((float) reader.nextDouble());
        }
        reader.endArray();
        return toArray(v);
    }

    private static float[] toArray(List<Float> v) {
        float[] a = new float[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = v.get(i);
        }
        return a;
    }

    private void add(float t, float[] s, float[] e, boolean hold) {
        times.add(t);
        starts.add(s);
        ends.add(e);
        holds.add(hold);
    }

    /**
     * The value at a frame of the layer's time; before the first and after the last keyframe the
     * value stays at that keyframe's.
     */
    public float[] getValue(float frame) {
        int n = times.size();
        if (n == 0) {
            return fallback;
        }
        if (frame <= times.get(0)) {
            return starts.get(0);
        }
        for (int i = 0; i < n - 1; i++) {
            float t0 = times.get(i), t1 = times.get(i + 1);
            if (frame < t1) {
                float[] a = starts.get(i);
                // Without an e, the segment runs to the next keyframe's start value.
                float[] b = ends.get(i) != null ? ends.get(i) : starts.get(i + 1);
                // A zero-length or backward segment returns its start rather than dividing by zero
                // in the next step.
                if (holds.get(i) || t1 <= t0) {
                    return a;
                }
                // E.g. t0 = 0, t1 = 10, a = {0}, b = {100}, frame 2.5: f = 0.25, giving {25}.
                float f = (frame - t0) / (t1 - t0);
                // Values of different lengths are cut to the shorter one.
                float[] v = new float[Math.min(a.length, b.length)];
                for (int k = 0; k < v.length; k++) {
                    v[k] = a[k] + (b[k] - a[k]) * f;
                }
                return v;
            }
        }
        // Reached at or past the last keyframe's t; that keyframe's e, if any, is not used.
        return starts.get(n - 1);
    }
}
