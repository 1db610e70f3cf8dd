package de.priritor.ems;

/**
 * Limits on SMTP streams. The connection may hand out none, which lifts them.
 */
public interface UserInterface {
	int getMaxEmailsPerConn();
	int getMaxEmailRecipients();
}
