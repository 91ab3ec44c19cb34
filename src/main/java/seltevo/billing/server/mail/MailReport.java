/*
 * Contract for a mail report that is initialized with setup, lists its report ids, titles and
 * formats, and sends one report for a mid, period and address.
 */
package seltevo.billing.server.mail;

import seltevo.billing.server.util.SetupData;

import java.util.Calendar;

public interface MailReport
{
	public void init( SetupData setup );

	public String[] getReportsID();

	public String getReportTitle( String reportId );

	public String[] getFormatsList();

	public void setMid( int mid );

	public int getMid();

	public void sendReport( int mid, String reportId, String format, Calendar dateFrom, Calendar dateTo, String email, String subject );
}
