/*
 * Parses an argument array against registered CommandLineArg descriptions and stores each parsed
 * value in the matching description. add registers each description by long name, short letter and
 * name. parse walks the array calling parseArg per word, which picks the description and hands the
 * value to processArg for conversion by type; getArgs then maps names to values. Parsing methods
 * return true on failure with the reason in problem, and words that are not options go to
 * remainder.
 */
package de.priritor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * a little class to parse command lines
 */
public class CommandLine {
    String[] commandline;
    /**
     * Every registered description keyed by its name; getArgs reads the values from here.
     */
    Map cl;
    Map longargs = new HashMap();
    /**
     * Keyed by Character; a shortname of 0 means the description has no short form.
     */
    Map shortargs = new HashMap();
    /**
     * When true, a single-dash word is also looked up among the long names before falling back to
     * its first letter.
     */
    boolean allowSingleDashForLong;

    /**
     * contains a problem description if an error occurs
     * during parsing processing
     */
    String problem;

    /**
     * contains arguments that were present but
     * were not arguments for this command line arg parser
     */
    ArrayList remainder;
    /**
     * tells if we had a '--' argument
     */
    boolean nomoreflags;
    /**
     * tells if the last parsed option took the following argument as its value
     */
    private boolean usedNext;

    /**
     * Constructor.
     */
    public CommandLine() {
        cl = new HashMap();
        remainder = new ArrayList(0);
    }

    /**
     * Constructor.
     *
     * @param commandline the command line to parse
     */
    public CommandLine(String[] commandline) {
        this();
        this.commandline = commandline;
    }

    public void add(CommandLineArg arg) {
        if (arg.longname != null) longargs.put(arg.longname, arg);
        if (arg.shortname != 0) shortargs.put(new Character(arg.shortname), arg);
        cl.put(arg.name, arg);
    }

    public void add(CommandLineArg[] args) {
        for (int i = 0; i < args.length; i++) add(args[i]);
    }

    /**
     * Accepts either a map's entry set, using each entry's value, or a set of the descriptions
     * themselves.
     */
    public void add(Set args) {
        Object val = null;
        Iterator i = args.iterator();
        while (i.hasNext()) {
            Object v = i.next();
            if (v instanceof Map.Entry) val = ((Map.Entry) v).getValue();
            else val = v;
            add((CommandLineArg) val);
        }
    }

    public void setCommandLine(String[] commandline) {
        this.commandline = commandline;
    }

    /**
     * returns arguments in the command line array that were
     * not parsed and were no arguments for this parser; this
     * is generally just the part after the '--' switch
     */
    public ArrayList getRemainder() {
        return remainder;
    }

    /**
     * Returns true as soon as a word fails; when parseArg used the following word as a value,
     * usedNext makes the loop skip it.
     */
    public boolean parse() {
        int i = 0;
        for (i = 0; i < commandline.length; i++) {
            String nextarg = null;
            if (i < commandline.length - 1) {
                nextarg = commandline[i + 1];
            }
            usedNext = false;
            if (parseArg(commandline[i], nextarg)) return true;
            if (usedNext) i++;
        }
        return false;
    }

    boolean parseArg(String arg, String nextarg) {
        // An empty word fails without setting problem.
        if (arg.length() < 1) return true;
        boolean shortarg = false;
        boolean longarg = false;
        // A leading slash lets the word match as a long name or a short letter, unless '--' was
        // seen earlier.
        if (!nomoreflags && arg.charAt(0) == '/') {
            arg = arg.substring(1);
            longarg = true;
            shortarg = true;
        } else if (nomoreflags || arg.charAt(0) != '-') {
            remainder.add(arg);
            return false;
        } else {
            if (arg.length() >= 2 && arg.charAt(1) == '-') {
                longarg = true;
                arg = arg.substring(2);
                if (arg.length() == 0) {
                    nomoreflags = true;
                    return false;
                }
            } else {
                shortarg = true;
                if (allowSingleDashForLong) longarg = true;
                arg = arg.substring(1);
            }
        }
        // arg w/o '--' prefix
        boolean found = false;
        if (!found && longarg) {
            String value = null;
            // The next word is taken as the value only if it does not look like an option; an
            // inline "=value" overrides it, so "--out=a.txt b" yields "a.txt" and leaves "b" to
            // the loop.
            if (nextarg == null || (nextarg.charAt(0) != '-' && nextarg.charAt(0) != '/')) value = nextarg;
            boolean fromNext = value != null;
            int pos = arg.indexOf('=');
            if (pos > 0) {
                if (arg.length() > pos + 1) {
                    value = arg.substring(pos + 1);
                    fromNext = false;
                }
                arg = arg.substring(0, pos);
            }

            CommandLineArg a = (CommandLineArg) longargs.get(arg);
            if (a != null) {
                found = true;
                if (fromNext) usedNext = true;
                boolean bad = processArg(a, value);
                if (bad) return true;
            }
        }
        if (!found && shortarg && arg.length() > 0) {
            Character name = new Character(arg.charAt(0));
            CommandLineArg a = (CommandLineArg) shortargs.get(name);
            if (a != null) {
                found = true;
                // As for long names, a following argument that starts with '-' or '/' is no value.
                String value = nextarg;
                if (nextarg != null && (nextarg.charAt(0) == '-' || nextarg.charAt(0) == '/')) value = null;
                if (value != null) usedNext = true;
                boolean bad = processArg(a, value);
                if (bad) return true;
                // Letters grouped after one dash, as in "-abc", are handled one by one through
                // recursion on "-bc", and each letter sees the same following word as its value.
                if (arg.length() > 1) {
                    arg = arg.substring(1);
                    if (parseArg("-" + arg, nextarg)) return true;
                }
            }
        }
        if (!found) {
            problem = "unknown argument \"" + arg + "\"";
            return true;
        }
        return false;
    }

