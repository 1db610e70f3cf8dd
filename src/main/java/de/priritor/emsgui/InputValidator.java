/*
 * Checks a text value against flags chosen at construction and can show the problems in an error
 * dialog. validate collects one HTML list item per failed rule and returns null when none failed;
 * popupError wraps that string in an HTML page for JOptionPane. The constructors chain: the bounds
 * variant forces the digits check, and the variant taking another field turns the empty check on
 * only while that field has text.
 */
package de.priritor.emsgui;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class InputValidator {

    EMSGUI emsgui;
    boolean noLeadingWhitespace;
    boolean noTrailingWhitespace;
    boolean noIntermediateWhitespace;
    boolean number;
    boolean notEmpty;
    /**
     * When set, an empty value fails only if this other field holds text.
     */
    JTextField otherTextFieldNotEmpty = null;
    int lowBoundary;
    int highBoundary;
    /**
     * Set only by the bounds constructor.
     */
    boolean checkBoundary = false;

    public InputValidator(EMSGUI emsgui, boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean number, JTextField otherTextFieldNotEmpty) {
        // notEmpty is passed as false, so emptiness depends on the other field alone.
        this(emsgui, noLeadingWhitespace, noTrailingWhitespace, noIntermediateWhitespace, number, false);
        this.otherTextFieldNotEmpty = otherTextFieldNotEmpty;
    }

    public InputValidator(EMSGUI emsgui, boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean number, boolean notEmpty) {
        this.emsgui = emsgui;
        this.noLeadingWhitespace = noLeadingWhitespace;
        this.noTrailingWhitespace = noTrailingWhitespace;
        this.noIntermediateWhitespace = noIntermediateWhitespace;
        this.number = number;
        this.notEmpty = notEmpty;
    }

    public InputValidator(EMSGUI emsgui, boolean noLeadingWhitespace, boolean noTrailingWhitespace, boolean noIntermediateWhitespace, boolean notEmpty, int lowBoundary, int highBoundary) {
        // number is forced to true, since bounds are only checked on digit strings.
        this(emsgui, noLeadingWhitespace, noTrailingWhitespace, noIntermediateWhitespace, true, notEmpty);
        this.lowBoundary = lowBoundary;
        this.highBoundary = highBoundary;
        this.checkBoundary = true;
    }

    // if the input value is not valid, this method returns a string
    // describing what is wrong. otherwise, this method returns null.
    public String validate(String input) {
        String wrong = "";
        char c;
        int l = input.length();

        // Only space and tab count as whitespace in every check below.
        if (noLeadingWhitespace && l > 0) {
            c = input.charAt(0);
            if (c == ' ' || c == '\t') {
                wrong += "<li>"+emsgui.xl.get("IV_LEADING_SPACES")+"</li>";
            }
        }
        if (noTrailingWhitespace && l > 0) {
            c = input.charAt(l-1);
            if (c == ' ' || c == '\t') {
                wrong += "<li>"+emsgui.xl.get("IV_TRAILING_SPACES")+"</li>";
            }
        }

        // remove leading and trailing whitespace if we'll test for intermediate
        // whitespace or if we test for number below
        int pos1 = 0;
        // pos1 and pos2 end on the first and last non-whitespace characters. Example: "  42 "
        // gives pos1 = 2 and pos2 = 3. For all-whitespace or empty input pos1 ends past pos2, so
        // the loops below do nothing.
        int pos2 = l-1;
        if (noIntermediateWhitespace || number) {
            while(pos1 < l && (input.charAt(pos1) == ' ' || input.charAt(pos1) == '\t')) pos1++;
            while(pos2 > 0 && (input.charAt(pos2) == ' ' || input.charAt(pos2) == '\t')) pos2--;
        }

        if (noIntermediateWhitespace) {
            boolean imws = false;
            for (int i=pos1; i<=pos2; i++) {
                c = input.charAt(i);
                if (c == ' ' || c == '\t') {
                    imws = true;
                    break;
                }
            }
            if (imws) {
                wrong += "<li>"+emsgui.xl.get("IV_INTERMEDIATE_SPACES")+"</li>";
            }
        }

        if (number) {
            boolean notnum = false;
            for (int i=pos1; i<=pos2; i++) {
                c = input.charAt(i);
                // 48 to 57 are the character codes of '0' to '9'.
                if (c < 48 || c > 57) {
                    notnum = true;
                    break;
                }
            }
            // A digits-only value beyond int range makes the parseInt below throw
            // NumberFormatException, which is reported as out of bounds.
            if (notnum) {
                wrong += "<li>"+emsgui.xl.get("IV_NONDIGIT")+"</li>";
            }
            else if (checkBoundary && pos1 <= pos2) {
                // only the digits between the surrounding whitespace are parsed
                boolean outOfBounds;
                try {
                    int num = Integer.parseInt(input.substring(pos1, pos2+1));
                    outOfBounds = num < lowBoundary || num > highBoundary;
                } catch (NumberFormatException e) {
                    outOfBounds = true;
                }
                if (outOfBounds) {
                    wrong += "<li>"+emsgui.xl.get("IV_OUTOFBOUNDS", new Integer(lowBoundary), new Integer(highBoundary))+"</li>";
                }
            }
        }

        // An empty value passes the digit checks above, so emptiness is tested only here.
        if (l == 0) {
            if (notEmpty || (otherTextFieldNotEmpty != null && !otherTextFieldNotEmpty.getText().equals(""))) {
                wrong += "<li>"+emsgui.xl.get("IV_EMPTY")+"</li>";
            }
        }

        // When no rule failed, null is returned, which callers take as valid input.
        if (wrong.equals("")) wrong = null;

        return wrong;
    }

    /**
     * fieldname picks between two intro texts; wrong is the list-item string from validate and is
     * placed inside a ul element.
     */
    void popupError(String fieldname, String wrong) {
        String title = emsgui.xl.get("IV_WRONG_INPUT");
        String message="<html><p>";
        if (fieldname != null) {
            message += emsgui.xl.get("IV_DESC_1", fieldname);
        }
        else {
            message += emsgui.xl.get("IV_DESC_2");
        }
        message += "</p><ul>"
                   + wrong
                   + "</ul><p>"
                   + emsgui.xl.get("IV_DESC_3")
                   + "</p></html>";

        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

}
