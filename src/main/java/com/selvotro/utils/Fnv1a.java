/*
 * Computes FNV-1a hashes at 128, 256 and 512 bits with BigInteger arithmetic. Each width passes
 * its own prime, offset basis and modulus 2^n to one shared loop. The String overloads hash the
 * string's bytes in the platform default charset and return lowercase hex without leading zeros,
 * so output length can vary.
 */
package com.selvotro.utils;

import java.math.BigInteger;

public final class Fnv1a {

  private final static BigInteger PRIME_128 = new BigInteger("309485009821345068724781371");
  private final static BigInteger PRIME_256 = new BigInteger("374144419156711147060143317175368453031918731002211");
  private final static BigInteger PRIME_512 = new BigInteger("35835915874844867368919076489095108449946327955754392558399825615420669938882575126094039892345713852759");

  private final static BigInteger OFFSET_BASIS_128 = new BigInteger("144066263297769815596495629667062367629");
  private final static BigInteger OFFSET_BASIS_256 = new BigInteger("100029257958052580907070968620625704837092796014241193945225284501741471925557");
  private final static BigInteger OFFSET_BASIS_512 = new BigInteger("9659303129496669498009435400716310466090418745672637896108374329434462657994582932197716438449813051892206539805784495328239340083876191928701583869517785");

  private final static BigInteger MODULUS_128 = new BigInteger("2").pow(128);
  private final static BigInteger MODULUS_256 = new BigInteger("2").pow(256);
  private final static BigInteger MODULUS_512 = new BigInteger("2").pow(512);

  /**
   * Result lies in [0, 2^128); a null array throws NullPointerException in the loop.
   */
  public static BigInteger compute128(byte[] input) {
    return compute(input, PRIME_128, OFFSET_BASIS_128, MODULUS_128);
  }

  public static BigInteger compute256(byte[] input) {
    return compute(input, PRIME_256, OFFSET_BASIS_256, MODULUS_256);
  }

  public static BigInteger compute512(byte[] input) {
    return compute(input, PRIME_512, OFFSET_BASIS_512, MODULUS_512);
  }

  public static String compute128(String input) {
    // getBytes uses the default charset, so non-ASCII strings can hash differently where defaults
    // differ.
    BigInteger value = compute128(input.getBytes());
    // Math.min(16, Character.MAX_RADIX) is 16 because MAX_RADIX is 36, so the result is hex.
    return value.toString(Math.min(16, Character.MAX_RADIX));
  }

  public static String compute256(String input) {
    BigInteger value = compute256(input.getBytes());
    return value.toString(Math.min(16, Character.MAX_RADIX));
  }

  public static String compute512(String input) {
    BigInteger value = compute512(input.getBytes());
    return value.toString(Math.min(16, Character.MAX_RADIX));
  }

  private static BigInteger compute(byte[] input, BigInteger prime, BigInteger offsetBasis, BigInteger modulus) {
    // Empty input skips the loop and returns the offset basis unchanged.
    BigInteger hash = offsetBasis;
    for(byte octet : input) {
      // Xor with the octet taken unsigned, then multiply, then reduce mod 2^n keeps the hash
      // within n bits and never negative.
      hash = hash.xor(BigInteger.valueOf(octet & 0xFF)).multiply(prime).mod(modulus);
    }
    return hash;
  }

}