    /**
     * Converts value according to the description's type and stores it in a.value; returns true
     * with problem set when the value cannot be used.
     */
    boolean processArg(CommandLineArg a, String value) {
        if (a.type == Boolean.class) {
            boolean v = true;
            if (value != null) {
                // Without a value a Boolean option becomes true; "true"/"yes" and "false"/"no"
                // match in any case, and anything else fails.
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("yes")) {
                    if (!value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("no")) {
                        problem = "boolean argument " + a.desc + " does not accept value " + value;
                        return true;
                    } else {
                        v = false;
                    }
                }
            }
            a.value = v;
        } else if (a.type == String.class) {
            String v = value;
            if (v == null) v = "";
            if (a.multi) {
                // For multi options each occurrence with a value adds to the existing list, while
                // an occurrence without a value starts a new one-element list holding "".
                if (value != null && a.value instanceof ArrayList) {
                    ((ArrayList) a.value).add(v);
                } else {
                    a.value = new ArrayList(1);
                    ((ArrayList) a.value).add(v);
                }
            } else {
                a.value = v;
            }
        } else if (a.type == Date.class) {
            String v = value;
            Date d = null;
            if (v == null) {
                d = new Date();
            } else {
                // SimpleDateFormat's default pattern for the locale is expected; on a parse
                // failure a sample is printed and the process exits instead of returning true.
                DateFormat df = new SimpleDateFormat();
                try {
                    d = df.parse(v);
                } catch (ParseException e) {
                    System.out.println("date parse error");
                    System.out.println("Sample: " + df.format(new Date()));
                    System.exit(1);
                }
            }
            a.value = d;
        } else if (a.type.getSuperclass() == Number.class) {
            // we don't do multi here
            if (a.value != null && value == null && a.inc && a.type == Integer.class) {
                // Only direct subclasses of Number such as Integer or Long reach this branch; an
                // inc Integer given without a value counts up by one.
                a.value = new Integer(((Integer) a.value).intValue() + 1);
            } else {
                Class[] ac = new Class[1];
                ac[0] = String.class;
                String val = value;
                // Without a value the number is built from "0", so an inc counter that started as
                // null ends at 2 after "-v -v -v".
                if (val == null) val = "0";
                try {
                    Constructor c = a.type.getConstructor(ac);
                    Object[] values = new Object[1];
                    values[0] = val;
                    // The type's String constructor parses the text; a NumberFormatException is an
                    // IllegalArgumentException and is reported as an unacceptable value.
                    a.value = c.newInstance(values);
                } catch (NoSuchMethodException e) {
                    problem = "argument " + a.desc + " cannot be constructed from a String value";
                    return true;
                } catch (InstantiationException e) {
                    problem = "argument " + a.desc + " caused an InstantiationExeption";
                    return true;
                } catch (IllegalAccessException e) {
                    problem = "argument " + a.desc + " caused an IllegalAccessExeption";
                    return true;
                } catch (IllegalArgumentException e) {
                    problem = "argument " + a.desc + " cannot accept value " + value;
                    return true;
                } catch (InvocationTargetException e) {
                    problem = "argument " + a.desc + " caused an InvocationTargetExeption";
                    return true;
                }
            }
        } else {
            problem = "argument " + a.desc + " is of unknown class";
            return true;
        }
        return false;
    }

    public String getProblem() {
        return problem;
    }

    public Map getArgs() {
        // Builds a new map from each registered name to its description's current value.
        Map args = new HashMap();
        Iterator i = cl.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            args.put(key, ((CommandLineArg) cl.get(key)).value);
        }
        return args;
    }

    public String toString() {
        Map args = getArgs();
        return args.toString();
    }

}
