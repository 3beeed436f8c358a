/*
 * Holds one result record. The first two constructor arguments go to s94mXkw4hgOdx55X, and the
 * other eight stay unchanged in final fields that code in this package can read.
 */
package com.google.android.play.core.assetpacks;

import java.io.InputStream;

public final class WCIBEvxBddzRMje extends s94mXkw4hgOdx55X {
  final int qcZmAGsKKuSHUh8P0aMxFCKs1AHO;
  final long LRoF8Pzs5b3l6DO;
  final int MuQvSdvHIem0OabHX4Oa;
  final long ah39bBdunb9Eg0We11f8PED;
  final int BmZAvKDZzyKRzOi8GCn;
  final String xOpMWJPkE3g7ad7Hs0ot0;
  final long VvufA6gaT1ZInPspdYJGQyGva3CU;
  /**
   * Only the reference is kept; nothing here reads or closes the stream.
   */
  final InputStream KgglPC0kHtXQV7c5WVhwMS6XZT2;
  
  WCIBEvxBddzRMje(final int status, final String message, final int sessionId, final long offset, final int chunkCount, final long totalSize, final int flags, final String path, final long length, final InputStream stream) {
    super(status, message);
    this.qcZmAGsKKuSHUh8P0aMxFCKs1AHO = sessionId;
    this.LRoF8Pzs5b3l6DO = offset;
    this.MuQvSdvHIem0OabHX4Oa = chunkCount;
    this.ah39bBdunb9Eg0We11f8PED = totalSize;
    this.BmZAvKDZzyKRzOi8GCn = flags;
    this.xOpMWJPkE3g7ad7Hs0ot0 = path;
    this.VvufA6gaT1ZInPspdYJGQyGva3CU = length;
    this.KgglPC0kHtXQV7c5WVhwMS6XZT2 = stream;
  }
}
