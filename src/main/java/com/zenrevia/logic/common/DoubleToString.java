package com.zenrevia.logic.common;

/**
 * Writes numbers into a StringBuffer without creating intermediate strings. Character.MAX_VALUE
 * stands for "no character" wherever a separator, prefix or suffix is asked for.
 */
public class DoubleToString {

	public void append(StringBuffer s, int value) {
		s.append(value);
	}

	/**
	 * Writes value rounded to the given number of decimals, with its integer digits grouped by
	 * groupLength and the negative prefix and suffix around a negative value. For example,
	 * -12345.678 with 2 decimals, '.', ',', 3, '-' and none gives "-12,345.68".
	 */
	public void appendFormatted(StringBuffer s, double value, int decimals, char decimalPoint,
			char thousandsSeparator, int groupLength, char negativePrefix, char negativeSuffix) {
		long scale = 1;
		for (int i = 0; i < decimals; i++)
			scale *= 10;
		long scaled = Math.round(Math.abs(value) * scale);
		boolean negative = value < 0 && scaled != 0;
		if (negative && negativePrefix != Character.MAX_VALUE)
			s.append(negativePrefix);

		String digits = Long.toString(scaled / scale);
		for (int i = 0; i < digits.length(); i++) {
			int left = digits.length() - i;
			if (i > 0 && groupLength > 0 && left % groupLength == 0 && thousandsSeparator != Character.MAX_VALUE)
				s.append(thousandsSeparator);
			s.append(digits.charAt(i));
		}

		if (decimals > 0) {
			s.append(decimalPoint);
			String fraction = Long.toString(scaled % scale);
			for (int i = fraction.length(); i < decimals; i++)
				s.append('0');
			s.append(fraction);
		}

		if (negative && negativeSuffix != Character.MAX_VALUE)
			s.append(negativeSuffix);
	}
}
