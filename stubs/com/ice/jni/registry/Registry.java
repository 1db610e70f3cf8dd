/*
 * Replacement of the Windows registry library (com.ice.jni.registry), which needs a native DLL.
 * Only the members the program calls. Keys and values are kept in memory. They are loaded from
 * the file named by the system property "registry.file", or else by the environment variable
 * REGISTRY_FILE, when this class is first used, and written back to it by RegistryKey.flushKey().
 * Without either name the registry starts empty and is not saved. The file has the form of a
 * regedit export:
 *
 *   [HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Internet Settings]
 *   "ProxyEnable"=dword:00000001
 *   "ProxyServer"="proxy.example:8080"
 *
 * Key and value names are case-insensitive, as in Windows. Inside quotes, \\ and \" stand for
 * \ and ". Sections under other than the five top-level keys are skipped.
 */
package com.ice.jni.registry;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

public class Registry {
	static Map<String, RegistryKey> topLevel = new TreeMap<String, RegistryKey>(String.CASE_INSENSITIVE_ORDER);
	static String file;

	public static RegistryKey HKEY_CURRENT_USER = top("HKEY_CURRENT_USER");

	static {
		top("HKEY_CLASSES_ROOT");
		top("HKEY_LOCAL_MACHINE");
		top("HKEY_USERS");
		top("HKEY_CURRENT_CONFIG");
		load();
	}

	static RegistryKey top(String name) {
		RegistryKey k = new RegistryKey(name);
		topLevel.put(name, k);
		return k;
	}

	/**
	 * Returns the top-level key of that name, or null.
	 */
	public static RegistryKey getTopLevelKey(String name) {
		return topLevel.get(name);
	}

	static void load() {
		file = System.getProperty("registry.file");
		if (file == null)
			file = System.getenv("REGISTRY_FILE");
		if (file == null)
			return;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			RegistryKey key = null;
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					key = createKey(line.substring(1, line.length() - 1));
				} else if (key != null && line.startsWith("\"")) {
					int end = closingQuote(line, 1);
					if (end < 0 || end + 2 > line.length() || line.charAt(end + 1) != '=')
						continue;
					String name = unescape(line.substring(1, end));
					String data = line.substring(end + 2);
					if (data.startsWith("dword:"))
						key.values.put(name, new RegDWordValue(name, (int) Long.parseLong(data.substring(6), 16)));
					else if (data.startsWith("\"") && closingQuote(data, 1) > 0)
						key.values.put(name, new RegStringValue(name, unescape(data.substring(1, closingQuote(data, 1)))));
				}
			}
			br.close();
		} catch (IOException e) {
			// a file not there yet is an empty registry
		}
	}

	/**
	 * Finds or makes the key of a full path; null under an unknown top-level key.
	 */
	static RegistryKey createKey(String path) {
		String[] parts = path.split("\\\\");
		RegistryKey k = topLevel.get(parts[0]);
		for (int i = 1; k != null && i < parts.length; i++) {
			if (parts[i].length() == 0)
				continue;
			RegistryKey sub = k.subkeys.get(parts[i]);
			if (sub == null) {
				sub = new RegistryKey(parts[i]);
				k.subkeys.put(parts[i], sub);
			}
			k = sub;
		}
		return k;
	}

	static void save() throws RegistryException {
		if (file == null)
			return;
		try {
			PrintWriter pw = new PrintWriter(file, "UTF-8");
			for (RegistryKey k : topLevel.values())
				for (RegistryKey sub : k.subkeys.values())
					write(pw, k.name + "\\" + sub.name, sub);
			pw.close();
		} catch (IOException e) {
			throw new RegistryException(e.toString(), 0);
		}
	}

	static void write(PrintWriter pw, String path, RegistryKey k) {
		pw.println("[" + path + "]");
		for (RegistryValue v : k.values.values()) {
			if (v instanceof RegDWordValue)
				pw.println("\"" + escape(v.name) + "\"=dword:" + String.format("%08x", ((RegDWordValue) v).data));
			else
				pw.println("\"" + escape(v.name) + "\"=\"" + escape(((RegStringValue) v).data) + "\"");
		}
		pw.println();
		for (RegistryKey sub : k.subkeys.values())
			write(pw, path + "\\" + sub.name, sub);
	}

	static int closingQuote(String s, int from) {
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '"')
				return i;
		}
		return -1;
	}

	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
				c = s.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}
}
