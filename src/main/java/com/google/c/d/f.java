package com.google.c.d;

final class f {

  /**
   * Length must stay a power of two, because a() masks the hash with length - 1.
   */
  private final String[] a = new String[0x200];

  /**
   * Returns a String with the given characters. The instance cached in the
   * matching bucket is reused when it is equal; otherwise a new String
   * replaces it in the cache.
   */
  public final String a(char[] data, int start, int len) {
    int h = 0;
    for (int i = start; i < start + len; i++) {
      h = h * 31 + data[i];
    }

    // spread the hash bits before masking to the table size
    h ^= (h >>> 20) ^ (h >>> 12);
    h ^= (h >>> 7) ^ (h >>> 4);
    int bucket = h & (a.length - 1);
    String s = a[bucket];
    // A length mismatch proves inequality and keeps charAt from reading past the end of s.
    if (s == null || s.length() != len) {
      return a[bucket] = new String(data, start, len);
    }

    for (int i = 0; i < len; i++) {
      if (s.charAt(i) != data[start + i]) {
        return a[bucket] = new String(data, start, len);
      }
    }
    return s;
  }
}
