/*
 * Accumulates per-index results for one app id and turns them into an HdVH8nLyigFQFm99AkS message.
 * For each integer index it keeps a bit in each of two BitSets, the largest timestamp seen (the
 * input divided by 1000) and a list of such divided timestamps. qcZmAGsKKuSHUh8P0aMxFCKs1AHO folds
 * one oZ2f34hRWXAlktghSaUPh record into this state. mrmNB15F79oeiqV8FtoMMOXdvKIas reads the state
 * and builds the message through generated builders. State starts empty from the first constructor
 * or preloaded from the second, and the boolean flag written into the message tells these two
 * cases apart.
 */
package com.google.android.gms.measurement.internal;

import app.launcher.SwZyxAwXc5TkYADmycJZ4ngb63Qj0;

import com.google.android.gms.internal.measurement.HdVH8nLyigFQFm99AkS;
import com.google.android.gms.internal.measurement.Hv591WYldOo3rife4o;
import com.google.android.gms.internal.measurement.Wrt5eVlVEDsG7FC7QjBPJ;
import com.google.android.gms.internal.measurement.f7J3rBcgJuUuBB;
import com.google.android.gms.internal.measurement.nZubtT21wr0G46O1PI;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Pwm0tt87UtnMBME7etnD {
    /**
     * Bit per index, set from the record's LRoF8Pzs5b3l6DO field whenever that Boolean is
     * non-null.
     */
    BitSet LRoF8Pzs5b3l6DO;
    /**
     * True only for instances made by the two-argument constructor; copied into the built message.
     */
    private boolean lMZsoL1Od45zQy0moGtxwW;
    private final G2eucWaz1DtujU3H6mShiqlmL xOpMWJPkE3g7ad7Hs0ot0;
    /**
     * Bit per index, set from the record's qcZmAGsKKuSHUh8P0aMxFCKs1AHO field whenever that
     * Boolean is non-null.
     */
    private BitSet MuQvSdvHIem0OabHX4Oa;
    /**
     * Index to the largest timestamp divided by 1000; null if the restoring constructor was given
     * null.
     */
    private Map<Integer, Long> ah39bBdunb9Eg0We11f8PED;
    private Map<Integer, List<Long>> BmZAvKDZzyKRzOi8GCn;
    private String mrmNB15F79oeiqV8FtoMMOXdvKIas;
    /**
     * Set only by the restoring constructor; when null the builder skips it.
     */
    private f7J3rBcgJuUuBB qcZmAGsKKuSHUh8P0aMxFCKs1AHO;

    Pwm0tt87UtnMBME7etnD(G2eucWaz1DtujU3H6mShiqlmL measurementContext, String appId) {
        this.xOpMWJPkE3g7ad7Hs0ot0 = measurementContext;
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas = appId;
        this.lMZsoL1Od45zQy0moGtxwW = true;
        this.LRoF8Pzs5b3l6DO = new BitSet();
        this.MuQvSdvHIem0OabHX4Oa = new BitSet();
        this.ah39bBdunb9Eg0We11f8PED = new SwZyxAwXc5TkYADmycJZ4ngb63Qj0();
        this.BmZAvKDZzyKRzOi8GCn = new SwZyxAwXc5TkYADmycJZ4ngb63Qj0();
    }
    /**
     * Both BitSets and lastTimestamps are stored by reference, so later merges write into the
     * caller's objects. Each timestampLists entry is rewrapped into a fresh one-element list.
     */
    Pwm0tt87UtnMBME7etnD(G2eucWaz1DtujU3H6mShiqlmL measurementContext, String appId, f7J3rBcgJuUuBB parentState, BitSet booleanValues, BitSet booleanPresence, Map lastTimestamps, Map timestampLists) {
        this.xOpMWJPkE3g7ad7Hs0ot0 = measurementContext;
        this.mrmNB15F79oeiqV8FtoMMOXdvKIas = appId;
        this.LRoF8Pzs5b3l6DO = booleanValues;
        this.MuQvSdvHIem0OabHX4Oa = booleanPresence;
        this.ah39bBdunb9Eg0We11f8PED = lastTimestamps;
        this.BmZAvKDZzyKRzOi8GCn = new SwZyxAwXc5TkYADmycJZ4ngb63Qj0();
        Iterator<Integer> iterator;
        if (timestampLists != null) {
            Iterator<Integer> timestampKeys = timestampLists.keySet().iterator();

            while (true) {
                iterator = timestampKeys;
                if (!iterator.hasNext()) {
                    break;
                }

                // Example: a restored entry {3: 1234} becomes {3: [1234]}, so later merges can
                // append to it.
                int index = (Integer) iterator.next();
                List list = new ArrayList();
                list.add(timestampLists.get(index));
                this.BmZAvKDZzyKRzOi8GCn.put(index, list);
            }
        }

        this.lMZsoL1Od45zQy0moGtxwW = false;
        this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = parentState;
    }

    final HdVH8nLyigFQFm99AkS mrmNB15F79oeiqV8FtoMMOXdvKIas(int index) {
        HdVH8nLyigFQFm99AkS.JLOFkjOEyVOGegK75YZ7mfznjFNFY builder = HdVH8nLyigFQFm99AkS.jcURVSuuG76N8XVn();
        builder.Y8TF3l8EECAFrepn7ILkUTq(index);
        // Tells the receiver whether this state started empty (true) or was restored (false).
        builder.bHrC2E8sHKPJEq2(this.lMZsoL1Od45zQy0moGtxwW);
        if (this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO != null) {
            builder.XePOX8ZnSA3jK3(this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO);
        }

        f7J3rBcgJuUuBB.JLOFkjOEyVOGegK75YZ7mfznjFNFY dataBuilder = f7J3rBcgJuUuBB.b1KB6B4TjCewnG();
        // Both BitSets are converted by BSId07d86XS7.oJ81OqpkqN before being placed in the data
        // builder.
        dataBuilder.OrHCX2OIDnP0rw9Lh2Y24(BSId07d86XS7.oJ81OqpkqN(this.LRoF8Pzs5b3l6DO));
        dataBuilder.XePOX8ZnSA3jK3(BSId07d86XS7.oJ81OqpkqN(this.MuQvSdvHIem0OabHX4Oa));
        List eventList;
        Iterator<Integer> keyIterator;
        List timestampList;
        // A null map passes a null list to ecqD9nvZeirLCSSf, while the second map below yields an
        // empty list instead.
        if (this.ah39bBdunb9Eg0We11f8PED == null) {
            eventList = null;
        } else {
            eventList = new ArrayList(this.ah39bBdunb9Eg0We11f8PED.size());
            keyIterator = this.ah39bBdunb9Eg0We11f8PED.keySet().iterator();

            while (keyIterator.hasNext()) {
                int eventId = (Integer) keyIterator.next();
                Wrt5eVlVEDsG7FC7QjBPJ.JLOFkjOEyVOGegK75YZ7mfznjFNFY itemBuilder = Wrt5eVlVEDsG7FC7QjBPJ.FHDMLimQkYc1iFwu70();
                itemBuilder.Y8TF3l8EECAFrepn7ILkUTq(eventId);
                itemBuilder.iiJv3drYoZB4N((Long) this.ah39bBdunb9Eg0We11f8PED.get(eventId));
                eventList.add((Wrt5eVlVEDsG7FC7QjBPJ) itemBuilder.xOpMWJPkE3g7ad7Hs0ot0());
            }
        }

        dataBuilder.ecqD9nvZeirLCSSf(eventList);
        if (this.BmZAvKDZzyKRzOi8GCn == null) {
            eventList = Collections.emptyList();
        } else {
            eventList = new ArrayList(this.BmZAvKDZzyKRzOi8GCn.size());
            keyIterator = this.BmZAvKDZzyKRzOi8GCn.keySet().iterator();

            while (keyIterator.hasNext()) {
                int eventId = (Integer) keyIterator.next();
                Hv591WYldOo3rife4o.JLOFkjOEyVOGegK75YZ7mfznjFNFY itemBuilder = Hv591WYldOo3rife4o.FQP0mO3zSSXK2fxT4xkIxWFaae();
                itemBuilder.Y8TF3l8EECAFrepn7ILkUTq(eventId);
                timestampList = (List) this.BmZAvKDZzyKRzOi8GCn.get(eventId);
                if (timestampList != null) {
                    // Sorts the stored list in place, so the state itself stays sorted after a
                    // build: [1300, 1234] becomes [1234, 1300].
                    Collections.sort(timestampList);
                    itemBuilder.iiJv3drYoZB4N(timestampList);
                }

                eventList.add((Hv591WYldOo3rife4o) itemBuilder.xOpMWJPkE3g7ad7Hs0ot0());
            }
        }

        dataBuilder.oOjEpLbjhIva8(eventList);
        builder.iiJv3drYoZB4N(dataBuilder);
        return (HdVH8nLyigFQFm99AkS) builder.xOpMWJPkE3g7ad7Hs0ot0();
    }

    final void qcZmAGsKKuSHUh8P0aMxFCKs1AHO(oZ2f34hRWXAlktghSaUPh eventData) {
        // Used as both the bit index and the map key; a negative value makes BitSet.set throw
        // IndexOutOfBoundsException.
        int eventId = eventData.mrmNB15F79oeiqV8FtoMMOXdvKIas();
        Boolean eventFlag;
        if (eventData.qcZmAGsKKuSHUh8P0aMxFCKs1AHO != null) {
            this.MuQvSdvHIem0OabHX4Oa.set(eventId, eventData.qcZmAGsKKuSHUh8P0aMxFCKs1AHO);
        }

        eventFlag = eventData.LRoF8Pzs5b3l6DO;
        if (eventFlag != null) {
            this.LRoF8Pzs5b3l6DO.set(eventId, eventFlag);
        }

        if (eventData.MuQvSdvHIem0OabHX4Oa != null) {
            Long lastTimestamp = this.ah39bBdunb9Eg0We11f8PED.get(eventId);
            // Integer division keeps only the larger value: with 1200 stored, 1234567 gives 1234
            // and replaces it, while 1199999 gives 1199 and is dropped.
            long timestamp = eventData.MuQvSdvHIem0OabHX4Oa / 1000L;
            if (lastTimestamp == null || timestamp > lastTimestamp) {
                this.ah39bBdunb9Eg0We11f8PED.put(eventId, timestamp);
            }
        }

        if (eventData.ah39bBdunb9Eg0We11f8PED != null) {
            List<Long> timestampList = this.BmZAvKDZzyKRzOi8GCn.get(eventId);
            // The list is created on first use and stored, so later records for the same index
            // append to it.
            if (timestampList == null) {
                timestampList = new ArrayList();
                this.BmZAvKDZzyKRzOi8GCn.put(eventId, timestampList);
            }

            // Clearing before the add below leaves only this record's timestamp in the list.
            if (eventData.VvufA6gaT1ZInPspdYJGQyGva3CU()) {
                timestampList.clear();
            }

            // This second reset needs the static gate, the per-app check with
            // K6BXvIjsyC.b1KB6B4TjCewnG and the record's own test. The same gate and check are
            // repeated just below, so the two conditions must be changed together.
            if (nZubtT21wr0G46O1PI.lMZsoL1Od45zQy0moGtxwW() && this.xOpMWJPkE3g7ad7Hs0ot0.JXr10jIvK2RYj0CMeRix45dPkt().L8sotGtpdyQ(this.mrmNB15F79oeiqV8FtoMMOXdvKIas, K6BXvIjsyC.b1KB6B4TjCewnG) && eventData.KgglPC0kHtXQV7c5WVhwMS6XZT2()) {
                timestampList.clear();
            }

            // With the flag on, each timestamp is kept only once.
            if (nZubtT21wr0G46O1PI.lMZsoL1Od45zQy0moGtxwW() && this.xOpMWJPkE3g7ad7Hs0ot0.JXr10jIvK2RYj0CMeRix45dPkt().L8sotGtpdyQ(this.mrmNB15F79oeiqV8FtoMMOXdvKIas, K6BXvIjsyC.b1KB6B4TjCewnG)) {
                // Example: with [1234] stored, 1234999 also divides to 1234, so nothing is added.
                long timestamp = eventData.ah39bBdunb9Eg0We11f8PED / 1000L;
                if (!timestampList.contains(timestamp)) {
                    timestampList.add(timestamp);
                }
            } else {
                // Without the gate, duplicates are appended, so [1234] becomes [1234, 1234].
                timestampList.add(eventData.ah39bBdunb9Eg0We11f8PED / 1000L);
            }
        }
    }
}
