package de.priritor;

/**
 * one argument known to a CommandLine; the parser stores its result in value
 */
public class CommandLineArg {
	/** key of the value in CommandLine.getArgs() */
	public String name;
	/** long name (--longname), or null */
	public String longname;
	/** short name (-x), 0 for none */
	public char shortname;
	/** Boolean, String, Date or a Number subclass */
	public Class type;
	/** how the argument is named in error messages */
	public String desc;
	/** the default, replaced by what the parser finds */
	public Object value;
	/** String arguments given more than once collect their values in an ArrayList */
	public boolean multi;
	/** an Integer argument given again without a value counts up by one */
	public boolean inc;

	public CommandLineArg(String name, String longname, int shortname, Class type) {
		this(name, longname, shortname, type, null);
	}

	public CommandLineArg(String name, String longname, int shortname, Class type, Object defaultValue) {
		this.name = name;
		this.longname = longname;
		this.shortname = (char) shortname;
		this.type = type;
		this.value = defaultValue;
		if (longname != null)
			desc = "--" + longname;
		else
			desc = "-" + this.shortname;
	}
}
