/*
 * Compiles a space-separated postfix formula into a token list once, then evaluates it each time
 * toString is called. Numbers are kept as 16.16 fixed-point longs, with 65536 meaning 1, so
 * arithmetic stays in integers. Strings and numbers share one stack through two parallel arrays. A
 * null string slot marks a number. The shared DataCollection is read only by the '@' operator at
 * evaluation time.
 */
package lanbenex;

import java.util.Vector;

import jcl.DataCollection;

import network.NetworkUtil;

public final class Expression
{

    private final DataCollection data;

    /**
     * Holds Long numbers, String literals and Character operators in formula order.
     */
    private final Vector         code = new Vector();

    public Expression(String formula, DataCollection data)
    {
        this.data = data;
        // Each token ends at the next space, and p then skips that space. Consecutive spaces give
        // empty tokens, which are skipped.
        for (int p = 0; p < formula.length();) {
            int end = formula.indexOf(' ', p);
            if (end == -1)
                end = formula.length();
            if (end > p) {
                char op = formula.charAt(p);
                // A quoted literal runs to the next quote, so it may contain spaces; p then
                // continues after the closing quote.
                if (op == '\'') {
                    end = formula.indexOf('\'', p + 1);
                    code.addElement(formula.substring(p + 1, end));
                } else if (end == p + 1 && (op < '0' || op > '9')) {
                    code.addElement(new Character(op));
                } else {
                    code.addElement(new Long(parseFP(formula.substring(p, end))));
                }
            }
            p = end + 1;
        }
    }

    // Formats a 16.16 fixed-point value with the given number of decimals.
    private static String formatFP(long fp, int decimal)
    {
        boolean negative = (fp < 0);
        if (negative)
            fp = -fp;

        int round = 1;
        for (int i = 0; i < decimal; i++)
            round *= 10;
        // 32768 is one half in 16.16, divided by 10^decimal, so the value is rounded at the last
        // printed digit; with 2 decimals it adds 327.
        round = (32768 / round);
        fp += round;
        StringBuffer buf = new StringBuffer();
        if (negative)
            buf.append('-');
        buf.append(fp >> 16);
        if (decimal > 0) {
            fp &= 0x0ffffL;
            buf.append(',');
            // Each pass multiplies the fraction by ten and takes the digit that moves above bit
            // 16. For 3 with 2 decimals this prints "3,00", using a comma separator.
            for (int i = 0; i < decimal; i++) {
                fp *= 10;
                buf.append((fp >> 16) % 10);
            }
        }
        return buf.toString();
    }

    // Parses a decimal number into a 16.16 fixed-point value.
    private static long parseFP(String text)
    {
        text = text.trim();
        long val = 0;
        long div = 0;
        boolean negative = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                val = val * 10 + (c - '0');
                // div stays 0 until a separator is seen, and then gains one factor of ten per
                // fraction digit. For "1.5", val is 15 and div is 10, so (15<<16)/10 = 98304,
                // which is 1.5.
                div *= 10;
            } else if (c == '.' || c == ',') {
                div = 1;
            } else if (c == '-') {
                // A '-' anywhere marks the value negative, and any other non-digit character is
                // ignored.
                negative = true;
            }
        }
        if (negative)
            val = -val;
        return (div == 0) ? (val << 16) : ((val << 16) / div);
    }

    // Evaluates the postfix code on parallel string and number stacks.
    public String toString()
    {
        String[] stringStack = new String[16];
        long[] numberStack = new long[16];
        int ip = 0, sp = 0;
        while (ip < code.size()) {
            Object op = code.elementAt(ip++);
            if (op instanceof Long) {
                // Clearing the string slot marks this entry as a number even if the slot held a
                // string before.
                stringStack[sp] = null;
                numberStack[sp++] = ((Long) op).longValue();
            } else if (op instanceof String) {
                stringStack[sp++] = (String) op;
            } else if (op instanceof Character) {
                switch (((Character) op).charValue()) {
                case '+':
                    if (stringStack[sp - 2] == null) {
                        numberStack[sp - 2] += numberStack[sp - 1];
                    } else {
                        stringStack[sp - 2] = stringStack[sp - 2] + stringStack[sp - 1];
                    }
                    sp--;
                    break;
                case '-':
                    numberStack[sp - 2] -= numberStack[sp - 1];
                    sp--;
                    break;
                case '*':
                    // Each operand drops 8 fraction bits, so the product has 16 again. For 2*3,
                    // 512*768 = 393216, which is 6.
                    numberStack[sp - 2] = ((numberStack[sp - 1] >> 8) * (numberStack[sp - 2] >> 8));
                    sp--;
                    break;
                case '/':
                    // The dividend gains 8 bits and the divisor loses 8, which keeps 16 fraction
                    // bits. For 6/2, (393216<<8)/512 = 196608, which is 3.
                    numberStack[sp - 2] = ((numberStack[sp - 2] << 8) / (numberStack[sp - 1] >> 8));
                    sp--;
                    break;
                case '~':
                    numberStack[sp - 2] = (stringStack[sp - 2].equals(stringStack[sp - 1])) ? -1 : 0;
                    sp--;
                    break;
                case '@':
                    stringStack[sp - 1] = data.getElement(stringStack[sp - 1]).getValue();
                    break;
                case '$':
                    // The top entry gives the decimal count from its integer part, and the entry
                    // below it is formatted.
                    stringStack[sp - 2] = formatFP(numberStack[sp - 2], (int) (numberStack[sp - 1] >> 16));
                    sp--;
                    break;
                case '?':
                    // The top entry is the condition. Zero selects the entry at sp-2, and any
                    // other value selects the one at sp-3. Both arrays are copied so the result
                    // keeps its kind.
                    numberStack[sp - 3] = numberStack[(numberStack[sp - 1] == 0) ? (sp - 2) : (sp - 3)];
                    stringStack[sp - 3] = stringStack[(numberStack[sp - 1] == 0) ? (sp - 2) : (sp - 3)];
                    sp -= 2;
                    break;
                case '#':
                    numberStack[sp - 1] = parseFP(stringStack[sp - 1]);
                    stringStack[sp - 1] = null;
                    break;
                case '%':
                    // Converts the byte counter to thousands in 16.16, rounded. For 1500,
                    // (98304000+500)/1000 = 98304, which is 1.5.
                    numberStack[sp] = (((long) NetworkUtil.trafficCounter << 16) + 500L) / 1000L;
                    stringStack[sp] = null;
                    sp++;
                    break;
                default:
                    throw new RuntimeException("Illegal OP: " + op);
                }
            } else {
                throw new RuntimeException("Illgeal code: " + op);
            }
        }
        // The result is the bottom entry. A number is printed with two decimals.
        return (stringStack[0] == null) ? formatFP(numberStack[0], 2) : stringStack[0];
    }
}
