/*
 * Formats doubles as decimal text with a fixed count of fraction digits, in two ways.
 * toStringBuilder cuts or pads the plain BigDecimal text, while append writes the integer part
 * through the shared DoubleToString formatter and then up to five fraction digits from a digit
 * table. Both cut extra digits and never round. The toString and Unit overloads all go through
 * append, and the float-array toString joins toStringBuilder results with a delimiter. compare
 * orders strings with null first.
 */
package com.zenrevia.logic.common;

import com.zenrevia.model.Unit;

public class StringUtils {
        /**
         * One static instance, shared by every call to append in this class.
         */
        private static DoubleToString formatter = new DoubleToString();

	/**
	 * A format of 0 or more keeps exactly that many digits after the separator, padding with zeros
	 * or cutting without rounding. A negative format writes only the integer part, cut toward zero
	 * by the cast. Example: 3.14159 with format 2 gives plain text "3.14159", dpos 1, length 7 and
	 * d 5, so the length is set to 7 - 3 = 4, which gives "3.14".
	 */
	public static StringBuilder toStringBuilder(double doVal, int format) {
		StringBuilder sb = new StringBuilder();
		if (format >= 0) {
			// Plain digits, so small and large values are not written in scientific notation.
			sb.append(java.math.BigDecimal.valueOf(doVal).toPlainString());
			// Finds the separator: first a point, then a comma, then the end of the text, where a
			// point is added so that zeros can follow it.
			int dpos = sb.indexOf(".");
			if (dpos == -1) {
				dpos = sb.indexOf(",");
			}
			if (dpos == -1) {
				dpos = sb.length();
				sb.append('.');
			}
			int l = sb.length();
			// d is the number of digits after the separator.
			int d = l - dpos - 1;
			if (d < format) {
				for (int i = d; i < format; i++) {
					sb.append('0');
				}
			} else if (d > format) {
				if (format == 0) {
					// With no digits wanted, the separator is cut as well, so 3.14159 with format
					// 0 becomes "3".
					sb.setLength(l - d - 1);
				} else {
					sb.setLength(l - (d - format));
				}
			}
		} else {
			sb.append((int) doVal);
		}
		return sb;
	}

	/**
	 * A format of 0 or less writes only the truncated integer part. Any other format is handled by
	 * toStringBuilder.
	 */
	public static String toString_old(double doVal, int format) {
		String ret;
		if (format <= 0) {
			ret = Integer.toString((int) doVal);
		} else {			
			StringBuilder sb = toStringBuilder(doVal, format);
			ret = sb.toString();
		}
		return ret;
	}

	public static String toString_old(double doVal, int format, String postfix) {
		StringBuilder sb = toStringBuilder(doVal, format);
		sb.append(postfix);
		String ret = sb.toString();
		return ret;
	}

	/**
	 * lineValue is null only before the first value, so the delimiter goes only between values,
	 * and an empty array gives "". Each float is widened to double first, so 0.1f is written from
	 * its double text 0.10000000149011612, which format 2 cuts to "0.10".
	 */
	public static String toString(float[] values, int format, String delimeter) {
		StringBuilder line = new StringBuilder();
		StringBuilder lineValue = null;		
		for (float value : values) {
			if (lineValue != null) {
				line.append(delimeter);
			}
			lineValue = toStringBuilder(value, format);
			line.append(lineValue);
		}
		return line.toString();
	}
        
        public static void append_buggy(StringBuffer s, double val, int format) {
            if(format==0){
                formatter.append(s, (int)val);
            }else{
                formatter.appendFormatted(s, val, format, '.', ',', 3,'-', Character.MAX_VALUE);
            }                        
        }
        
               
        /**
         * The scale for 0 to 5 fraction digits, indexed by format after append caps it at 5.
         */
        final static int[] power10 = {1,10,100,1000,10000,100000};
        final static char[] charForDigit = {'0','1','2','3','4','5','6','7','8','9'};
        
