package de.priritor.ems;

import de.priritor.Misc;

/**
 * A voucher code and what the server told about it, one line of the config list "vm_code":
 * code;type;duration;date;status
 * type is a letter (B basic, E enhanced, T total), duration in seconds, date (valid until) in
 * milliseconds since the epoch, status 1 valid, 2 used, 3 invalid, 4 invalidated, 5 expired.
 * Fields that are missing or empty read as unknown (0). toString() gives the line back.
 */
public class VoucherCode {
	String code;
	char type;
	int duration;
	long date;
	int status;

	public VoucherCode(String data) {
		setAll(data);
	}

	public synchronized void setAll(String data) {
		String[] f = Misc.StringSplit(data, ';');
		code = f[0];
		type = (f.length > 1 && f[1].length() > 0) ? f[1].charAt(0) : 0;
		duration = (f.length > 2) ? Misc.extractInt(f[2]) : 0;
		date = (f.length > 3 && f[3].length() > 0) ? Misc.extractLong(f[3]) : 0;
		status = (f.length > 4) ? Misc.extractInt(f[4]) : 0;
	}

	public String getCode() {
		return code;
	}

	public char getType() {
		return type;
	}

	public int getDuration() {
		return duration;
	}

	public long getDate() {
		return date;
	}

	public int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(code);
		sb.append(';');
		if (type != 0)
			sb.append(type);
		sb.append(';');
		sb.append(duration);
		sb.append(';');
		sb.append(date);
		sb.append(';');
		sb.append(status);
		return sb.toString();
	}
}
