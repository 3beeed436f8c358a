/*
 * Client-side Binder proxy that forwards each interface method to a remote service as a numbered
 * transaction. Every method takes a new Parcel from the inherited MuQvSdvHIem0OabHX4Oa() and
 * writes its arguments in a fixed order. Methods with a result send it with
 * KgglPC0kHtXQV7c5WVhwMS6XZT2, read the reply Parcel and recycle it. Methods without one send it
 * with HY8bHK4qSPqmntc64c. Each transaction code and write order must match what the service
 * reads, so reordering arguments or changing a code breaks the call without any compile-time
 * error.
 */
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.measurement.AXBCNrqRWg192Z6ykfhdOeViAtURE;

import java.util.ArrayList;
import java.util.List;

public final class S9l3GdusQKOtaOUSP6vOVMqqNv6hj extends com.google.android.gms.internal.measurement.JLOFkjOEyVOGegK75YZ7mfznjFNFY implements T6imVu5WEnfNm2EYe {
    /**
     * The descriptor string is handed to the base class together with the binder, and identifies
     * the remote interface.
     */
    S9l3GdusQKOtaOUSP6vOVMqqNv6hj(IBinder binder) {
        super(binder, "com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * Code 17 sends three strings and reads the reply as a typed list built with
     * VN5YzSyIDUfidlAceFxYboNkpuIuz.CREATOR. The list must be created before the reply is
     * recycled.
     */
    @Override
    public final List<VN5YzSyIDUfidlAceFxYboNkpuIuz> A6WKKwc9XPFyrKasipQpCFZT8g(String namespace, String packageName, String event) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        parcel.writeString(namespace);
        parcel.writeString(packageName);
        parcel.writeString(event);
        Parcel result = KgglPC0kHtXQV7c5WVhwMS6XZT2(17, parcel);
        ArrayList properties = result.createTypedArrayList(VN5YzSyIDUfidlAceFxYboNkpuIuz.CREATOR);
        result.recycle();
        return properties;
    }

    /**
     * Code 10 writes the long first and then the three strings; no reply is read.
     */
    @Override
    public final void Ay1fcvvxvONsl5hUtFXGoSi9(long timestamp, String namespace, String packageName, String event) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        parcel.writeLong(timestamp);
        parcel.writeString(namespace);
        parcel.writeString(packageName);
        parcel.writeString(event);
        HY8bHK4qSPqmntc64c(10, parcel);
    }

    /**
     * Code 11 writes the info object through the helper and reads back a single string before
     * recycling the reply.
     */
    @Override
    public final String ErgEmobFdic0(KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        Parcel result = KgglPC0kHtXQV7c5WVhwMS6XZT2(11, parcel);
        String appInstanceId = result.readString();
        result.recycle();
        return appInstanceId;
    }

    /**
     * Code 18 carries only the info object.
     */
    @Override
    public final void IIT0CmthPQcSrLO(KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(18, parcel);
    }

    /**
     * Code 5 writes the HtLiMJ49Ds6HuaNepUEnOxvmp4O2 argument (named parcel) first and then two
     * strings; p is the outgoing Parcel.
     */
    @Override
    public final void NVIdIfeAore(HtLiMJ49Ds6HuaNepUEnOxvmp4O2 parcel, String namespace, String packageName) {
        Parcel p = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(p, parcel);
        p.writeString(namespace);
        p.writeString(packageName);
        HY8bHK4qSPqmntc64c(5, p);
    }

