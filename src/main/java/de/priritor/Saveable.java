package de.priritor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * a set of named values that can be saved to bytes and read back.
 * Values are String, Integer, Long, Boolean, String[] or int[].
 */
public abstract class Saveable {
	static final int VERSION = 1;

	final HashMap<String, Object> values = new HashMap<String, Object>();

	public synchronized String getString(String key) {
		return (String) values.get(key);
	}

	public synchronized void setString(String key, String value) {
		values.put(key, value);
	}

	/** @return 0 if not set */
	public synchronized int getInt(String key) {
		Integer i = (Integer) values.get(key);
		return i != null ? i.intValue() : 0;
	}

	/** @return value */
	public synchronized int setInt(String key, int value) {
		values.put(key, value);
		return value;
	}

	/** @return 0 if not set */
	public synchronized long getLong(String key) {
		Long l = (Long) values.get(key);
		return l != null ? l.longValue() : 0;
	}

	public synchronized void setLong(String key, long value) {
		values.put(key, value);
	}

	/** @return false if not set */
	public synchronized boolean getBoolean(String key) {
		Boolean b = (Boolean) values.get(key);
		return b != null && b.booleanValue();
	}

	public synchronized void setBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public synchronized Object getObject(String key) {
		return values.get(key);
	}

	public synchronized void setObject(String key, Object value) {
		values.put(key, value);
	}

	/** copy the value of key from other (removing it here if other has none) */
	public void cloneFrom(Saveable other, String key) {
		Object v = other.getObject(key);
		synchronized (this) {
			if (v == null)
				values.remove(key);
			else
				values.put(key, v);
		}
	}

	public synchronized byte[] toSaveable() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeByte(VERSION);
			out.writeInt(values.size());
			for (Map.Entry<String, Object> e : values.entrySet()) {
				out.writeUTF(e.getKey());
				Object v = e.getValue();
				if (v == null) {
					out.writeByte('0');
				} else if (v instanceof String) {
					out.writeByte('S');
					out.writeUTF((String) v);
				} else if (v instanceof Integer) {
					out.writeByte('I');
					out.writeInt((Integer) v);
				} else if (v instanceof Long) {
					out.writeByte('L');
					out.writeLong((Long) v);
				} else if (v instanceof Boolean) {
					out.writeByte('B');
					out.writeBoolean((Boolean) v);
				} else if (v instanceof String[]) {
					String[] a = (String[]) v;
					out.writeByte('s');
					out.writeInt(a.length);
					for (String s : a)
						out.writeUTF(s);
				} else if (v instanceof int[]) {
					int[] a = (int[]) v;
					out.writeByte('i');
					out.writeInt(a.length);
					for (int i : a)
						out.writeInt(i);
				} else {
					throw new IllegalArgumentException("cannot save " + e.getKey() + ": " + v.getClass().getName());
				}
			}
			out.flush();
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	/**
	 * @throws IllegalArgumentException if data is not what toSaveable() wrote
	 */
	public synchronized void fromSaveable(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		HashMap<String, Object> v = new HashMap<String, Object>();
		try {
			if (in.readByte() != VERSION)
				throw new IllegalArgumentException("unknown saved data version");
			int n = in.readInt();
			for (int k = 0; k < n; k++) {
				String key = in.readUTF();
				int type = in.readByte();
				switch (type) {
				case '0':
					v.put(key, null);
					break;
				case 'S':
					v.put(key, in.readUTF());
					break;
				case 'I':
					v.put(key, in.readInt());
					break;
				case 'L':
					v.put(key, in.readLong());
					break;
				case 'B':
					v.put(key, in.readBoolean());
					break;
				case 's': {
					String[] a = new String[in.readInt()];
					for (int i = 0; i < a.length; i++)
						a[i] = in.readUTF();
					v.put(key, a);
					break;
				}
				case 'i': {
					int[] a = new int[in.readInt()];
					for (int i = 0; i < a.length; i++)
						a[i] = in.readInt();
					v.put(key, a);
					break;
				}
				default:
					throw new IllegalArgumentException("unknown saved value type " + type);
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("truncated saved data", e);
		}
		values.putAll(v);
	}
}