        /**
         * Writes the integer part, then a point and exactly format fraction digits, cut and not
         * rounded. For example, 12345.0123456 with format 3 gives intPart 12345 and fractPart 12
         * (from 12.3456), so the text is "12345.012". A format of 0 or less writes the integer
         * part alone.
         */
        public static void append(StringBuffer s, double val, int format) {
            int intPart = (int)val;
            // A value between -1 and 0 has no sign in its integer part, so it is written here.
            if(val < 0 && intPart == 0 && format > 0) s.append('-');
            formatter.append(s, intPart);
            if(format > 0){
                // Anything above 5 prints five digits, so format 6 writes the same text as format
                // 5.
                if(format > 5) format = 5;
                int fractPart = (int)((val - intPart)* power10[format]);
                // The sign is written with the integer part. For example, -1.25 with format 2
                // yields fractPart -25, which is written as "25", giving "-1.25".
                if(fractPart<0) fractPart = -fractPart;
                
                s.append('.');
                // Each branch writes exactly format digits, most significant first, and keeps
                // leading zeros: fractPart 12 at format 3 becomes "012".
                if(format == 1){                                
                    s.append(charForDigit[(fractPart)%10]);                
                }
                else if(format == 2){                                
                    s.append(charForDigit[(fractPart/10)%10]);                
                    s.append(charForDigit[(fractPart)%10]);  
                }
                else if(format == 3){                                
                    s.append(charForDigit[(fractPart/100)%10]);  
                    s.append(charForDigit[(fractPart/10)%10]);                
                    s.append(charForDigit[(fractPart)%10]);  
                }
                else if(format == 4){                                
                    s.append(charForDigit[(fractPart/1000)%10]);  
                    s.append(charForDigit[(fractPart/100)%10]);
                    s.append(charForDigit[(fractPart/10)%10]);                
                    s.append(charForDigit[(fractPart)%10]);  
                }
                else if(format == 5){                                
                    s.append(charForDigit[(fractPart/10000)%10]);                                      
                    s.append(charForDigit[(fractPart/1000)%10]);
                    s.append(charForDigit[(fractPart/100)%10]);
                    s.append(charForDigit[(fractPart/10)%10]);                
                    s.append(charForDigit[(fractPart)%10]);  
                }
                
            }
        }
        
        /**
         * Writes the same value once per format from 0 to 6, one line each. The line for 6 repeats
         * the line for 5 because of the cap.
         */
        public static String test(){
            double val = 12345.0123456;
            StringBuffer s = new StringBuffer();
            append(s,val,0);            
            s.append('\n');
            append(s,val,1);            
            s.append('\n');
            append(s,val,2);            
            s.append('\n');
            append(s,val,3);            
            s.append('\n');
            append(s,val,4);     
            s.append('\n');
            append(s,val,5);    
            s.append('\n');
            append(s,val,6);
            s.append('\n');
            
            return s.toString();
        }

	/**
	 * Goes through append, so, unlike toString_old, a positive format truncates through the digit
	 * table and a format above 5 is capped.
	 */
	static public String toString(double value, int format) {
		StringBuffer s = new StringBuffer();		
                append(s, value, format);
		return s.toString();
	}

        static public String toString(double value, int format, String postfix) {
		StringBuffer s = new StringBuffer();
                append(s, value, format);
                s.append(postfix);
		return s.toString();
	}

        /**
         * The two postfixes follow the number in the order given.
         */
        static public String toString(double value, int format, String postfix1, String postfix2) {
		StringBuffer s = new StringBuffer();
                append(s, value, format);
                s.append(postfix1);
                s.append(postfix2);
                
		return s.toString();
	}
        
        /**
         * Null sorts before any string, and two nulls are equal: compare(null, "a") is -1.
         * Otherwise the result is String.compareTo, which orders by UTF-16 code units.
         */
        public static int compare(String a, String b){
            final int res;
            if(a==null && b==null){
                res = 0;
            }else if(a==null){
                res = -1;
            }else if(b==null){
                res = 1;
            }else{
                res = a.compareTo(b);
            }            
            return res;
        }
        
        /**
         * Scales the value by unit.factor before formatting and then writes a space and unit.unit.
         * For example, value 10 with factor 3.6 and format 1 gives "36.0", a space and the unit
         * text.
         */
        static public void append(StringBuffer s, double value, int format, Unit unit) {                
                append(s, value*unit.factor, format);
                s.append(' ');
                s.append(unit.unit);
	}
        
        /**
         * The postfix follows the unit text directly, with no space between them.
         */
        static public void append(StringBuffer s, double value, int format, Unit unit,String postfix) {                
                append(s, value*unit.factor, format);
                s.append(' ');
                s.append(unit.unit);
                
                s.append(postfix);
	}
}
