/*
 * Loads the bdconvert native library and exposes its one native byte-array call.
 */
package com.welrabex.roulette;

final class NativeConvert {
  static {
    System.loadLibrary("bdconvert");
  }

  private NativeConvert() {}

  static native byte[] ctexToEtc2(byte[] ctex);
}
