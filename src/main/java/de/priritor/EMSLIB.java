package de.priritor;

public class EMSLIB {

	static final boolean DEBUG = false;
	
	public static final boolean available;
	
	static {
		
		String[] tryToLoad = null;
		boolean worked = false;
		
		// Can find the binary even if in a different directory if we need to

		String osname = System.getProperty("os.name");
		// Candidate paths are tried in order and the first library that loads wins; on other
		// systems available stays false.
		if (osname.startsWith("Linux")) {
			String cwd = System.getProperty("user.dir");
			String arch = System.getProperty("os.arch");
			// Java reports i386 and amd64; these become x86 and x64 to match the library file and
			// directory names.
			if ("i386".equals(arch)) {
				arch = "x86";
			} else if ("amd64".equals(arch)) {
				arch = "x64";
			}
			tryToLoad = new String[] {
				cwd + "/../ems-native-lib/ems-lib/dist/" + "Linux-PC_" + arch + "/GNU-Linux-x86/libems-lib.so",
				cwd + "/libems-lib-" + arch + ".so",
				cwd + "/libems-lib.so"
			};
		} else if (osname.startsWith("Windows") && !osname.startsWith("Windows 95") && !osname.startsWith("Windows 98") && !osname.startsWith("Windows 2000") && !osname.startsWith("Windows Me") && !osname.startsWith("Windows NT")) {
			// for windows ME and earlier we don't even bother looking
			String cwd = System.getProperty("user.dir");
			String arch = System.getProperty("os.arch");
			if ("amd64".equals(arch)) {
				arch = "x64";
			}
 			
			// Derive a base directory from a class path entry ending in build/classes
 			
			String jcp = System.getProperty("java.class.path");
			// The first class path entry ending in build/classes gives mypath; if none matches,
			// mypath stays null inside the second candidate path.
			String[] jcps = jcp.split(System.getProperty("path.separator"));
			String fsep = System.getProperty("file.separator");
			String suffix = fsep + "build" + fsep + "classes";
			String mypath = null;
			for (String j : jcps) {
				if (j.endsWith(suffix)) {
					mypath = j.substring(0, j.length() - suffix.length());
					break;
				}
			}
 			
			tryToLoad = new String[] {
				cwd + "\\..\\..\\ems-native-lib\\ems-lib\\dist\\" + "Windows_" + arch + "\\MinGW-Windows" + "\\libems-lib.dll",
				mypath + "\\..\\ems-native-lib\\ems-lib\\dist\\" + "Windows_" + arch + "\\MinGW-Windows" + "\\libems-lib.dll",
				cwd + "\\libems-lib-" + arch + ".dll",
				cwd + "\\libems-lib.dll"
			};
		}
		
		if (tryToLoad!=null) {
			for (String path : tryToLoad) {
				try {
					
					// an UnsatisfiedLinkError means this candidate could not be loaded; try the next one
					
					System.load(path);
					worked = true;
					// success in loading the lib
					break;
				} catch (UnsatisfiedLinkError ule) {
				}
			}
		}
		
		available = worked; 
		
	}
}