    /**
     * Code 12 writes the property before the info object; swapping them would break the service's
     * reads.
     */
    @Override
    public final void QqeedFhmN6KJ6PsH9wiwZUT(VN5YzSyIDUfidlAceFxYboNkpuIuz property, KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, property);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(12, parcel);
    }

    /**
     * Code 13 carries only the property.
     */
    @Override
    public final void RMvSMHbOehMFUGJHg(VN5YzSyIDUfidlAceFxYboNkpuIuz property) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, property);
        HY8bHK4qSPqmntc64c(13, parcel);
    }

    /**
     * Code 14 writes two strings, the boolean through the helper's LRoF8Pzs5b3l6DO, then info, and
     * returns a typed fvSrk0lwZstVP1bHdV list.
     */
    @Override
    public final List<fvSrk0lwZstVP1bHdV> SP3hLAzVhCeSyaKcR95gLdyuj(String namespace, String packageName, boolean ignoreContex, KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        parcel.writeString(namespace);
        parcel.writeString(packageName);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.LRoF8Pzs5b3l6DO(parcel, ignoreContex);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        Parcel response = KgglPC0kHtXQV7c5WVhwMS6XZT2(14, parcel);
        ArrayList attributes = response.createTypedArrayList(fvSrk0lwZstVP1bHdV.CREATOR);
        response.recycle();
        return attributes;
    }

    /**
     * Code 4 carries only the info object.
     */
    @Override
    public final void ThUzNPpknCrKNxNJ(KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(4, parcel);
    }

    /**
     * Code 1 writes the HtLiMJ49Ds6HuaNepUEnOxvmp4O2 argument, then info.
     */
    @Override
    public final void VSJbZiEuD7PjZQNI(HtLiMJ49Ds6HuaNepUEnOxvmp4O2 parcel, KKDbWJoAza info) {
        Parcel p = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(p, parcel);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(p, info);
        HY8bHK4qSPqmntc64c(1, p);
    }

    /**
     * Code 2 writes the attribute, then info.
     */
    @Override
    public final void Xw7AcwgIzKZgd(fvSrk0lwZstVP1bHdV attribute, KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, attribute);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(2, parcel);
    }

    /**
     * Code 20 carries only the info object.
     */
    @Override
    public final void Y8TF3l8EECAFrepn7ILkUTq(KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(20, parcel);
    }

    /**
     * Code 9 reads the reply with createByteArray, which gives null if the service wrote a null
     * array.
     */
    @Override
    public final byte[] cRFLM95MdcZavqW(HtLiMJ49Ds6HuaNepUEnOxvmp4O2 parcel, String packageName) {
        Parcel parcel2 = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel2, parcel);
        parcel2.writeString(packageName);
        Parcel result = KgglPC0kHtXQV7c5WVhwMS6XZT2(9, parcel2);
        byte[] bytes = result.createByteArray();
        result.recycle();
        return bytes;
    }

    /**
     * Code 15 writes three strings and a boolean, but unlike code 14 it writes no info object.
     */
    @Override
    public final List<fvSrk0lwZstVP1bHdV> okKW8iSxbmUp6APfIgFrhfnBZ(String namespace, String packageName, String eventName, boolean googleProperty) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        parcel.writeString(namespace);
        parcel.writeString(packageName);
        parcel.writeString(eventName);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.LRoF8Pzs5b3l6DO(parcel, googleProperty);
        Parcel response = KgglPC0kHtXQV7c5WVhwMS6XZT2(15, parcel);
        ArrayList attributes = response.createTypedArrayList(fvSrk0lwZstVP1bHdV.CREATOR);
        response.recycle();
        return attributes;
    }

    /**
     * Code 16 writes two strings and info, and returns a list built with
     * VN5YzSyIDUfidlAceFxYboNkpuIuz.CREATOR.
     */
    @Override
    public final List<VN5YzSyIDUfidlAceFxYboNkpuIuz> rKKD3c83ualV5NDCWxNgUgmA(String namespace, String packageName, KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        parcel.writeString(namespace);
        parcel.writeString(packageName);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        Parcel response = KgglPC0kHtXQV7c5WVhwMS6XZT2(16, parcel);
        ArrayList properties = response.createTypedArrayList(VN5YzSyIDUfidlAceFxYboNkpuIuz.CREATOR);
        response.recycle();
        return properties;
    }

    /**
     * Code 6 carries only the info object.
     */
    @Override
    public final void whtgHRoSjkTyXivfWlJgoFZb(KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(6, parcel);
    }

    /**
     * Code 19 writes the Bundle through the same helper, then info.
     */
    @Override
    public final void zP73udcapbpfRdtSQNOf(Bundle bundle, KKDbWJoAza info) {
        Parcel parcel = MuQvSdvHIem0OabHX4Oa();
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, bundle);
        AXBCNrqRWg192Z6ykfhdOeViAtURE.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(parcel, info);
        HY8bHK4qSPqmntc64c(19, parcel);
    }
}
