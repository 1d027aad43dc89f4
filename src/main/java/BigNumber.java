public final class BigNumber {

  /**
   * NaN is marked by both fields being Long.MAX_VALUE. toString tests for exactly this pair, and
   * every NaN result is a copy of it.
   */
  private final static BigNumber NAN = new BigNumber(Long.MAX_VALUE, Long.MAX_VALUE);

  // Fixed known-value constants //
  private static BigNumber PI;

  public final static BigNumber ZERO;
  public final static BigNumber ONE;

  private static BigNumber HALF_PI;
  private static BigNumber PI_OVER_SIX;

  static {
    // Approximations of the square root of 3, e, ln 10 and -ln 2 are built but not kept.
    new BigNumber(1732050807568877294L, -18L);
    PI = new BigNumber(3141592653589793238L, -18L);
    ZERO = new BigNumber();
    ONE = new BigNumber(1);
    new BigNumber(271828182845904512L, -17L);
    new BigNumber(2302585092994045684L, -18L);
    // ZERO and ONE must already be assigned here, because divide and multiply compare their
    // operands against them.
    HALF_PI = PI.divideLong(2L);
    HALF_PI.divideLong(2L);
    PI_OVER_SIX = HALF_PI.divideLong(3L);
    PI_OVER_SIX.divideLong(2L);
    // The results are discarded; multiplying by 4 also rescales PI's mantissa.
    PI.multiplyLong(2L);
    PI.multiplyLong(4L);
    new BigNumber(-6931471805599453094L, -19L);
  }

  private long mantissa;
  private long exponent;
  // If mantissa > limit or < -limit then shift down
  // by 1 factor of ten.
  private long limit = (Long.MAX_VALUE / 100L);

  // CONSTRUCTORS //
  public BigNumber() {
    mantissa = 0;
    exponent = 0;
  }

  // Constructs a bignumber based on a long. Does not normalize.
  private BigNumber(long value) {
    mantissa = value;
    exponent = 0;
  }

  private BigNumber(long num, long exp) {
    mantissa = num;

    if (mantissa == 0) {
      exponent = 0;
    } else {
      exponent = exp;
    }

  }

  private BigNumber(BigNumber other) {
    mantissa = other.mantissa;

    if (mantissa == 0) {
      exponent = 0;
    } else {
      exponent = other.exponent;
    }
  }

  // End of Constructors //

  // PUBLIC METHODS //

  public final String toString() {

    // Is it NaN?
    boolean nan = mantissa == NAN.mantissa && exponent == NAN.exponent;

    if (nan) {
      return "NaN";
    }

    // This strips trailing zeros from this number's own fields, so printing changes how the value
    // is stored but not the value.
    normalize();

    Long temp = new Long(mantissa);

    String mantString = temp.toString();

    int mantLength = mantString.length();

    // Negative number?
    boolean negative = false;

    if (mantissa < 0) {
      negative = true;
      mantString = mantString.substring(1, mantLength);
      mantLength--;
    }

    StringBuffer result = new StringBuffer();

    if (exponent < 0) {

      long absExp = Math.abs(exponent);

      int intExp = (int) absExp;

      // Eg. mantissa 314 with exponent -2 prints "3.14", and mantissa 1 with exponent -3 prints
      // "0.001".
      if (intExp < mantLength) {
        result.append(mantString.substring(0, mantLength - intExp));
        result.append(".");
        result.append(mantString.substring(mantLength - intExp));
      } else {

        // Pad the digits with leading zeros.
        result.append(mantString);

        for (int i = 0; i < intExp - mantLength; i++) {
          result.insert(0, "0");
        }

        // Eg "0.00000001"
        result.insert(0, "0.");
      }

    } else if (mantLength + exponent > 6) {
      // If we have a really big number then write it
      // as a mantissa and a power of 10 exponent.

      // Eg. 3.0E10
      result.append(mantString.charAt(0));

      // A single digit mantissa gets a trailing ".0".
      if (mantString.length() > 1) {
        result.append(".");
        result.append(mantString.substring(1));
      } else {
        result.append(".0");
      }

      // The exponent counts every digit after the first, so 12345 with exponent 3 prints
      // "1.2345E7".
      result.append("E" + (mantLength - 1 + exponent));
    } else {

      // Else just write out the number.
      result.append(mantString);

      // Eg. 12 with exponent 2 prints "1200".
      for (int i = 0; i < exponent; i++) {
        result.append("0");
      }
    }

    String resultString = result.toString();

    if (negative) {
      resultString = "-" + resultString;
    }

    return resultString;

  }

  public final BigNumber add(BigNumber other) {

    if (other.isEqualTo(BigNumber.ZERO)) {
      return new BigNumber(this);
    }

    // Normalize so they have the same exponent.
    long thisExp = exponent;
    long otherExp = other.exponent;

    long thisMan = mantissa;
    long otherMan = other.mantissa;

    // This is a more lenient normalizing of exponents
    // than the normalize method.
    // Normalize this number and the other number so their exponents
    // equal. This makes adding easy.
    while (thisExp != otherExp) {

      // If this exponent is larger than the other number's exponent
      // then we need to normalize this number so it equals that number.
      // This might cause a loss of precision (eg 1e21 - 1e1).
      // Shift up if possible without loss of precision since
      // it is better to retain a more accurate decimal no matter how large
      // a number.
      if (thisExp > otherExp) {

        // Each pass moves one exponent a step toward the other, so the loop ends. Eg. 5e2 plus
        // 3e0: this becomes 50e1, then 500e0, and the sum is 503e0.
        if (Math.abs(thisMan) < limit) {
          thisMan = thisMan * 10L;
          thisExp--;
        } else {
          // Otherwise we cannot shift up, so we shift down the other number! Once it is 0 it
          // takes this exponent at once, since shifting 0 further changes nothing.
          otherMan = otherMan / 10L;
          otherExp = (otherMan == 0) ? thisExp : otherExp + 1;
        }

      } else if (thisExp < otherExp) {

        if (Math.abs(otherMan) < limit) {
          otherMan = otherMan * 10L;
          otherExp--;
        } else {
          thisMan = thisMan / 10L;
          thisExp = (thisMan == 0) ? otherExp : thisExp + 1;
        }

      }
    }

    // If we cannot add without loss of precision then
    // reduce and try again.
    // This does not necessarily mean that the result will be
    // an NaN (it just might be above the limit). If the result
    // is above the limit or below the limit then we return NaN
    // at the end.
    if (thisMan > 0 && otherMan > Long.MAX_VALUE - thisMan ||
        thisMan < 0 && otherMan < Long.MIN_VALUE - thisMan) {
      // One shift drops the last digit of both operands. Only thisExp is raised, since the result
      // is built from it alone.
      thisMan /= 10L;
      thisExp++;
      otherMan /= 10L;
    }

    // Still too large or too small: the result is NaN.
    if (thisMan > 0 && otherMan > Long.MAX_VALUE - thisMan) {
      return new BigNumber(NAN);
    }

    if (thisMan < 0 && otherMan < Long.MIN_VALUE - thisMan) {
      return new BigNumber(NAN);
    }

    return new BigNumber(thisMan + otherMan, thisExp);
  }

  public final BigNumber subtract(BigNumber other) {

    if (other.isEqualTo(BigNumber.ZERO)) {
      return new BigNumber(mantissa, exponent);
    }

    return this.add(new BigNumber(-other.mantissa, other.exponent));
  }

  private BigNumber multiplyLong(long value) {
    return multiply(new BigNumber(value, 0L));
  }

  public final BigNumber multiply(BigNumber other) {
    // Check for multiplication by zero.
    if (other.isEqualTo(BigNumber.ZERO) || isEqualTo(BigNumber.ZERO)) {
      return new BigNumber(BigNumber.ZERO);
    }

    // Multiplying by one returns a copy of this number.
    if (other.isEqualTo(BigNumber.ONE)) {
      return new BigNumber(this);
    }

    // Determine sign of mantissas
    boolean thisNeg = mantissa < 0;

    if (thisNeg) {
      // The sign is stripped in place on both operands and restored below. Zero operands were
      // returned above, so the divisions in the loop never divide by zero.
      mantissa = -mantissa;
    }

    boolean otherNeg = other.mantissa < 0;

    if (otherNeg) {
      other.mantissa = -other.mantissa;
    }

    // If the result of the multiplication could be larger
    // than the limit then we reduce a single member by a
    // factor of 10. We allow more fluctuation in
    // exponents due to multiplication.
    // Also once we have removed a negative sign we don't
    // need to worry about negative numbers anymore.
    while (true) {
      // These divisions write to the operands' own fields, so afterwards both this and other keep
      // the shortened mantissa and raised exponent. The larger mantissa is shortened until the
      // product fits in a long.
      if (other.mantissa > mantissa) {
        if (Long.MAX_VALUE / mantissa < other.mantissa) {
          other.mantissa = other.mantissa / 10L;
          other.exponent++;
          continue;
        }
      } else if (Long.MAX_VALUE / other.mantissa < mantissa) {
        mantissa = mantissa / 10L;
        exponent++;
        continue;
      }
      break;
    }

    // Merge the two signed numbers
    if (thisNeg) {
      mantissa = -mantissa;
    }

    if (otherNeg) {
      other.mantissa = -other.mantissa;
    }

    // Multiply the two numbers now.
    long newExp = exponent + other.exponent;
    long newMan = mantissa * other.mantissa;

    // Build the result.
    BigNumber result = new BigNumber(newMan, newExp);

    return result;
  }

  private BigNumber divideLong(long other) {
    return divide(new BigNumber(other, 0L));
  }

  public final BigNumber divide(BigNumber other) {

    // Dividing by one returns a copy of this number.
    if (other.isEqualTo(BigNumber.ONE)) {
      return new BigNumber(this);
    }

    // Default general algorithm for d != 1
    long integerPart = 0;

    // Do the long division for the mantissas
    long thisExp = exponent;
    long otherExp = other.exponent;

    long thisMan = mantissa;
    long otherMan = other.mantissa;

    // Divide by zero is NaN.
    if (otherMan == 0) {
      return new BigNumber(NAN);
    }

    // 0/x is 0.
    if (thisMan == 0) {
      return new BigNumber(BigNumber.ZERO);
    }

    while (true) {
      // Long division takes one more decimal digit of the quotient on each pass. Eg. 1/4: 0, then
      // 10/4 gives 2 with remainder 2, then 20/4 gives 5, so 25 with exponent -2, which is 0.25.
      integerPart += (thisMan / otherMan);
      thisMan = thisMan % otherMan;

      if (thisMan == 0) {
        break;
      }

      // Stops before integerPart * 10 could overflow, and any remaining digits are dropped.
      if (Math.abs(integerPart) > Long.MAX_VALUE / 10L) {
        break;
      }

      // If the remainder is larger than Long.MAX_VALUE / 10 then
      // reduce the denominator instead (this prevents an overflow).
      if (Math.abs(thisMan) > Long.MAX_VALUE / 10L) {
        otherMan = otherMan / 10L;
        otherExp++;
      } else {
        thisMan = thisMan * 10L;
        thisExp--;
      }

      integerPart = integerPart * 10L;

    }

    BigNumber result = new BigNumber(integerPart, thisExp - otherExp);

    // The result of rounding might not be normalized.
    result.normalize();

    return result;
  }

  private void normalize() {

    // 0 cannot be normalized!
    if (mantissa == 0) {
      return;
    }

    // Eg. 1200 with exponent 0 becomes 12 with exponent 2.
    while (mantissa % 10L == 0) {

      mantissa /= 10L;
      exponent++;
    }

  }

  // Returns a normalized copy; the value itself is left as it is.
  public final static BigNumber normalize(BigNumber value) {
    BigNumber result = new BigNumber(value);
    result.normalize();
    return result;
  }


  // Is this number larger than the other number?
  public final boolean isGreaterThan(BigNumber other) {

    long thisExp = exponent;
    long otherExp = other.exponent;

    long thisMan = mantissa;
    long otherMan = other.mantissa;

    // The lenient normalize. As in add, a number shifted down to 0 takes the other exponent.
    while (thisExp != otherExp) {

      if (thisExp > otherExp) {

        if (Math.abs(thisMan) < limit) {
          thisMan = thisMan * 10L;
          thisExp--;
        } else {
          otherMan = otherMan / 10L;
          otherExp = (otherMan == 0) ? thisExp : otherExp + 1;
        }
      } else if (thisExp < otherExp) {

        if (Math.abs(otherMan) < limit) {
          otherMan = otherMan * 10L;
          otherExp--;
        } else {
          thisMan = thisMan / 10L;
          thisExp = (thisMan == 0) ? otherExp : thisExp + 1;
        }

      }
    }

    // The exponents are equal here, so the mantissas alone decide the order.
    if (thisMan > otherMan) {
      return true;
    } else {
      return false;
    }
  }

  // Floating point compare (handles small differences).
  private boolean isEqualTo(BigNumber other) {

    long thisExp = exponent;
    long otherExp = other.exponent;

    long thisMan = mantissa;
    long otherMan = other.mantissa;

    if (thisMan == 0 && otherMan == 0) {
      return true;
    }

    if (thisMan == otherMan && thisExp == otherExp) {
      return true;
    }

    // Numbers whose exponents differ by more than 20 are
    // treated as different without comparing them further.
    long diffExp = thisExp - otherExp;

    if (diffExp < -20 || diffExp > 20) {
      // their difference is too great for them to be equal.
      return false;
    }


    // The lenient normalize.
    while (thisExp != otherExp) {

      if (thisExp > otherExp) {

        if (Math.abs(thisMan) < limit) {
          thisMan = thisMan * 10L;
          thisExp--;
        } else {
          otherMan = otherMan / 10L;
          otherExp++;
        }

      } else if (thisExp < otherExp) {

        if (Math.abs(otherMan) < limit) {
          otherMan = otherMan * 10L;
          otherExp--;
        } else {
          thisMan = thisMan / 10L;
          thisExp++;
        }

      }
    }

    if (thisMan == otherMan) {
      return true;
    } else {
      return false;
    }
  }

  public final BigNumber negate() {
    return new BigNumber(-mantissa, exponent);
  }

  /**
   * The value must be non-empty. A leading '-' sets the sign, 'E' or 'e' gives a power-of-ten
   * exponent, and each digit after '.' lowers that exponent by one. Eg. "12.5e3" becomes 125 with
   * exponent 2, which is 12500. Text with no digits, or with any other character, throws
   * NumberFormatException.
   */
  public final static BigNumber parse(String value, int radix) {

    // Assume a 10 radix.
    int decimalPosition = 0;
    long exponent = 0L;

    boolean negative = false;

    if (value.charAt(0) == '-') {
      value = value.substring(1);
      negative = true;
    }

    decimalPosition = value.indexOf(".");

    int ePos = value.indexOf('E');

    if (ePos == -1) {
      ePos = value.indexOf('e');
    }

    if (ePos != -1) {
      exponent = Long.parseLong(new String(value.substring(ePos + 1)));

      // Now truncate exp.
      value = value.substring(0, ePos);
    }

    if (decimalPosition != -1) {
      for (int i = decimalPosition + 1; i < value.length(); i++) {
        if (Character.isDigit(value.charAt(i))) {
          exponent -= 1L;
        } else {
          break;
        }
      }

      value = value.substring(0, decimalPosition) +
          value.substring(decimalPosition + 1);

      while (value.length() > 1) {

        // Leading zeros are dropped, but a single remaining character is kept.
        if (value.charAt(0) == '0' && value.charAt(1) != '.') {
          value = value.substring(1);
        } else {
          break;
        }

      }

      // Now build the additional exponent.
      // Eg. 0.1 will have an exponent of -1 since 1 * e^-1 = 0.1
    }

    // Now parse the value's value.
    long mantissa = 0L;

    int length = value.length();

    StringBuffer sb = new StringBuffer(value);

    // Only digits are left to parse; text with no digits or with any other character is no number.
    if (length == 0) {
      throw new NumberFormatException(value);
    }
    for (int i = 0; i < length; i++) {
      if (!Character.isDigit(value.charAt(i))) {
        throw new NumberFormatException(value);
      }
    }

    while (true) {

      // We need to truncate this value so it doesn't overflow!
      if (length > 20) {
        // Long.parseLong cannot take this many characters, so characters are removed from the end
        // first. Each removed digit, whole or fractional, raises the exponent by one.
        sb = sb.deleteCharAt(length - 1);

        exponent++;

        length--;
        continue;
      }

      // Perhaps we can parse this value?
      try {
        mantissa = Long.parseLong(sb.toString(), 10);

        if (negative) {
          mantissa = -mantissa;
        }

        break;

      } catch (Exception e) {
        // bad... we need to truncate further!
      }

      // The digits did not parse as a long because they are out of range. The last one is removed,
      // the exponent raised, and the parse is tried again.
      sb = sb.deleteCharAt(length - 1);

      exponent++;

      length--;
    }

    BigNumber result = new BigNumber(mantissa, exponent);

    result.normalize();

    return result;
  }

  /**
   * Rounds toward negative infinity. Eg. 157 with exponent -1 (15.7) gives 150 with exponent -1,
   * which is 15. -157 gives -150, which lies above the value, so one divisor is subtracted to give
   * -160, which is -16.
   */
  public final static BigNumber floor(BigNumber value) {

    long mantissa = value.mantissa;
    long exponent = value.exponent;

    if (exponent < 0) {

      // 10^19 exceeds Long.MAX_VALUE, so the divisor cannot be built. Every long is below 10^19 in
      // magnitude, so such a value has no integer digits.
      if (exponent <= -19) {

        // Exponents of -19 or less leave no integer part,
        // except that negative values floor to -1.
        if (mantissa < 0) {
          return ONE.negate();
        } else {
          return ZERO;
        }
      }

      // Now compute the 10^exponent part and the remainder.
      long divisor = 1L;

      for (long i = 0; i < -exponent; i++) {
        divisor = divisor * 10L;
      }

      mantissa = mantissa / divisor;

      mantissa = mantissa * divisor;

      if (value.mantissa - mantissa < 0) {
        mantissa = mantissa - divisor;
      }
    }

    // If exponent >= 0 then the number is already an integer.

    // Return the mantissa * 10^exponent now.
    return new BigNumber(mantissa, value.exponent);
  }

  public final static BigNumber abs(BigNumber value) {

    if (value.mantissa < 0) {
      return value.negate();
    }

    return new BigNumber(value);
  }

  /**
   * Rounds toward zero. Eg. -157 with exponent -1 gives -150 with exponent -1, which is -15.
   */
  public final static BigNumber truncate(BigNumber value) {
    long mantissa = value.mantissa;
    long exponent = value.exponent;

    if (exponent < 0) {

      if (exponent <= -19) {

        return ZERO;
      }

      // Now compute the 10^exponent part and the remainder.
      long divisor = 1L;

      for (long i = 0; i < -exponent; i++) {
        divisor = divisor * 10L;
      }

      mantissa = mantissa / divisor;
      mantissa = mantissa * divisor;
    }

    return new BigNumber(mantissa, value.exponent);
  }
}
